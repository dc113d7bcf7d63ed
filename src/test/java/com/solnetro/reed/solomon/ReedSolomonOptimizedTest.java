/*
 * Tests the shard codec with 4 data and 3 parity shards of 16 bytes: parity from encodeParity
 * passes the check and a one-bit change fails it, three lost shards are rebuilt exactly, and too
 * few shards raise an error. Also tests that create shares instances and that inverting a singular
 * matrix throws.
 */
package com.solnetro.reed.solomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solnetro.reed.solomon.matrix.MatrixOptimized;

import java.util.Random;

import org.junit.Test;

public class ReedSolomonOptimizedTest {

    @Test
    public void encodeCheckAndDecodeMissing() {
        ReedSolomonOptimized codec = ReedSolomonOptimized.create(4, 3);
        byte[][] shards = new byte[7][16];
        Random random = new Random(1);
        for (int i = 0; i < 4; i++) {
            random.nextBytes(shards[i]);
        }
        codec.encodeParity(shards, 0, 16);
        assertTrue(codec.isParityCorrect(shards, 0, 16, 4, 3));
        // Flips one bit of parity shard 5 so the check fails, then flips it back so the decode
        // below starts from correct shards.
        shards[5][3] ^= 1;
        assertFalse(codec.isParityCorrect(shards, 0, 16, 4, 3));
        shards[5][3] ^= 1;

        byte[][] expected = new byte[7][];
        for (int i = 0; i < 7; i++) {
            expected[i] = shards[i].clone();
        }
        // Four of seven present, exactly the data shard count.
        boolean[] present = { false, true, false, true, true, false, true };
        for (int i = 0; i < 7; i++) {
            if (!present[i]) {
                // Lost shards get fresh zeroed arrays, so matching expected shows their bytes were
                // rebuilt.
                shards[i] = new byte[16];
            }
        }
        codec.decodeMissing(shards, present, 0, 16);
        assertArrayEquals(expected, shards);

        boolean[] tooFew = { false, true, false, true, false, false, true };
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> codec.decodeMissing(shards, tooFew, 0, 16));
        assertEquals("Not enough shards present", e.getMessage());
    }

    @Test
    public void createSharesInstancesAndEvictsTheOldest() {
        ReedSolomonOptimized first = ReedSolomonOptimized.create(2, 1);
        assertSame(first, ReedSolomonOptimized.create(2, 1));
        // Ninety-nine other parity counts are created before (2, 1) is asked for again, which the
        // test expects to yield a new instance.
        for (int parity = 2; parity <= 100; parity++) {
            ReedSolomonOptimized.create(2, parity);
        }
        assertNotSame(first, ReedSolomonOptimized.create(2, 1));
    }

    @Test
    public void invertRejectsSingularMatrix() {
        // With equal rows, elimination turns the second row to zeros at column 1 and no row below
        // can be swapped in, so invert throws.
        MatrixOptimized singular = new MatrixOptimized(2, 2);
        singular.set(0, 0, (byte) 3);
        singular.set(0, 1, (byte) 5);
        singular.set(1, 0, (byte) 3);
        singular.set(1, 1, (byte) 5);
        assertThrows(IllegalArgumentException.class,
                () -> singular.invert(new MatrixOptimized(), MatrixOptimized.identity(2), new MatrixOptimized()));
    }
}
