/*
 * Pools reusable shards that each hold up to 256 byte rows and one presence flag per row, so a
 * buffer can be split into equal data rows and joined back later. getInstance takes a pooled shard
 * or builds a new one, and freeInstance resets it and queues it again, keeping at most about 1000.
 * splitData sets shardLen and paddingLen, and mergeData relies on both to rebuild the input. A
 * mega shard owns its sub slices, and resetting it frees each of them back to the pool.
 */
package com.solnetro.reed.solomon.shard;

import com.solnetro.reed.solomon.ReveReedSolomon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class Shard extends ShardMetadata {

    private byte[][] data;

    private static final LinkedBlockingQueue<Shard> FREE_SHARDS = new LinkedBlockingQueue<>();
    /**
     * One flag per row, set through setPresence; isDecodable counts them.
     */
    private final boolean[] presence;

    public static Shard getInstance() {
        // poll returns null when the queue is empty, and then a new shard is built; a pooled shard
        // was already reset in freeInstance.
        Shard poll = FREE_SHARDS.poll();
        if (poll == null) {
            return new Shard();
        }
        return poll;
    }

    public static void freeInstance(Shard shard) {
        if (shard == null) {
            return;
        }
        shard.reset();
        // Once the pool holds 1000 shards, this one is not kept and its buffers and sub slice list
        // are dropped instead.
        if (FREE_SHARDS.size() >= 1000) {
            shard.data = null;
            shard.subSlices = null;
        } else {
            FREE_SHARDS.offer(shard);
        }
    }

    private ArrayList<Shard> subSlices = null;
    private boolean isMegaShard = false;

    public ArrayList<Shard> getSubSlices() {
        if (subSlices == null) {
            subSlices = new ArrayList<>();
        }
        return subSlices;
    }

    public void setSubSlices(ArrayList<Shard> subSlices) {
        this.subSlices = subSlices;
    }

    public boolean isMegaShard() {
        return isMegaShard;
    }

    public void setMegaShard(boolean megaShard) {
        isMegaShard = megaShard;
    }

    /*
     * Private constructor, use getInstance() to obtain a Shard.
     * This is to ensure that the Shard is reused and not created every time.
     */
    private Shard() {
        // Rows start at MAX_SHARD_SIZE bytes; expandIfRequired may later replace them with longer
        // ones.
        data = new byte[256][ReveReedSolomon.MAX_SHARD_SIZE];
        presence = new boolean[256];
        reset();
    }

    /**
     * Clears metadata and presence flags but leaves the row bytes as they are, which is why
     * splitData zero-fills short rows.
     */
    public void reset() {
        super.reset();
        Arrays.fill(presence, false);
        // Sub slices go back through freeInstance, which resets each one in turn, so nested mega
        // shards are released recursively; the list object is kept and emptied.
        if (isMegaShard || subSlices != null && !subSlices.isEmpty()) {
            isMegaShard = false;
            if (subSlices != null) {
                for (Shard insideShard : subSlices) {
                    freeInstance(insideShard);
                }
                subSlices.clear();
            }
        }
    }

    public int getTotalSlices() {
        return super.getTotalSlices();
    }

    /*
     * This function will update the metadata for the mega shard from its sub slices.
     */
    public void updateMetaDataForMegaShard() {
        // Needs at least one sub slice; the start sequence comes from the first one, and counts
        // and padding are added onto the current values.
        this.startSequence = this.subSlices.get(0).getStartSequence();
        for (Shard shard : subSlices) {
            this.dataShardCount += shard.getDataShardCount();
            this.parityShardCount += shard.getParityShardCount();
            this.paddingLen += shard.getPaddingLen();
            this.lossPercentage += shard.getLossPercentage();
        }
        // Fields with no single value for a group become -1, and totalSlices becomes the number of
        // sub slices.
        this.shardLen = -1;
        this.lossPercentage = -1;
        this.sliceSequence = -1;
        this.totalSlices = this.subSlices.size();
    }

    /*
     * This function will split the data into the given number of data slices and store them in this shard.
     */
    public void splitData(byte[] data, int index, int length) {
        // dataShardCount must be set first; each row takes the rounded-up length, e.g. 10 bytes
        // over 3 rows gives shardLen 4.
        this.setShardLen((int) Math.ceil((double) length / this.getDataShardCount()));
        this.expandIfRequired(this.getShardLen());

        /* Split the input data array into the given number of slices.*/
        int addedBytes = 0;
        for (int i = 0; i < this.getDataShardCount(); i++) {
            // In that example the rows take 4, 4 and 2 bytes, the last row is zero-filled from 2
            // to 4, and paddingLen becomes 3*4-10 = 2.
            int currentLen = Math.min(this.getShardLen(), length - addedBytes);
            System.arraycopy(data, index + addedBytes, this.data[i], 0, currentLen);
            addedBytes += currentLen;
            if (currentLen < this.getShardLen()) {
                Arrays.fill(this.data[i], currentLen, this.getShardLen(), (byte) 0);
            }
        }
        this.setPaddingLen(this.getDataShardCount() * this.getShardLen() - length);
    }

    /*
     * This function will expand the data array if required.
     */
    public void expandIfRequired(int len) {
        // Only ever grows; a longer request replaces all 256 rows with new arrays, so the bytes
        // held before are lost.
        if (data[0].length >= len) {
            return;
        }
        data = new byte[256][len];
    }

    /*
     * This function will merge the data slices into a single array.
     */
    public int mergeData(byte[] output, int index) {
        for (int i = 0; i < this.getDataShardCount(); i++) {
            // Full rows are written including padding, so output needs dataShardCount*shardLen
            // bytes free from index; the return value leaves the padding out, e.g. 12-2 = 10.
            System.arraycopy(this.data[i], 0, output, index, this.getShardLen());
            index += this.getShardLen();
        }
        return this.getDataShardCount() * this.getShardLen() - this.getPaddingLen();
    }

    public boolean isDecodable() {
        // Decodable only when sub slices exist and each one is; an empty or missing list gives
        // false.
        if (isMegaShard) {
            if (subSlices == null || subSlices.isEmpty()) {
                return false;
            }
            for (Shard insideShard : subSlices) {
                if (!insideShard.isDecodable()) {
                    return false;
                }
            }
            return true;
        } else {
            int presenceCount = 0;
            for (boolean b : presence) {
                if (b) {
                    presenceCount++;
                }
            }
            // At least dataShardCount rows must be flagged, whichever rows they are.
            return presenceCount >= this.getDataShardCount();
        }
    }

    /**
     * Returns the live rows, so callers fill or read them in place.
     */
    public byte[][] getData() {
        return data;
    }

    public boolean[] getPresence() {
        return presence;
    }

    /**
     * index must lie from 0 to 255.
     */
    public void setPresence(int index) {
        presence[index] = true;
    }

    @Override
    public String toString() {
        return "Slice{" + "\n isMegaShard=" + isMegaShard + ",\n subSlices=" + subSlices + ",\n " + super.toString() + "\n}";
    }

    public String getMetaData() {
        return super.toString();
    }
}
