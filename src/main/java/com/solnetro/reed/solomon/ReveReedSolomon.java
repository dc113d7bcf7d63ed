/*
 * Splits a byte range into data shards, adds Reed-Solomon parity sized by a loss percentage, and
 * reverses the process. Encoders come from a per-percentage cache holding one ReedSolomonOptimized
 * for each data shard count in AVAILABLE_DATA_SHARDS, and encoding picks the smallest count whose
 * shards can hold the input. Inputs longer than 200 shards of MAX_ALLOWED_SHARD_SIZE bytes are cut
 * into slices gathered under a mega shard, and decoding walks those slices in order. Each non-mega
 * decode also reports shard presence to PacketLossTracker.
 */
package com.solnetro.reed.solomon;

import com.solnetro.reed.solomon.shard.Shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReveReedSolomon {

    private static ReveReedSolomon instance;
    private static final boolean splitIntoSlices = true;

    public static synchronized ReveReedSolomon getInstance() {
        if (instance == null) {
            instance = new ReveReedSolomon();
        }
        return instance;
    }

    private static final int[] AVAILABLE_DATA_SHARDS = { 1, 5, 10, 20, 50, 100, 150, 200 };
    public static final int MAX_DATA_SHARD_COUNT = 200;

    public static final int DEFAULT_LOSS_PERCENTAGE = 0;
    public static final int MAX_SHARD_SIZE = 900;

    public static final int MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE = 28;

    /**
     * Maps a loss percentage to a map from data shard count to encoder, filled lazily by
     * getSolomonList.
     */
    private final Map<Integer, Map<Integer, ReedSolomonOptimized>> solomonMap = new LinkedHashMap<>();

    private ReveReedSolomon() {
    }

    private synchronized Map<Integer, ReedSolomonOptimized> getSolomonList(int lossPercentage) {
        Map<Integer, ReedSolomonOptimized> map = solomonMap.get(lossPercentage);
        if (map != null) {
            return map;
        }

        map = new LinkedHashMap<>();
        int parityShard;
        int dataShard;

        for (int index = 0; index < AVAILABLE_DATA_SHARDS.length; index++) {
            dataShard = AVAILABLE_DATA_SHARDS[index];
            // Example at 20%: 5 data shards get ceil(1.0) = 1 parity shard and 150 get 30; at the
            // default 0% every encoder has no parity.
            parityShard = (int) Math.ceil((dataShard * lossPercentage) / 100d);

            // ShardCount can be max 256, so if parity is more than
            // (256 - dataShard) then reduce it back.
            parityShard = Math.min(parityShard, (256 - dataShard));

            // create also caches by shard counts, so percentages that yield the same parity count
            // share one instance.
            map.put(dataShard, ReedSolomonOptimized.create(dataShard, parityShard));
        }

        solomonMap.put(lossPercentage, map);
        return map;
    }

    private ReedSolomonOptimized getReedSolomon(int lossPercentage, int dataShardCount) {
        Map<Integer, ReedSolomonOptimized> map = getSolomonList(lossPercentage);
        return map.get(dataShardCount);
    }

    public Shard encodeParity(byte[] data, int offset, int length) {
        return encodeParity(data, offset, length, DEFAULT_LOSS_PERCENTAGE);
    }

    /**
     * Maximum size of a single shard in bytes; can be changed with
     * setMaxAllowedShardSize.
     */
    private static int MAX_ALLOWED_SHARD_SIZE = MAX_SHARD_SIZE;

    /**
     * Static, so it changes the split threshold and each encoder's capacity for all later
     * encodeParity calls.
     */
    public static void setMaxAllowedShardSize(int maxAllowedShardSize) {
        MAX_ALLOWED_SHARD_SIZE = maxAllowedShardSize;
    }

    public Shard encodeParity(byte[] data, int offset, int length, int lossPercentage) {

        // With the default 900-byte shards the threshold is 200 * 900 = 180000 bytes.
        if (length > (MAX_DATA_SHARD_COUNT * MAX_ALLOWED_SHARD_SIZE)) {
            return splitAndEncode(data, offset, length, lossPercentage);
        }

        Map<Integer, ReedSolomonOptimized> map = getSolomonList(lossPercentage);
        int totalBytes;
        ReedSolomonOptimized biggestEncoder = null;

        // Values iterate in insertion order, which is ascending data shard count, so the first fit
        // is the smallest; e.g. 4000 bytes skips 1 shard (900) and takes 5 (4500).
        for (ReedSolomonOptimized encoder : map.values()) {
            biggestEncoder = encoder;
            totalBytes = encoder.dataShardCount * MAX_ALLOWED_SHARD_SIZE;
            if (totalBytes < length) {
                continue;
            }
            Shard shard = encodeParity(data, offset, length, encoder);
            shard.setLossPercentage(lossPercentage);
            // Every slot was just filled by encoding, so all are marked present.
            Arrays.fill(shard.getPresence(), true);
            return shard;
        }
        if (biggestEncoder == null)
            return null;

        Shard shard = encodeParity(data, offset, length, biggestEncoder);
        shard.setLossPercentage(lossPercentage);
        return shard;
    }

    private Shard splitAndEncode(byte[] data, int offset, int length, int lossPercentage) {
        // 28% keeps the 200-shard encoder within 256 shards: ceil(200 * 0.28) = 56 parity, and 200
        // + 56 = 256.
        if (lossPercentage > MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE) {
            lossPercentage = MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE;
            System.err.println("Reduced Loss Percentage to " + MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE
                    + "% !!!! Data is too large!");
        }

        try {
            int remainingLength = length;
            int currentOffset = offset;

            Shard shardFinal = Shard.getInstance();
            ArrayList<Shard> shardList = shardFinal.getSubSlices();

            int seq = 0;

            // Each full slice is exactly the threshold, which is not greater than it, so the
            // nested encodeParity does not split again; since length exceeded the threshold on
            // entry, the loop leaves between 1 and threshold bytes.
            while (remainingLength > (MAX_DATA_SHARD_COUNT * MAX_ALLOWED_SHARD_SIZE)) {
                Shard shard = encodeParity(data, currentOffset, (MAX_DATA_SHARD_COUNT * MAX_ALLOWED_SHARD_SIZE),
                        lossPercentage);
                shard.setSliceSequence(seq++);
                shardList.add(shard);

                remainingLength -= (MAX_DATA_SHARD_COUNT * MAX_ALLOWED_SHARD_SIZE);
                currentOffset += (MAX_DATA_SHARD_COUNT * MAX_ALLOWED_SHARD_SIZE);
            }

            if (remainingLength > 0) {
                shardList.add(encodeParity(data, currentOffset, remainingLength, lossPercentage));
            }

            // Example: 400000 bytes gives slices 0 and 1 of 180000 each, then 40000 as slice 2,
            // with 3 total slices.
            shardList.get(shardList.size() - 1).setSliceSequence(seq++);
            for (Shard shard : shardList) {
                shard.setTotalSlices(seq);
            }
            shardFinal.setMegaShard(true);
            shardFinal.updateMetaDataForMegaShard();
            return shardFinal;
        } catch (Exception e) {
            throw new IllegalStateException("Could not encode the slices", e);
        }
    }

    private Shard encodeParity(byte[] data, int offset, int length, ReedSolomonOptimized encoder) {
        Shard shard = Shard.getInstance();
        // The counts are stored on the shard so decoding can look up the encoder with the same
        // data shard count.
        shard.setDataShardCount(encoder.dataShardCount);
        shard.setParityShardCount(encoder.parityShardsCount);
        shard.splitData(data, offset, length);
        encoder.encodeParity(shard.getData(), 0, shard.getShardLen());
        return shard;
    }

    public int decodeParity(Shard shard, byte[] output, int outOffset) {
        return decodeParity(shard, 0, output, outOffset);
    }

    /**
     * lossPercentage selects the parity count, so it has to equal the value used when encoding.
     * For a mega shard it is capped as splitAndEncode capped it. The shorter overload passes 0.
     */
    public int decodeParity(Shard shard, int lossPercentage, byte[] output, int outOffset) {

        if (shard.isMegaShard()) {
            return decodeMegaShard(shard, Math.min(lossPercentage, MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE), output,
                    outOffset);
        }

        // Reported before the decodability check, so frames that cannot be rebuilt still count
        // toward the loss statistics.
        PacketLossTracker.getInstance().inputInfo(shard.getDataShardCount(), shard.getParityShardCount(),
                shard.getPresence(), System.currentTimeMillis());

        if (!shard.isDecodable()) {
            return 0;
        }

        // Must use the encoding percentage or the parity count differs; a data shard count outside
        // AVAILABLE_DATA_SHARDS gives null and a result of 0.
        ReedSolomonOptimized decoder = getReedSolomon(lossPercentage, shard.getDataShardCount());
        if (decoder == null || !fitsDecoder(shard, decoder)) {
            return 0;
        }
        decoder.decodeMissing(shard.getData(), shard.getPresence(), 0, shard.getShardLen());

        return shard.mergeData(output, outOffset);
    }

    /**
     * decodeMissing reads and writes every slot for shardLen bytes, so this rejects arrays shorter
     * than data plus parity, null slots and slots shorter than shardLen.
     */
    private static boolean fitsDecoder(Shard shard, ReedSolomonOptimized decoder) {
        int total = decoder.dataShardCount + decoder.parityShardsCount;
        byte[][] data = shard.getData();
        boolean[] presence = shard.getPresence();
        if (data == null || presence == null || data.length < total || presence.length < total) {
            return false;
        }
        int len = shard.getShardLen();
        if (len < 0) {
            return false;
        }
        for (int i = 0; i < total; i++) {
            if (data[i] == null || data[i].length < len) {
                return false;
            }
        }
        return true;
    }

    private int decodeMegaShard(Shard shard, int lossPercentage, byte[] output, int outOffset) {
        int len = 0;
        int addend;
        int currentOffset = outOffset;
        for (Shard innerShard : shard.getSubSlices()) {
            // Slices are decoded in list order, each written after the previous one; a 0 from any
            // slice makes the whole result 0, while bytes from earlier slices stay in output.
            addend = decodeParity(innerShard, lossPercentage, output, currentOffset);
            if (addend <= 0) {
                return 0;
            }
            currentOffset += addend;
            len += addend;
        }
        return len;
    }

}
