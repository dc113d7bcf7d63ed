package com.solnetro.reed.solomon.matrix;

/**
 * Arithmetic in GF(2^8) over the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11D), with 2
 * as the generator. Addition and subtraction are both XOR.
 */
public final class Galois {

    private static final int FIELD_SIZE = 256;
    private static final int POLYNOMIAL = 0x11D;

    /** LOG_TABLE[a] is the power of the generator that gives a, for a from 1 to 255. */
    private static final int[] LOG_TABLE = new int[FIELD_SIZE];
    /** EXP_TABLE[n] is the generator to the power n, written twice so sums of two logs index it. */
    private static final byte[] EXP_TABLE = new byte[2 * (FIELD_SIZE - 1)];

    /** MULTIPLICATION_TABLE[a][b] is the product of a and b, both read as unsigned. */
    public static final byte[][] MULTIPLICATION_TABLE = new byte[FIELD_SIZE][FIELD_SIZE];

    static {
        int value = 1;
        for (int n = 0; n < FIELD_SIZE - 1; n++) {
            EXP_TABLE[n] = (byte) value;
            EXP_TABLE[n + FIELD_SIZE - 1] = (byte) value;
            LOG_TABLE[value] = n;
            value <<= 1;
            if (value >= FIELD_SIZE) {
                value ^= POLYNOMIAL;
            }
        }
        for (int a = 1; a < FIELD_SIZE; a++) {
            for (int b = 1; b < FIELD_SIZE; b++) {
                MULTIPLICATION_TABLE[a][b] = EXP_TABLE[LOG_TABLE[a] + LOG_TABLE[b]];
            }
        }
    }

    private Galois() {
    }

    public static byte multiply(byte a, byte b) {
        return MULTIPLICATION_TABLE[a & 0xFF][b & 0xFF];
    }

    /**
     * a divided by b, which must not be zero.
     */
    public static byte divide(byte a, byte b) {
        if (a == 0) {
            return 0;
        }
        int logResult = LOG_TABLE[a & 0xFF] - LOG_TABLE[b & 0xFF];
        return EXP_TABLE[logResult < 0 ? logResult + FIELD_SIZE - 1 : logResult];
    }

    /**
     * a to the power n, for n of zero or more. Any a, zero included, to the power zero is one.
     */
    public static byte exp(byte a, int n) {
        if (n == 0) {
            return 1;
        }
        if (a == 0) {
            return 0;
        }
        return EXP_TABLE[(LOG_TABLE[a & 0xFF] * n) % (FIELD_SIZE - 1)];
    }
}
