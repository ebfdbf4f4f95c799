package app.rtmp;

/**
 * Two rings of (timestamp, cumulative bytes) samples, 16 and 64 long, plus a delay estimate.
 */
public final class BandwidthEstimator {
    private final SampleWindow acknowledgedSamples = new SampleWindow(16);
    private final SampleWindow sentSamples = new SampleWindow(64);
    /**
     * -1 until the first addSample.
     */
    private long estimate = -1L;

    public long getEstimate() {
        return estimate;
    }

    public long getAcknowledgedRate() {
        return acknowledgedSamples.getRate();
    }

    public long getSentRate() {
        return sentSamples.getRate();
    }

    public void addAcknowledgedSample(long timestamp, long acknowledgedBytes) {
        acknowledgedSamples.add(timestamp, acknowledgedBytes);
        // The estimate is computed from the sent samples, which only addSentSample fills.
        estimate = sentSamples.computeDelay(timestamp, acknowledgedBytes);
    }

    public void addSentSample(long timestamp, long sentBytes) {
        sentSamples.add(timestamp, sentBytes);
    }

    static final class SampleWindow {
        private final long[] times;
        private final long[] bytes;
        /**
         * Index of the newest sample; its slot is head modulo size, so the oldest entry is
         * overwritten.
         */
        private int head = -1;

        public SampleWindow(int size) {
            this.times = new long[size];
            this.bytes = new long[size];
        }

        public void add(long timestamp, long totalBytes) {
            head += 1;
            int position = head % times.length;
            times[position] = timestamp;
            bytes[position] = totalBytes;
        }

        public long getRate() {
            int window;
            // Window 1 for the first three samples, 2 or 3 for the fourth and fifth, then 4. With
            // one sample the window exceeds head and the rate is -1.
            if (head < 3) {
                window = 1;
            } else if (head < 5) {
                window = head - 1;
            } else {
                window = 4;
            }

            return getRateOver(window);
        }

        /**
         * Bits per second from cumulative bytes and millisecond timestamps: 5000 bytes over 400 ms
         * gives 5000*8*1000/400 = 100000. Returns -1 with too few samples or equal timestamps.
         */
        public long getRateOver(int window) {
            if (head < window)
                return -1L;

            int current = head % times.length;
            int older = (head - window) % times.length;

            long delta = times[current] - times[older];
            if (delta == 0L)
                return -1L;

            long deltaBits = (bytes[current] - bytes[older]) * 8L * 1000L;
            return deltaBits / delta;
        }

        /**
         * If the byte count rose since the newest sample, returns elapsed time minus the transfer
         * time at the last rate (none while that rate is not above 0), at least 10. Otherwise
         * scans back to the newest sample whose count is not below totalBytes and returns the time
         * since it.
         */
        public long computeDelay(long timestamp, long totalBytes) {
            if (head < 0)
                return 0L;

            int index = head % times.length;
            long deltaBytes = totalBytes - bytes[index];
            if (deltaBytes >= 0L) {
                long lastRate = getRateOver(1);
                long rate = (lastRate > 0L) ? (8L * deltaBytes * 1000L) / lastRate : 0L;
                return Math.max(10L, timestamp - times[index] - rate);
            }

            for (index = head;
                 bytes[index % times.length] < totalBytes;
                 index -= 1) {
                // scan backwards
            }

            return timestamp - times[index % times.length];
        }
    }
}
