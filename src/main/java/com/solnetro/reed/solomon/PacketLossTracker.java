/*
 * Turns each frame's shard presence into a loss fraction and rolls those fractions into a 15-slot
 * ring of per-window averages. Each inputInfo call stores one frame's loss under its timestamp.
 * Once more than 1000 ms have passed since the last window closed, printInfoForTimeLoss averages
 * and logs the stored frames, writes that average at head, advances head and empties the map.
 * getAverageLoss and getWeightedAverageLoss read only the ring, so a frame counts toward them only
 * after its window closes.
 */
package com.solnetro.reed.solomon;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class PacketLossTracker {
	static PacketLossTracker INSTANCE = null;
	long lastCheckedTime = 0;
	int lastNSeconds = 15;

	/**
	 * Ring of window averages; getInstance fills every slot with 1.0, so both averages report full
	 * loss until real windows overwrite the slots.
	 */
	Double[] lastNSecondsAverageLoss = new Double[lastNSeconds];
	int head = 0;

	public static synchronized PacketLossTracker getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PacketLossTracker();
			Arrays.fill(INSTANCE.lastNSecondsAverageLoss, Double.valueOf(1));
		}
		return INSTANCE;
	}

	/**
	 * Frame losses for the open window; a frame with the same timestamp as an earlier one replaces
	 * it.
	 */
	HashMap<Long, Double> packetLossMap = new HashMap<>();

	public synchronized void inputInfo(int dataShardCount, int parityShardCount, int presentDataShardCount,
			int presentParityShardCount, Long timeStamp) {
		System.out.println("inputInfo dataShardCount = " + dataShardCount + ", parityShardCount = " + parityShardCount
				+ ", presentDataShardCount = " + presentDataShardCount + ", presentParityShardCount = "
				+ presentParityShardCount + ", timeStamp = " + (timeStamp == null ? null : new Date(timeStamp)));
		if (timeStamp == null || timeStamp == 0)
			timeStamp = System.currentTimeMillis();

		int totalShardCount = dataShardCount + parityShardCount;
		int presentShardCount = presentDataShardCount + presentParityShardCount;

		// Example: 10 data and 3 parity shards with 11 present gives 2/13, about 0.154.
		double packetLoss = (double) (totalShardCount - presentShardCount) / totalShardCount;

		packetLossMap.put(timeStamp, packetLoss);

		// lastCheckedTime starts at 0, so the first call with a real clock timestamp closes a
		// window at once.
		if ((timeStamp - lastCheckedTime) > 1000) {
			printInfoForTimeLoss(timeStamp, lastCheckedTime);
			lastCheckedTime = timeStamp;
		}
	}

	int expectedFrameCountPerSecond = 5;

	private synchronized void printInfoForTimeLoss(Long timeStamp, long lastCheckedTime) {
		int frameCount = packetLossMap.size();
		// Whole elapsed seconds times 5, e.g. 3400 ms gives 3 * 5 = 15 expected frames.
		int expectedFrameCount = (int) ((timeStamp - lastCheckedTime) / 1000) * expectedFrameCountPerSecond;

		if (frameCount < expectedFrameCount) {
			System.out.println("PacketLoss detected at " + timeStamp + " with " + frameCount + " frames instead of "
					+ expectedFrameCount);
		}

		double totalLoss = 0;
		for (Long time : packetLossMap.keySet()) {
			totalLoss += packetLossMap.get(time);
		}

		double averageLoss = totalLoss / packetLossMap.size();
		System.out.println("Average PacketLoss for last " + packetLossMap.size() + " frames is " + averageLoss);

		lastNSecondsAverageLoss[head] = averageLoss;
		// After slot 14, head wraps to 0 and the oldest window average is overwritten.
		head = (head + 1) % lastNSeconds;

		packetLossMap.clear();
	}

	public synchronized double getAverageLoss() {
		double totalLoss = 0;
		for (int i = 0; i < lastNSeconds; i++) {
			totalLoss += lastNSecondsAverageLoss[i];
		}
		return totalLoss / lastNSeconds;
	}

	public synchronized double getWeightedAverageLoss() {
		double totalLoss = 0;
		double totalWeight = 0;

		for (int i = lastNSeconds - 1; i >= 0; i--) {
			// Weight is 15 - i, from 15 for slot 0 down to 1 for slot 14, for 120 in total; the
			// weights follow the slot index, not the position of head.
			totalLoss += lastNSecondsAverageLoss[i] * (lastNSeconds - i);
			totalWeight += (lastNSeconds - i);
		}

		return totalLoss / totalWeight;
	}

	public void inputInfo(int dataShardCount, int parityShardCount, boolean[] presence, Long timeStamp) {
		int presentDataShardCount=0;
		int presentParityShardCount = 0;
		// Only slots that exist in both the counts and the array are counted; a null presence
		// array counts none present.
		int shardCount = presence == null ? 0 : Math.min(dataShardCount + parityShardCount, presence.length);
		for (int i=0 ; i < shardCount ; i++) {
			if (i < dataShardCount) {
				if (presence[i]) {
					presentDataShardCount++;
				}
			} else {
				if (presence[i]) {
					presentParityShardCount++;
				}
			}
		}
		inputInfo(dataShardCount,parityShardCount,presentDataShardCount,presentParityShardCount,timeStamp);
	}
}
