package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Aggregates raw values into per-second values, and aggregated values into coarser intervals.
 */
public class IntervalAggregator {

  // One aggregated value for each second that holds raw values, in time order.
  public static List<EmrMetricAggregatedValue> aggregateRawValues(List<EmrMetricRawValue> values) {
    TreeMap<Long, List<EmrMetricRawValue>> seconds = new TreeMap<Long, List<EmrMetricRawValue>>();
    for (EmrMetricRawValue v : values) {
      // Each value is keyed by the start of its second, e.g. time 12345 goes to 12000. The TreeMap
      // then yields the seconds in time order.
      seconds.computeIfAbsent(TimeInterval.getIntervalStart(v.getTime(), 1), s -> new ArrayList<EmrMetricRawValue>())
          .add(v);
    }
    List<EmrMetricAggregatedValue> result = new ArrayList<EmrMetricAggregatedValue>();
    for (Map.Entry<Long, List<EmrMetricRawValue>> e : seconds.entrySet()) {
      result.add(aggregate(e.getKey(), e.getKey() + 1000, e.getValue()));
    }
    return result;
  }

  // The record with its raw values folded into values_ex once it holds at least minValues of them.
  public static EmrMetricRecord aggregateRawValues(EmrMetricRecord record, int minValues) {
    if (record.getValuesCount() < minValues) {
      return record;
    }
    // Values already in values_ex stay; the per-second values are added after them.
    return record.toBuilder().clearValues().addAllValuesEx(aggregateRawValues(record.getValuesList())).build();
  }

  // Count, sum and percentiles of the values; raw values without a value count as errors only.
  static EmrMetricAggregatedValue aggregate(long start, long stop, List<EmrMetricRawValue> values) {
    long[] sorted = new long[values.size()];
    int count = 0;
    long sum = 0;
    long numError = 0;
    for (EmrMetricRawValue v : values) {
      if (v.hasValue()) {
        sorted[count++] = v.getValue();
        sum += v.getValue();
      }
      // A value with both a value and an error counts in the values and in the errors.
      if (v.hasError()) {
        numError++;
      }
    }
    // Only the first count slots hold values, so only they are sorted; the unused zero slots after
    // them are never read.
    Arrays.sort(sorted, 0, count);
    return EmrMetricAggregatedValue.newBuilder().setStart(start).setStop(stop).setCount(count).setSum(sum)
        .setAverage(count == 0 ? 0.0 : (double) sum / count).setTp90(percentile(sorted, count, 90))
        .setTp99(percentile(sorted, count, 99)).setNumError(numError).build();
  }

  // nearest rank of the first count sorted values
  static double percentile(long[] sorted, int count, int p) {
    if (count == 0) {
      return 0.0;
    }
    // Example: count 4 and p 90 give ceil(3.6) - 1 = 3, which is the largest value. Any count of
    // at least 1 gives an index from 0 to count - 1.
    return sorted[(int) Math.ceil(p / 100.0 * count) - 1];
  }

  /**
   * Merges aggregated values into one over [start, stop). Counts, sums and errors add up. The
   * percentiles of the parts cannot be merged exactly: the merged tp90 and tp99 are the averages
   * of the parts' tp90 and tp99 weighted by their counts.
   */
  public static EmrMetricAggregatedValue merge(long start, long stop, List<EmrMetricAggregatedValue> values) {
    long count = 0;
    long sum = 0;
    long numError = 0;
    double tp90 = 0.0;
    double tp99 = 0.0;
    for (EmrMetricAggregatedValue v : values) {
      count += v.getCount();
      sum += v.getSum();
      numError += v.getNumError();
      // Example: tp90 10 with count 1 and tp90 20 with count 3 merge to (10 + 60) / 4 = 17.5.
      // Parts with count 0 add nothing.
      tp90 += v.getTp90() * v.getCount();
      tp99 += v.getTp99() * v.getCount();
    }
    return EmrMetricAggregatedValue.newBuilder().setStart(start).setStop(stop).setCount(count).setSum(sum)
        .setAverage(count == 0 ? 0.0 : (double) sum / count).setTp90(count == 0 ? 0.0 : tp90 / count)
        .setTp99(count == 0 ? 0.0 : tp99 / count).setNumError(numError).build();
  }

  public static class TimeInterval {
    // Start of the interval of the given seconds that holds the time.
    public static long getIntervalStart(long time, int intervalSec) {
      long length = intervalSec * 1000L;
      // Example: time 65500 with 60 seconds gives 60000. floorMod keeps negative times in the
      // interval below them, e.g. -1 with 1 second gives -1000. A length of zero or less returns
      // the time unchanged.
      return length <= 0 ? time : time - Math.floorMod(time, length);
    }
  }
}
