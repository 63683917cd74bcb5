/*
 * Measures timing jitter for two periodic event streams, labelled record and play, and keeps a
 * separate sum-and-count tally. Each JitterStat takes successive timestamps through addSample and
 * turns the gap between them into a 10 ms histogram bucket. It also keeps the maximum gap, the
 * count and total of late gaps, and a fault count. report reads those counters, logs a summary and
 * packs it into one int. It changes no state, so a new measuring window starts only after reset.
 */
package app.audio.stats;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import app.log2.Logger;

public class AudioJitterStats {
    public class TrackStat {
        public int sum;
        public int count;

        public TrackStat(String name) {
            reset();
        }
        public void reset() {
            count = 0;
            sum = 0;
        }
    }

    public class JitterStat {
        /**
         * Buckets 0 to 20; index 20 collects every gap of 195 ms or more.
         */
        public int histogram[] = new int[21];
        public int maxDelay;
        public int lateCount;
        public int totalDelay;
        public long lastTime;
        public int faultCount;
        public String name;

        public JitterStat(String name) {
            reset();
            this.name = name;
        }

        public void reset() {
            maxDelay = 0;
            lateCount = 0;
            totalDelay = 0;
            lastTime = 0;
            faultCount = 0;
            Arrays.fill(histogram, 0);
        }

        public void addSample(long time, boolean fault) {
            // The first sample, or any sample while lastTime is 0 or less, only sets the reference
            // time and records no gap.
            if (lastTime <= 0) {
                lastTime = time;
                return;
            }

            // When the clock goes backwards, the event is logged and the reference time is reset
            // without counting a gap.
            if (time < lastTime) {
                Log.wtf("AudioStatistics", "SystemClock.elapsedRealtime() returns " + time + ", but previous call returns " + lastTime + ", which is oddly larger.");
                lastTime = time;
                return;
            }

            if (fault) {
                faultCount++;
            }

            int delay = (int) (time - lastTime);
            // histogram buckets are 10 ms wide, rounded to the nearest bucket
            int bucket = (1 + (delay / 5)) / 2;
            // Example: 14 ms gives (1+2)/2 = 1, 15 ms gives (1+3)/2 = 2 and 4 ms gives 0. The
            // clamps keep the index inside the array.
            if (bucket >=21) {
                bucket = 20;
            }
            if (bucket < 0) {
                bucket = 0;
            }
            histogram[bucket]++;

            if (maxDelay < delay) {
                maxDelay = delay;
            }
            // The 5 ms threshold is exactly where bucket 1 starts, so lateCount equals the sum of
            // buckets 1 to 20.
            if (delay >= 5) {
                lateCount++;
                totalDelay += delay;
            }
            lastTime = time;
        }

        public int report() {
            int typical = 0;
            int typicalCount = 0;
            // Bucket 0 is skipped, and the strict comparison keeps the lowest index on ties. With
            // no late gaps, typical stays 0.
            for (int i = 1; i < 21; i++) {
                if (histogram[i] > typicalCount) {
                    typical = i;
                    typicalCount = histogram[i];
                }
            }

            int percent = 0;
            int average = 0;
            if (typical >= 21) {
                typical = 20;
                typicalCount = 0;
                for ( int i = typical; i < 21; i++ ) {
                    typicalCount += histogram[ i ];
                }
            }

            // percent is the share of late gaps that fall in the typical bucket, and average is
            // the integer mean late gap. Both stay 0 when nothing was late.
            if (lateCount != 0) {
                percent = 100 * typicalCount / lateCount;
                average = totalDelay / lateCount;
            }

            int maxDelayValue = 999;
            if (maxDelay <= 999) {
                maxDelayValue = maxDelay;
            }

            int faultCountValue = 999;
            // The thousands field holds the mean late gap when there were no faults and the fault
            // count otherwise, each capped at 999.
            if (faultCount == 0) {
                if (average <= 999) {
                    faultCountValue = average;
                } else {
                    faultCountValue = 999;
                }
            } else if (faultCount <= 999) {
                faultCountValue = faultCount;
                if (faultCountValue < 0) {
                    faultCountValue = 0;
                }
            } else {
                faultCountValue = 999;
            }

            // Example: typical 2, 75%, mean 21 and max 48 pack to 275021048. The largest case, 20,
            // 99, 999 and 999, gives 2099999999, which still fits an int.
            int percentValue = 99;
            if (percent <= 99) {
                percentValue = percent;
            }

            // decimal-packed: max delay, mean or fault count, percent, typical bucket; negative when faults occurred
            int result = maxDelayValue + faultCountValue * 1000 + percentValue * 1000000 + typical * 100000000;
            if (faultCount == 0) {
                Logger.logError("AudioStatistics", "" + name
                        + " Report: typical=" + typical
                        + ", at " + percent + "%, mean=" + average
                        + ", max=" + maxDelay
                        + ", result=" + result);
            } else {
                // Negating marks that the thousands field holds a fault count rather than a mean.
                result = -result;
                Logger.logError("AudioStatistics", "" + name
                        + " Report: typical=" + typical + ", at " + percent + "%"
                        + ", bufferFault=" + faultCount
                        + ", max=" + maxDelay
                        + ", result=" + result);
            }

            return result;
        }
    }


    public JitterStat recordJitter;
    public JitterStat playJitter;
    public TrackStat trackStat;

    public AudioJitterStats(Context context) {
        // Both jitter trackers and the tally are built here and start from their reset state.
        playJitter = new JitterStat("PlayJitter");
        recordJitter = new JitterStat("RecordJitter");
        trackStat = new TrackStat("AudioTrackStat");
    }
}
