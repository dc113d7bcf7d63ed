package com.solnetro.reed.solomon;

import com.solnetro.reed.solomon.coding.CodingLoop;
import com.solnetro.reed.solomon.coding.InputOutputByteTableCodingLoop;
import com.solnetro.reed.solomon.matrix.Galois;
import com.solnetro.reed.solomon.matrix.MatrixOptimized;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Encoder and decoder for one data/parity count pair. Scratch matrices and arrays are reused
 * across calls, so the coding methods are synchronized.
 */
public class ReedSolomonOptimized {

    private static final int MAX_MAP_SIZE = 100;
    private static final LinkedHashMap<String, ReedSolomonOptimized> reservedRSMap = new LinkedHashMap<>();

    /**
     * Returns one shared instance per data/parity pair.
     */
    public static synchronized ReedSolomonOptimized create(int dataShardCount, int parityShardCount) {
        String key = "RS:" + dataShardCount + "_" + parityShardCount;

        if (reservedRSMap.containsKey(key)) {
            return reservedRSMap.get(key);
        }

        ReedSolomonOptimized reedSolomonOptimized = new ReedSolomonOptimized(dataShardCount, parityShardCount,
                new InputOutputByteTableCodingLoop());
        reservedRSMap.put(key, reedSolomonOptimized);

        // Evict the oldest cached instance other than the one just added.
        if (reservedRSMap.size() >= MAX_MAP_SIZE) {
            Set<String> keys = reservedRSMap.keySet();
            // The map keeps insertion order, so the first key other than the new one is the
            // oldest. Breaking right after remove ends the iteration before the changed map would
            // throw ConcurrentModificationException.
            for (String delKey : keys) {
                if (!key.equals(delKey)) {
                    reservedRSMap.remove(delKey);
                    break;
                }
            }
        }
        return reedSolomonOptimized;
    }

    private final MatrixOptimized matrix;

    private final MatrixOptimized tempMatrix;
    private final MatrixOptimized tempMatrix2;
    private final MatrixOptimized tempMatrixInverted;
    private final MatrixOptimized parityRows;
    private final MatrixOptimized vanderMondeMatrix;
    private final MatrixOptimized identity;

    private final CodingLoop codingLoop;

    private final byte[][] matrixRows;
    private final byte[][] outputs;
    private final byte[][] subShards;

    public final int dataShardCount;
    public final int parityShardsCount;

    public ReedSolomonOptimized(int dataShardCount, int parityShardCount, CodingLoop codingLoop) {

        this.codingLoop = codingLoop;
        tempMatrix = new MatrixOptimized();
        tempMatrix2 = new MatrixOptimized();
        matrix = new MatrixOptimized();
        parityRows = new MatrixOptimized();

        // Row r holds r raised to the powers 0..255 over the Galois field, so the total shard
        // count cannot exceed these 256 rows.
        vanderMondeMatrix = new MatrixOptimized(256, 256);
        vandermonde(vanderMondeMatrix);

        tempMatrixInverted = new MatrixOptimized();
        identity = MatrixOptimized.identity(512);

        // Holds one coefficient row per shard being written, up to 256.
        matrixRows = new byte[256][256];
        outputs = new byte[matrixRows.length][];
        subShards = new byte[matrixRows.length][];

        init(dataShardCount, parityShardCount);
        this.dataShardCount = dataShardCount;
        this.parityShardsCount = parityShardCount;
    }

    private void vandermonde(MatrixOptimized result) {
        for (int r = 0; r < result.getRows(); r++) {
            for (int c = 0; c < result.getColumns(); c++) {
                result.set(r, c, Galois.exp((byte) r, c));
            }
        }
    }

    /**
     * Multiplies the top total-by-data Vandermonde block by the inverse of its top square. The
     * first dataShardCount rows then become identity, so data shards pass through unchanged, and
     * the rows below are the parity coefficients.
     */
    private void init(int dataShardCount, int parityShardCount) {
        int totalShard = dataShardCount + parityShardCount;
        vanderMondeMatrix.setRows(totalShard);
        vanderMondeMatrix.setColumns(dataShardCount);
        vanderMondeMatrix.submatrix(0, 0, dataShardCount, dataShardCount, matrix);
        matrix.invert(tempMatrixInverted, identity, tempMatrix);
        vanderMondeMatrix.times(tempMatrixInverted, matrix);
        matrix.submatrix(dataShardCount, 0, totalShard, matrix.getColumns(), parityRows);
    }

