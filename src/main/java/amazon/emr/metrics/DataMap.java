/*
 * Turns stored records of one or more metric streams into time-ordered maps for charting.
 * getStreamRecords fetches the records for a key and getNumericalValue picks the statistic the
 * chart type asks for. The two getDataMap methods key each value by timestamp: aggregated values
 * by stop time, raw values by their own time.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.metrics.DataOption.ChartType;

import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMap {
  final static Logger logger = LoggerFactory.getLogger(DataMap.class);

  public static Vector<EmrMetricRecord> getStreamRecords(MetricsEngine engine,
      EmrMetricKey key) {
    Vector<EmrMetricRecord> vec = null;
    // Interval 0 reads the engine's input records under the same key with interval 10; any other
    // interval reads output records for the key unchanged.
    if (key.getInterval() == 0) {
      EmrMetricKey.Builder keyb = key.toBuilder();
      keyb.setInterval(10);
      vec = engine.getInputRecords(keyb.build());
    } else {
      vec = engine.getOutputRecords(key);
    }
    logger.info("getStreamRecords {} {}", MetricsUtil.getStreamId(key),
        vec.size());
    return vec;
  }

  public static TreeMap<Long, Double> getDataMapSingle(MetricsEngine engine,
      DataOption opt) {
    TreeMap<Long, Double> datamap = new TreeMap<Long, Double>();
    Vector<EmrMetricRecord> vec = getStreamRecords(engine, opt.key);
    for (EmrMetricRecord rec : vec) {
      for (EmrMetricAggregatedValue value : rec.getValuesExList()) {
        // Empty aggregates are skipped except in error charts, where a zero count can still carry
        // errors. For a repeated timestamp the first value wins, and a record's aggregated values
        // go in before its raw ones.
        if (value.getCount() == 0 && opt.type != ChartType.ERR) {
          continue;
        }
        double v = getNumericalValue(value, opt.type);
        if (!datamap.containsKey(value.getStop())) {
          datamap.put(value.getStop(), v);
        }
      }
      for (EmrMetricRawValue value : rec.getValuesList()) {
        if (!value.hasValue()) {
          continue;
        }
        if (!datamap.containsKey(value.getTime())) {
          datamap.put(value.getTime(), (double) value.getValue());
        }
      }
    }
    logger.info("getDataMapSingle {} {}", opt.params, datamap.size());
    return datamap;
  }

  /**
   * AVG, EMAP and any other type fall back to the average.
   */
  public static double getNumericalValue(EmrMetricAggregatedValue value,
      ChartType type) {
    if (type == ChartType.COUNT) {
      return value.getCount();
    }
    if (type == ChartType.TP90) {
      return value.getTp90();
    }
    if (type == ChartType.TP99) {
      return value.getTp99();
    }
    if (type == ChartType.SUM) {
      return value.getSum();
    }
    if (type == ChartType.ERR) {
      return value.getNumError();
    }
    return value.getAverage();
  }

  public static TreeMap<Long, TreeMap<Integer, Double>>
      getDataMapMultiple(MetricsEngine engine, DataOption opt) {
    TreeMap<Long, TreeMap<Integer, Double>> datamap =
        new TreeMap<Long, TreeMap<Integer, Double>>();
    // Inner keys are the stream's position in opt.keys, so the second stream's value at time t
    // sits under 1; here a later value for the same time and stream overwrites an earlier one, and
    // streams without data at t have no entry.
    for (int i = 0; i < opt.keys.size(); ++i) {
      EmrMetricKey key = opt.keys.get(i);
      Vector<EmrMetricRecord> vec = getStreamRecords(engine, key);
      for (EmrMetricRecord rec : vec) {
        for (EmrMetricAggregatedValue value : rec.getValuesExList()) {
          if (value.getCount() == 0 && opt.type != ChartType.ERR) {
            continue;
          }
          double v = getNumericalValue(value, opt.type);
          long t = value.getStop();
          if (!datamap.containsKey(t)) {
            datamap.put(t, new TreeMap<Integer, Double>());
          }
          TreeMap<Integer, Double> vm = datamap.get(t);
          vm.put(i, v);
        }
        for (EmrMetricRawValue value : rec.getValuesList()) {
          if (!value.hasValue()) {
            continue;
          }
          long t = value.getTime();
          if (!datamap.containsKey(t)) {
            datamap.put(t, new TreeMap<Integer, Double>());
          }
          TreeMap<Integer, Double> vm = datamap.get(t);
          vm.put(i, (double) value.getValue());
        }
      }
    }
    logger.info("getDataMapMultiple {} {}", opt.params, datamap.size());
    return datamap;
  }
}
