/*
 * Tests the payload-level codec: encode picks data and parity row counts from payload length and
 * loss percentage, decode rebuilds lost rows or returns 0 when too few arrived, and payloads above
 * the maximum shard size become a mega shard of slices. The lose and arrived helpers set up a
 * shard the way a receiver would see it.
 */
package com.solnetro.reed.solomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solnetro.reed.solomon.shard.Shard;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ReveReedSolomonTest {

    private final ReveReedSolomon rs = ReveReedSolomon.getInstance();

    static byte[] payload(int length) {
        byte[] data = new byte[length];
        // Seeded with the length, so each length gives the same bytes on every run.
        new Random(length).nextBytes(data);
        return data;
    }

    /** Marks rows absent and overwrites their bytes, as a receiver sees a lost row. */
    static void lose(Shard shard, int... rows) {
        for (int row : rows) {
            shard.getPresence()[row] = false;
            // Filled with 0x55 rather than zero, so a match with the payload shows the lost rows
            // were rebuilt from the rest.
            Arrays.fill(shard.getData()[row], (byte) 0x55);
        }
    }

    /** Leaves present only the given rows, as on a receiver's shard. */
    static void arrived(Shard shard, int... rows) {
        // Clears every flag first, including rows past the shard's count.
        Arrays.fill(shard.getPresence(), false);
        for (int row : rows) {
            shard.setPresence(row);
        }
    }

    @Test
    public void encodeTakesSmallestFittingDataCountAndWritesParity() {
        byte[] data = payload(8000);
        Shard plain = rs.encodeParity(data, 0, 4000);
        assertEquals(5, plain.getDataShardCount());
        assertEquals(0, plain.getParityShardCount());

        // For 8000 bytes at 30 percent, the test expects 10 data rows of 800 bytes and 3 parity
        // rows, which is 30 percent of 10.
        Shard shard = rs.encodeParity(data, 0, data.length, 30);
        assertEquals(10, shard.getDataShardCount());
        assertEquals(3, shard.getParityShardCount());
        assertEquals(800, shard.getShardLen());
        assertTrue(ReedSolomonOptimized.create(10, 3).isParityCorrect(shard.getData(), 0, 800, 10, 3));
    }

    @Test
    public void decodeRebuildsLostDataAndParityRows() {
        byte[] data = payload(8000);
        Shard shard = rs.encodeParity(data, 0, data.length, 30);
        // Two data rows and one parity row are lost, three in all, which the 3 parity rows cover.
        lose(shard, 0, 7, 11);
        byte[] out = new byte[data.length];
        assertEquals(data.length, rs.decodeParity(shard, 30, out, 0));
        assertArrayEquals(data, out);

        // Nine rows arrived, fewer than the 10 data rows, so decode gives 0 rather than throwing.
        arrived(shard, 1, 2, 3, 4, 5, 6, 8, 9, 10);
        assertEquals(0, rs.decodeParity(shard, 30, out, 0));
    }

    @Test
    public void largePayloadBecomesMegaShardOfSlices() {
        // The limit is static, so it is put back in finally for the other tests.
        ReveReedSolomon.setMaxAllowedShardSize(10);
        try {
            byte[] data = payload(4500);
            assertFalse(rs.encodeParity(data, 0, 2000, 50).isMegaShard());

            Shard mega = rs.encodeParity(data, 0, data.length, 50);
            assertTrue(mega.isMegaShard());
            assertEquals(3, mega.getSubSlices().size());
            for (int i = 0; i < 3; i++) {
                Shard slice = mega.getSubSlices().get(i);
                assertEquals(i, slice.getSliceSequence());
                assertEquals(3, slice.getTotalSlices());
                assertEquals(ReveReedSolomon.MAX_LOSS_PERCENTAGE_FOR_MAX_SIZE, slice.getLossPercentage());
            }
            // The first slice has 200 data and 56 parity rows, 256 in all; 56 of 200 is the 28
            // percent that the decodes below pass.
            assertEquals(200, mega.getSubSlices().get(0).getDataShardCount());
            assertEquals(56, mega.getSubSlices().get(0).getParityShardCount());

            lose(mega.getSubSlices().get(0), 3, 150, 210);
            lose(mega.getSubSlices().get(2), 0, 49, 50);
            byte[] out = new byte[data.length];
            assertEquals(data.length, rs.decodeParity(mega, 28, out, 0));
            assertArrayEquals(data, out);
            // Decoded with the percentage passed to encode: the last slice's 14 parity rows cannot
            // cover 15 lost rows, so no rows beyond them may be taken as parity.
            lose(mega.getSubSlices().get(2), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
            assertThrows(IllegalArgumentException.class, () -> rs.decodeParity(mega, 50, out, 0));

            // Only two rows of slice 1 arrive, so the whole mega shard decodes to 0.
            arrived(mega.getSubSlices().get(1), 0, 1);
            assertEquals(0, rs.decodeParity(mega, 28, out, 0));
        } finally {
            ReveReedSolomon.setMaxAllowedShardSize(ReveReedSolomon.MAX_SHARD_SIZE);
        }
    }
}
