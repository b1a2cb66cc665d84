/*
 * Adds up elapsed time over start and stop pairs in nanoseconds.
 */
package oracle.spatial.network.lod.util;

/**
 * Wall-clock timer; getTotalTime() gives the timed seconds.
 */
public class LODTimer {
    private long start;
    private long total;

    public void reset() {
        start = 0;
        total = 0;
    }

    public void startTotalTimer() {
        start = System.nanoTime();
    }

    public void stopTotalTimer() {
        // Adds to the running total, so repeated start and stop pairs accumulate until reset.
        total += System.nanoTime() - start;
    }

    public double getTotalTime() {
        // For example, 1,500,000,000 ns gives 1.5 seconds.
        return total / 1e9;
    }
}
