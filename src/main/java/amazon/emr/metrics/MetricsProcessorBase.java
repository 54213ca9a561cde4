/*
 * The stream starts from the cursors that the engine returns for its key, and registers itself
 * with the engine. Records are added through synchronized methods, and every reader of inputs or
 * outputs holds the same lock. process cuts the cached inputs into buckets between the input
 * cursor and the given cursor. It appends one merged record per bucket both to the caller's vector
 * and to outputs, then advances both cursors and trims both caches.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.ProcessorState;
import amazon.emr.metrics.IntervalAggregator.TimeInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One stream instance:process:key:interval. It aggregates its input records into buckets of its
 * interval and keeps its inputs and outputs for the engine's cache durations.
 */
class MetricsProcessorBase {
  final MetricsEngine engine;
  final EmrMetricKey key;
  final String id;
  final int interval;
  // start of the first bucket not aggregated yet
  long inputCursor;
  // outputs before it are dropped
  long outputCursor;
  final Vector<EmrMetricRecord> inputs = new Vector<EmrMetricRecord>();
  final Vector<EmrMetricRecord> outputs = new Vector<EmrMetricRecord>();

  MetricsProcessorBase(MetricsEngine engine, EmrMetricKey key) {
    this.engine = engine;
    this.key = key;
    this.id = MetricsUtil.getStreamId(key);
    this.interval = key.getInterval();
    // Resuming from the saved cursors means buckets before inputCursor are not emitted again.
    ProcessorState state = engine.getProcessorState(key);
    this.inputCursor = state.getInputCursor();
    this.outputCursor = state.getOutputCursor();
    engine.register(this);
  }

  synchronized void addInput(EmrMetricRecord r) {
    inputs.add(r);
  }

  synchronized void addOutput(EmrMetricRecord r) {
    // An output whose latest time is before outputCursor would be trimmed at once, so it is not
    // kept.
    if (MetricsUtil.getMaxTimeStamp(r) >= outputCursor) {
      outputs.add(r);
    }
  }

  /**
   * Aggregates the buckets that the inputs fall in, from the input cursor up to the bucket that
   * holds the cursor, one output record a bucket, and moves the input cursor there.
   */
  synchronized void process(long cursor, Vector<EmrMetricRecord> outputRecords) {
    // end is exclusive. With interval 60 and cursor 125000, end is 120000, so bucket [120000,
    // 180000) waits until the cursor reaches 180000.
    long end = TimeInterval.getIntervalStart(cursor, interval);
    TreeMap<Long, List<EmrMetricRawValue>> rawBuckets = new TreeMap<Long, List<EmrMetricRawValue>>();
    TreeMap<Long, List<EmrMetricAggregatedValue>> buckets = new TreeMap<Long, List<EmrMetricAggregatedValue>>();
    for (EmrMetricRecord r : inputs) {
      for (EmrMetricRawValue v : r.getValuesList()) {
        long b = TimeInterval.getIntervalStart(v.getTime(), interval);
        // Buckets before inputCursor were already emitted, so cached inputs that fall there are
        // skipped.
        if (b >= inputCursor && b < end) {
          rawBuckets.computeIfAbsent(b, s -> new ArrayList<EmrMetricRawValue>()).add(v);
        }
      }
      for (EmrMetricAggregatedValue v : r.getValuesExList()) {
        long b = TimeInterval.getIntervalStart(v.getStart(), interval);
        if (b >= inputCursor && b < end) {
          buckets.computeIfAbsent(b, s -> new ArrayList<EmrMetricAggregatedValue>()).add(v);
        }
      }
    }
    for (Map.Entry<Long, List<EmrMetricRawValue>> e : rawBuckets.entrySet()) {
      // Raw values are first turned into one-second aggregates, so they merge the same way as
      // aggregated inputs in the same bucket.
      buckets.computeIfAbsent(e.getKey(), s -> new ArrayList<EmrMetricAggregatedValue>())
          .addAll(IntervalAggregator.aggregateRawValues(e.getValue()));
    }
    for (Map.Entry<Long, List<EmrMetricAggregatedValue>> e : buckets.entrySet()) {
      // With interval 10, the bucket starting at 120000 covers [120000, 130000).
      EmrMetricAggregatedValue value =
          IntervalAggregator.merge(e.getKey(), e.getKey() + interval * 1000L, e.getValue());
      EmrMetricRecord output = EmrMetricRecord.newBuilder().setKey(key).addValuesEx(value).build();
      outputRecords.add(output);
      outputs.add(output);
    }
    // Math.max keeps the input cursor from moving back when an earlier cursor is passed.
    inputCursor = Math.max(inputCursor, end);
    // Inputs whose latest time is more than the input cache duration before inputCursor are
    // dropped.
    long inputCacheStart = inputCursor - MetricsEngine.getInputCacheDuration(interval);
    inputs.removeIf(r -> MetricsUtil.getMaxTimeStamp(r) < inputCacheStart);
    // outputCursor trails the given cursor by the output cache duration and never moves back.
    outputCursor = Math.max(outputCursor, cursor - MetricsEngine.getOutputCacheDuration(interval));
    outputs.removeIf(r -> MetricsUtil.getMaxTimeStamp(r) < outputCursor);
  }

  synchronized ProcessorState getState() {
    return ProcessorState.newBuilder().setKey(key).setInputCursor(inputCursor).setOutputCursor(outputCursor).build();
  }

  public synchronized Vector<EmrMetricRecord> getInputRecords() {
    return new Vector<EmrMetricRecord>(inputs);
  }

  public synchronized Vector<EmrMetricRecord> getOutputRecords() {
    return new Vector<EmrMetricRecord>(outputs);
  }
}
