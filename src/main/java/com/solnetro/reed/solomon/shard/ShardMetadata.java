/*
 * Holds the layout of one coded block: data and parity row counts, row length, padding, loss
 * percentage, and sequence numbers for the block and its place among slices. reset restores
 * defaults, setInvalidMetaData sets every field to -1, and cloneShardMetaData and
 * loadShardMetaData copy all eight fields. setLossPercentage is the only setter that also changes
 * another field, so the data count must be set before it.
 */
package com.solnetro.reed.solomon.shard;

public class ShardMetadata {
    protected int dataShardCount;
    protected int parityShardCount;
    protected int lossPercentage;
    protected int shardLen;
    protected int paddingLen;
    protected int startSequence;
    /**
     * A new object starts with startSequence 0, while reset sets it to 1; the other fields match
     * reset either way.
     */
    protected int sliceSequence = 0;
    protected int totalSlices = 1;

    public int getTotalSlices() {
        return totalSlices;
    }

    public void setTotalSlices(int totalSlices) {
        this.totalSlices = totalSlices;
    }

    public int getDataShardCount() {
        return dataShardCount;
    }

    public void setDataShardCount(int dataShardCount) {
        this.dataShardCount = dataShardCount;
    }

    public int getParityShardCount() {
        return parityShardCount;
    }

    public void setParityShardCount(int parityShardCount) {
        this.parityShardCount = parityShardCount;
    }

    public int getShardLen() {
        return shardLen;
    }

    public void setShardLen(int shardLen) {
        this.shardLen = shardLen;
    }

    public int getPaddingLen() {
        return paddingLen;
    }

    public void setPaddingLen(int paddingLen) {
        this.paddingLen = paddingLen;
    }

    public int getLossPercentage() {
        return lossPercentage;
    }

    public void setLossPercentage(int lossPercentage) {
        this.lossPercentage = lossPercentage;
        // Parity count uses integer division, e.g. 10 data rows at 25 percent gives 250/100 = 2,
        // and at 15 percent gives 1; with no data count the parity count stays unchanged.
        if(dataShardCount != 0) {
            this.parityShardCount = this.dataShardCount * lossPercentage / 100;
        }
    }

    public int getStartSequence() {
        return startSequence;
    }

    public void setStartSequence(int startSequence) {
        this.startSequence = startSequence;
    }

    public int getTotalShardsCount() {
        // E.g. 10 data and 2 parity rows give 12.
        return dataShardCount + parityShardCount;
    }

    public int getSliceSequence() {
        return sliceSequence;
    }

    public void setSliceSequence(int sliceSequence) {
        this.sliceSequence = sliceSequence;
    }

    public void reset() {
        dataShardCount = 0;
        parityShardCount = 0;
        paddingLen = 0;
        shardLen = 0;
        startSequence = 1;
        lossPercentage = 0;
        sliceSequence = 0;
        totalSlices = 1;
    }

    public void setInvalidMetaData() {
        // Every field differs from its reset value, where counts are 0 and totalSlices is 1.
        dataShardCount = -1;
        parityShardCount = -1;
        paddingLen = -1;
        shardLen = -1;
        startSequence = -1;
        lossPercentage = -1;
        sliceSequence = -1;
        totalSlices = -1;
    }

    public ShardMetadata cloneShardMetaData() {
        // Always builds a plain ShardMetadata, so called on a Shard the copy has no rows, flags or
        // sub slices.
        ShardMetadata shardMetadata = new ShardMetadata();
        shardMetadata.dataShardCount = this.dataShardCount;
        shardMetadata.parityShardCount = this.parityShardCount;
        shardMetadata.paddingLen = this.paddingLen;
        shardMetadata.shardLen = this.shardLen;
        shardMetadata.startSequence = this.startSequence;
        shardMetadata.lossPercentage = this.lossPercentage;
        shardMetadata.sliceSequence = this.sliceSequence;
        shardMetadata.totalSlices = this.totalSlices;
        return shardMetadata;
    }

    /**
     * Copies from this object into the argument, overwriting all eight of its fields.
     */
    public void loadShardMetaData(ShardMetadata dst_shardMetadata) {
        dst_shardMetadata.dataShardCount = this.dataShardCount;
        dst_shardMetadata.parityShardCount = this.parityShardCount;
        dst_shardMetadata.paddingLen = this.paddingLen;
        dst_shardMetadata.shardLen = this.shardLen;
        dst_shardMetadata.startSequence = this.startSequence;
        dst_shardMetadata.lossPercentage = this.lossPercentage;
        dst_shardMetadata.sliceSequence = this.sliceSequence;
        dst_shardMetadata.totalSlices = this.totalSlices;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order; Shard.getMetaData returns exactly this text.
        final StringBuilder sb = new StringBuilder("ShardMetadata{");
        sb.append("dataShardCount=").append(dataShardCount);
        sb.append(", parityShardCount=").append(parityShardCount);
        sb.append(", lossPercentage=").append(lossPercentage);
        sb.append(", shardLen=").append(shardLen);
        sb.append(", paddingLen=").append(paddingLen);
        sb.append(", startSequence=").append(startSequence);
        sb.append(", sliceSequence=").append(sliceSequence);
        sb.append(", totalSlices=").append(totalSlices);
        sb.append('}');
        return sb.toString();
    }
}
