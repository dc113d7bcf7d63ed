/*
 * Tests the shard container: splitting a payload into padded rows and merging it back, when
 * presence flags make a shard or mega shard decodable, pooling through getInstance and
 * freeInstance, and how metadata turns a loss percentage into a parity count.
 */
package com.solnetro.reed.solomon.shard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ShardTest {

    @Test
    public void splitAndMergeWithPadding() {
        byte[] data = new byte[1000];
        new Random(3).nextBytes(data);
        Shard shard = Shard.getInstance();
        shard.setDataShardCount(3);
        shard.splitData(data, 0, data.length);
        // 1000 bytes over 3 rows: rows of 334 bytes hold 1002, so there are 2 padding bytes and
        // row 2 ends in a zero.
        assertEquals(334, shard.getShardLen());
        assertEquals(2, shard.getPaddingLen());
        assertEquals(0, shard.getData()[2][333]);
        byte[] out = new byte[1002];
        // out holds all 1002 row bytes, but mergeData returns the 1000 payload bytes.
        assertEquals(1000, shard.mergeData(out, 0));
        assertArrayEquals(data, Arrays.copyOf(out, 1000));

        // One row longer than the 900 bytes a new shard holds makes the rows grow.
        shard.setDataShardCount(1);
        shard.splitData(data, 0, data.length);
        out = new byte[1000];
        assertEquals(1000, shard.mergeData(out, 0));
        assertArrayEquals(data, out);
    }

    @Test
    public void decodableCountsParityRowsAndMegaSlices() {
        Shard shard = Shard.getInstance();
        shard.setDataShardCount(3);
        shard.setParityShardCount(2);
        shard.setPresence(0);
        shard.setPresence(1);
        // Two rows present, below the 3 data rows; adding row 4, a parity row, makes three.
        assertFalse(shard.isDecodable());
        shard.setPresence(4);
        assertTrue(shard.isDecodable());

        Shard mega = Shard.getInstance();
        mega.setMegaShard(true);
        // A mega shard with no slices is not decodable.
        assertFalse(mega.isDecodable());
        mega.getSubSlices().add(shard);
        assertTrue(mega.isDecodable());
        // One more slice with a data row and no rows present makes the mega shard undecodable
        // again.
        mega.getSubSlices().add(Shard.getInstance());
        mega.getSubSlices().get(1).setDataShardCount(1);
        assertFalse(mega.isDecodable());
    }

    @Test
    public void freedShardIsResetAndReused() {
        Shard mega = Shard.getInstance();
        Shard slice = Shard.getInstance();
        slice.setDataShardCount(5);
        slice.setPresence(2);
        mega.getSubSlices().add(slice);
        mega.setMegaShard(true);

        Shard.freeInstance(mega);
        // Freeing the mega shard frees its slice too, and the pool gives back the slice first,
        // then the mega shard, both reset.
        assertSame(slice, Shard.getInstance());
        assertSame(mega, Shard.getInstance());
        assertFalse(mega.isMegaShard());
        assertTrue(mega.getSubSlices().isEmpty());
        assertEquals(0, slice.getDataShardCount());
        assertFalse(slice.getPresence()[2]);
    }

    @Test
    public void lossPercentageSetsParityOnceDataCountIsKnown() {
        ShardMetadata metadata = new ShardMetadata();
        metadata.setParityShardCount(7);
        metadata.setLossPercentage(25);
        // With no data count yet, the percentage leaves parity at 7; with 10 data rows, 25 percent
        // gives 2.
        assertEquals(7, metadata.getParityShardCount());
        metadata.setDataShardCount(10);
        metadata.setLossPercentage(25);
        assertEquals(2, metadata.getParityShardCount());
        assertEquals(12, metadata.getTotalShardsCount());
    }
}
