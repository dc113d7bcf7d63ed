package com.solnetro.reed.solomon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketLossTrackerTest {

    @Test
    public void averagesFoldFramesPerSecond() {
        PacketLossTracker.INSTANCE = null;
        PacketLossTracker tracker = PacketLossTracker.getInstance();
        // The first frame flushes at once: slot 0 holds 2 / 13.
        tracker.inputInfo(10, 3, 9, 2, 10_000L);
        // 3 of 5 present gives 0.4; 500 ms later, so no flush yet.
        tracker.inputInfo(4, 1, new boolean[] { true, false, true, true, false }, 10_500L);
        // 0.5, and 1600 ms after the last flush: slot 1 holds (0.4 + 0.5) / 2.
        tracker.inputInfo(4, 0, 2, 0, 11_600L);

        double slot0 = 2.0 / 13;
        double slot1 = 0.45;
        // The thirteen slots not yet written still hold 1.0; their weights, 13 down to 1, sum to 91.
        assertEquals((slot0 + slot1 + 13) / 15, tracker.getAverageLoss(), 1e-9);
        assertEquals((15 * slot0 + 14 * slot1 + 91) / 120, tracker.getWeightedAverageLoss(), 1e-9);
    }
}