    /**
     * parityRows was built for the constructor's counts, so the counts passed here must match
     * them.
     */
    public synchronized boolean isParityCorrect(byte[][] shards, int firstByte, int byteCount, int dataShardCount,
            int parityShardCount) {
        byte[][] toCheck = new byte[parityShardCount][];
        System.arraycopy(shards, dataShardCount, toCheck, 0, parityShardCount);

        return codingLoop.checkSomeShards(parityRows.getData(), shards, dataShardCount, toCheck, parityShardCount,
                firstByte, byteCount, null);
    }

    public void encodeParity(byte[][] shards, int offset, int byteCount) {
        encodeParity(shards, offset, byteCount, dataShardCount, parityShardsCount);
    }

    /**
     * Computes the parity shards from the data shards and writes them
     * into the parity slots of the given shard array.
     */
    public synchronized void encodeParity(byte[][] shards, int offset, int byteCount, int dataShardCount,
            int parityShardCount) {
        // outputs only references the parity arrays in shards, so parity is written in place.
        System.arraycopy(shards, dataShardCount, outputs, 0, parityShardCount);
        codingLoop.codeSomeShards(parityRows.getData(), shards, dataShardCount, outputs, parityShardCount, offset,
                byteCount);
    }

    public synchronized void decodeMissing(byte[][] shards, boolean[] shardPresent, int offset, int byteCount) {
        decodeMissing(shards, shardPresent, offset, byteCount, dataShardCount, parityShardsCount);
    }

    /**
     * shardPresent needs at least data+parity entries. Every missing shard must already be an
     * allocated array covering offset+byteCount, because decoded bytes are written into it.
     */
    public synchronized void decodeMissing(byte[][] shards, boolean[] shardPresent, int offset, int byteCount,
            int dataShardCount, int parityShardCount) {
        // Count the shards that are present.
        int totalShardCount = dataShardCount + parityShardCount;
        int numberPresent = 0;
        for (int i = 0; i < totalShardCount; i++) {
            if (shardPresent[i]) {
                numberPresent += 1;
            }
        }
        if (numberPresent == totalShardCount) {
            // All of the shards are present, nothing to do.
            return;
        }

        if (numberPresent < dataShardCount) {
            throw new IllegalArgumentException("Not enough shards present");
        }

        // Pull out the rows of the matrix that correspond to the
        // shards that we have and build a square matrix.  This
        // matrix could be used to generate the shards that we have
        // from the original data.
        tempMatrix.setRows(dataShardCount);
        tempMatrix.setColumns(dataShardCount);
        // Only the first dataShardCount present shards are used. subShards keeps them in the same
        // order as the rows of tempMatrix.
        for (int matrixRow = 0, subMatrixRow = 0; matrixRow < totalShardCount
                && subMatrixRow < dataShardCount; matrixRow += 1) {
            if (shardPresent[matrixRow]) {
                for (int c = 0; c < dataShardCount; c += 1) {
                    tempMatrix.set(subMatrixRow, c, matrix.get(matrixRow, c));
                }
                subShards[subMatrixRow] = shards[matrixRow];
                subMatrixRow += 1;
            }
        }

        // Invert the matrix, so we can go from the encoded shards
        // back to the original data.  Then pull out the row that
        // generates the shard that we want to decode.  Note that
        // since this matrix maps back to the orginal data, it can
        // be used to create a data shard, but not a parity shard.
        identity.setRows(dataShardCount);
        identity.setColumns(dataShardCount);
        tempMatrix.invert(tempMatrixInverted, identity, tempMatrix2);

        int outputCount = 0;

        // First reconstruct data shards
        for (int iShard = 0; iShard < dataShardCount; iShard++) {
            if (!shardPresent[iShard]) {
                outputs[outputCount] = shards[iShard];
                tempMatrixInverted.getRow(iShard, matrixRows[outputCount], 0);
                outputCount += 1;
            }
        }
        codingLoop.codeSomeShards(matrixRows, subShards, dataShardCount, outputs, outputCount, offset, byteCount);

        // Now that we have all of the data shards intact, we can
        // compute any of the parity shards that are missing
        // from the parity rows of the original matrix.
        outputCount = 0;

        for (int iShard = dataShardCount; iShard < totalShardCount; iShard++) {
            if (!shardPresent[iShard]) {
                outputs[outputCount] = shards[iShard];
                parityRows.getRow(iShard - dataShardCount, matrixRows[outputCount], 0);
                outputCount += 1;
            }
        }
        codingLoop.codeSomeShards(matrixRows, shards, dataShardCount, outputs, outputCount, offset, byteCount);
    }
}
