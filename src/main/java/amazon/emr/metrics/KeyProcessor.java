/*
 * Owns three MetricsProcessorBase streams for one key, one per entry of intervals. Each stream's
 * EmrMetricKey is built from the instance id, process, key and its own interval. dispatchInput
 * sends a record to the stream whose preceding interval matches the record's: 0 (raw) goes to 10,
 * 10 goes to 60, and 60 goes to 300. dispatchOutput and process use the stream whose interval
 * equals the given one; any other interval is ignored.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.ProcessorState;

import java.util.Vector;

/**
 * The streams of one key at 10, 60 and 300 seconds: raw records feed the 10 second stream, whose
 * records feed the 60 second stream, whose records feed the 300 second stream.
 */
class KeyProcessor {
  static final int[] intervals = {10, 60, 300};
  final MetricsProcessorBase[] processors = new MetricsProcessorBase[intervals.length];

  KeyProcessor(MetricsEngine engine, String instanceId, String process, String key) {
    for (int i = 0; i < intervals.length; i++) {
      processors[i] = new MetricsProcessorBase(engine, EmrMetricKey.newBuilder().setInstanceId(instanceId)
          .setProcess(process).setKey(key).setInterval(intervals[i]).build());
    }
  }

  public void dispatchInput(EmrMetricRecord mr) {
    for (int i = 0; i < intervals.length; i++) {
      // For a record of interval 60, the required interval is 0 when i is 0, 10 when i is 1 and 60
      // when i is 2, so it goes to the 300 second stream. A record of interval 300 matches no
      // stream.
      if (mr.getKey().getInterval() == (i == 0 ? 0 : intervals[i - 1])) {
        processors[i].addInput(mr);
      }
    }
  }

  public void dispatchOutput(EmrMetricRecord mr) {
    MetricsProcessorBase p = getProcessor(mr.getKey().getInterval());
    if (p != null) {
      p.addOutput(mr);
    }
  }

  public void process(long cursor, int duration, Vector<EmrMetricRecord> outputRecords) {
    MetricsProcessorBase p = getProcessor(duration);
    if (p != null) {
      p.process(cursor, outputRecords);
    }
  }

  public void getProcessorStates(Vector<ProcessorState> states) {
    for (MetricsProcessorBase p : processors) {
      states.add(p.getState());
    }
  }

  /**
   * Returns null for any interval other than 10, 60 or 300. Every caller checks for null and
   * skips.
   */
  MetricsProcessorBase getProcessor(int interval) {
    for (MetricsProcessorBase p : processors) {
      if (p.interval == interval) {
        return p;
      }
    }
    return null;
  }
}
