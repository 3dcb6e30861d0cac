package de.garberel.luckTAB.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight self-profiling. Each measured section records its duration in nanoseconds
 * into a named bucket; count, average and max are derived from the buckets.
 */
public final class Benchmark {

    private static final int WINDOW = 200;
    private final Map<String, Sample> samples = new ConcurrentHashMap<>();

    /** Records one measurement in nanoseconds. */
    public void record(String section, long nanos) {
        // One Sample per section name, created on the first record for it.
        samples.computeIfAbsent(section, key -> new Sample()).add(nanos);
    }

    public Map<String, Sample> samples() {
        return samples;
    }

    public void reset() {
        samples.clear();
    }

    /** Thread-safe accumulator that decays once the window is full. */
    public static final class Sample {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong total = new AtomicLong();
        private final AtomicLong max = new AtomicLong();

        void add(long nanos) {
            // At 200 samples, count and total are halved, so the average is kept but older samples
            // weigh half. Example: 200 samples totalling 2,000,000 ns become 100 totalling
            // 1,000,000 before the new one is added.
            if (count.get() >= WINDOW) {
                // Decay instead of locking: keeps averages responsive without hot-path contention.
                count.set(count.get() / 2);
                total.set(total.get() / 2);
                // After a decay, maxMicros covers only samples since then.
                max.set(0);
            }
            count.incrementAndGet();
            total.addAndGet(nanos);
            max.accumulateAndGet(nanos, Math::max);
        }

        public long count() {
            return count.get();
        }

        public double averageMicros() {
            long samples = count.get();
            return samples == 0 ? 0.0 : (total.get() / (double) samples) / 1000.0;
        }

        public double maxMicros() {
            return max.get() / 1000.0;
        }
    }
}
