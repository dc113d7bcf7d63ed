package com.solnetro.reed.solomon.matrix;

/**
 * A byte matrix over GF(2^8). The backing array is allocated once; the logical size is set by the
 * callers, so one instance is reused across calls without allocating.
 */
public class MatrixOptimized {

    /** Enough for up to 256 shards, and for the rows x 2*rows work matrix of invert. */
    private static final int DEFAULT_MAX_ROWS = 256;
    private static final int DEFAULT_MAX_COLUMNS = 2 * DEFAULT_MAX_ROWS;

    private final byte[][] data;
    private int rows;
    private int columns;

    public MatrixOptimized() {
        this(DEFAULT_MAX_ROWS, DEFAULT_MAX_COLUMNS);
    }

    public MatrixOptimized(int rows, int columns) {
        this.data = new byte[rows][columns];
        this.rows = rows;
        this.columns = columns;
    }

    public static MatrixOptimized identity(int size) {
        MatrixOptimized result = new MatrixOptimized(size, size);
        for (int i = 0; i < size; i++) {
            result.data[i][i] = 1;
        }
        return result;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public byte get(int r, int c) {
        return data[r][c];
    }

    public void set(int r, int c, byte value) {
        data[r][c] = value;
    }

    /**
     * The backing array, which may hold more rows and columns than the logical size.
     */
    public byte[][] getData() {
        return data;
    }

    /**
     * Copies the logical columns of one row into dest, starting at offset.
     */
    public void getRow(int row, byte[] dest, int offset) {
        System.arraycopy(data[row], 0, dest, offset, columns);
    }

    /**
     * Copies rows [rmin, rmax) and columns [cmin, cmax) into result, which takes that size.
     */
    public void submatrix(int rmin, int cmin, int rmax, int cmax, MatrixOptimized result) {
        result.rows = rmax - rmin;
        result.columns = cmax - cmin;
        for (int r = rmin; r < rmax; r++) {
            System.arraycopy(data[r], cmin, result.data[r - rmin], 0, cmax - cmin);
        }
    }

    /**
     * Writes this matrix times right into result, which takes this row count and right's column
     * count.
     */
    public void times(MatrixOptimized right, MatrixOptimized result) {
        result.rows = rows;
        result.columns = right.columns;
        for (int r = 0; r < rows; r++) {
            byte[] resultRow = result.data[r];
            for (int c = 0; c < right.columns; c++) {
                byte value = 0;
                for (int i = 0; i < columns; i++) {
                    value ^= Galois.multiply(data[r][i], right.data[i][c]);
                }
                resultRow[c] = value;
            }
        }
    }

    /**
     * Gauss-Jordan elimination of this square matrix beside the top-left square of identity, in
     * temp. The inverse is written into result. Throws IllegalArgumentException when this matrix
     * is singular.
     */
    public void invert(MatrixOptimized result, MatrixOptimized identity, MatrixOptimized temp) {
        int size = rows;
        temp.rows = size;
        temp.columns = 2 * size;
        for (int r = 0; r < size; r++) {
            System.arraycopy(data[r], 0, temp.data[r], 0, size);
            System.arraycopy(identity.data[r], 0, temp.data[r], size, size);
        }
        temp.gaussianElimination();
        temp.submatrix(0, size, size, 2 * size, result);
    }

    /**
     * Reduces the left square of this matrix to identity with row operations on whole rows.
     */
    private void gaussianElimination() {
        for (int r = 0; r < rows; r++) {
            // Swap in a row below with a non-zero entry in this column when the pivot is zero.
            if (data[r][r] == 0) {
                for (int below = r + 1; below < rows; below++) {
                    if (data[below][r] != 0) {
                        byte[] swap = data[r];
                        data[r] = data[below];
                        data[below] = swap;
                        break;
                    }
                }
            }
            if (data[r][r] == 0) {
                throw new IllegalArgumentException("Matrix is singular");
            }
            byte pivot = data[r][r];
            if (pivot != 1) {
                for (int c = 0; c < columns; c++) {
                    data[r][c] = Galois.divide(data[r][c], pivot);
                }
            }
            for (int other = 0; other < rows; other++) {
                byte scale = data[other][r];
                if (other != r && scale != 0) {
                    for (int c = 0; c < columns; c++) {
                        data[other][c] ^= Galois.multiply(scale, data[r][c]);
                    }
                }
            }
        }
    }
}
