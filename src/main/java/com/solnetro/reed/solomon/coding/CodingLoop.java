package com.solnetro.reed.solomon.coding;

/**
 * Multiplies coefficient rows by input shards over GF(2^8), for the bytes in
 * [offset, offset + byteCount).
 */
public interface CodingLoop {

    /**
     * For every output o, outputs[o][b] becomes the XOR over i below inputCount of
     * matrixRows[o][i] times inputs[i][b].
     */
    void codeSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] outputs, int outputCount,
            int offset, int byteCount);

    /**
     * True when every toCheck[o] holds what codeSomeShards would write there. tempBuffer, when
     * not null, must cover offset + byteCount bytes; null makes the loop allocate one.
     */
    boolean checkSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] toCheck, int checkCount,
            int offset, int byteCount, byte[] tempBuffer);
}
