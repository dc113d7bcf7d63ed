/*
 * Computes each output row as a GF(2^8) sum of input rows scaled by matrix coefficients, byte by
 * byte through a precomputed product table. Checking recomputes each expected row into one scratch
 * buffer and compares it with the row given.
 */
package com.solnetro.reed.solomon.coding;

import com.solnetro.reed.solomon.matrix.Galois;

/**
 * Loops over inputs, then outputs, then bytes, and multiplies through Galois' multiplication
 * table. The first input sets each output; the later inputs are XORed onto it.
 */
public class InputOutputByteTableCodingLoop implements CodingLoop {

    @Override
    public void codeSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] outputs,
            int outputCount, int offset, int byteCount) {
        int end = offset + byteCount;
        for (int iInput = 0; iInput < inputCount; iInput++) {
            byte[] input = inputs[iInput];
            for (int iOutput = 0; iOutput < outputCount; iOutput++) {
                byte[] output = outputs[iOutput];
                // The table row for this coefficient, so indexing it by an input byte gives their
                // product. The & 0xFF turns negative Java bytes into indexes 128 to 255.
                byte[] multTableRow = Galois.MULTIPLICATION_TABLE[matrixRows[iOutput][iInput] & 0xFF];
                // The first input assigns rather than XORs, so outputs need not be zeroed first.
                // With inputCount of zero the outputs are left as they were.
                if (iInput == 0) {
                    for (int b = offset; b < end; b++) {
                        output[b] = multTableRow[input[b] & 0xFF];
                    }
                } else {
                    for (int b = offset; b < end; b++) {
                        output[b] ^= multTableRow[input[b] & 0xFF];
                    }
                }
            }
        }
    }

    @Override
    public boolean checkSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] toCheck,
            int checkCount, int offset, int byteCount, byte[] tempBuffer) {
        byte[] expected = tempBuffer != null ? tempBuffer : new byte[offset + byteCount];
        byte[][] outputs = { expected };
        for (int iCheck = 0; iCheck < checkCount; iCheck++) {
            // A one-row matrix makes codeSomeShards write only into expected, which every check
            // row reuses. The first mismatching byte ends the check with false.
            byte[][] rows = { matrixRows[iCheck] };
            codeSomeShards(rows, inputs, inputCount, outputs, 1, offset, byteCount);
            for (int b = offset; b < offset + byteCount; b++) {
                if (expected[b] != toCheck[iCheck][b]) {
                    return false;
                }
            }
        }
        return true;
    }
}
