/*
 * Follows values from MetricsSaver.addValue into the raw file: key naming, context and error
 * fields, the enable file that switches recording off and on, and the folding of many raw values
 * into per-second aggregates. readRawFile, which MetricsSaverHdfsTest uses as well, reads the
 * single raw file back with MetricRecordReader.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import java.io.File;
import java.util.HashMap;

import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsSaverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static HashMap<String, EmrMetricRecord> readRawFile(MetricsConfig config) throws Exception {
    File[] files = new File(new Path(config.rawDir).toUri().getPath()).listFiles();
    assertEquals(1, files.length);
    // The file must be named instanceId_ followed by at least five digits and _raw.bin.
    assertTrue(files[0].getName().matches(config.instanceId + "_\\d{5,}_raw.bin"));
    HashMap<String, EmrMetricRecord> records = new HashMap<String, EmrMetricRecord>();
    // Reads the whole file as one chunk from 0 to its length. A later record with the same key
    // replaces the earlier one in the map.
    MetricRecordReader reader = new MetricRecordReader(FileChunk.newBuilder().setFilePath(files[0].getPath())
        .setBegin(0).setEnd(files[0].length()).build());
    // read returns null once the chunk is used up.
    for (EmrMetricRecord r = reader.read(); r != null; r = reader.read()) {
      records.put(r.getKey().getKey(), r);
    }
    reader.close();
    return records;
  }

  @Test
  public void savesValuesToRawFileWhileEnabled() throws Exception {
    MetricsConfig.saverPeriodSec = 0;
    MetricsConfig.systemMetricsPublishPeriodSec = 0;
    MetricsConfig config = new MetricsConfig(false, tmp.getRoot().getPath());
    MetricsUtil.writeStringToFile("1", config.enableMetricsFile);
    MetricsSaver.initialize(config);

    MetricsSaver.addValue("Read:Delay", 5);
    MetricsSaver.addValue("Read:Delay", 7, "ctx");
    MetricsSaver.addError("Read:Delay", "timeout");
    MetricsSaver.addValueWithError("Write", 3, new RuntimeException());
    MetricsSaver.singleton().flush(false);

    HashMap<String, EmrMetricRecord> records = readRawFile(config);
    // The colon of Read:Delay is stored as an underscore.
    EmrMetricRecord read = records.get("Read_Delay");
    assertEquals(0, read.getKey().getInterval());
    // Three values under one key: 5, then 7 with its context, then the error.
    assertEquals(3, read.getValuesCount());
    assertEquals(7, read.getValues(1).getValue());
    assertEquals("ctx", read.getValues(1).getContext());
    assertEquals("timeout", read.getValues(2).getError());
    // An exception becomes the text class plus the class name; its message is not recorded.
    assertEquals("class java.lang.RuntimeException", records.get("Write").getValues(0).getError());

    // Without the enable file, a flush keeps the records and switches recording off.
    new File(config.enableMetricsFile).delete();
    MetricsSaver.addValue("Held", 1);
    MetricsSaver.singleton().flush(false);
    MetricsSaver.addValue("Dropped", 1);
    // Only Read_Delay and Write are in the file: Held is kept in memory and Dropped was never
    // recorded.
    assertEquals(2, readRawFile(config).size());
    MetricsUtil.writeStringToFile("1", config.enableMetricsFile);
    // Once the enable file is back, the held record is written; Dropped, added while recording was
    // off, is not.
    MetricsSaver.singleton().flush(false);
    records = readRawFile(config);
    assertTrue(records.containsKey("Held"));
    assertTrue(!records.containsKey("Dropped"));

    // The shutdown flush folds 50 or more raw values into per-second aggregates.
    for (int i = 1; i <= 60; i++) {
      MetricsSaver.addValue("Many", i);
    }
    // shutdown flushes the saver one last time.
    MetricsSaver.shutdown();
    EmrMetricRecord many = readRawFile(config).get("Many");
    // Fewer raw values than were added means that part of them were folded into aggregates.
    assertTrue(many.getValuesCount() < 50);
    long count = many.getValuesCount(), sum = 0;
    for (EmrMetricRawValue v : many.getValuesList()) {
      sum += v.getValue();
    }
    for (EmrMetricAggregatedValue v : many.getValuesExList()) {
      count += v.getCount();
      sum += v.getSum();
    }
    // Counting raw values plus aggregate counts gets back all 60, and 1 + … + 60 = 1830.
    assertEquals(60, count);
    assertEquals(1830, sum);
  }

  @Test
  public void compactsFiftyRawValuesOnceANewSecondStarts() throws Exception {
    MetricsConfig.saverPeriodSec = 0;
    MetricsConfig.systemMetricsPublishPeriodSec = 0;
    // A separate instance rather than the singleton, so compactRawValues can be called with chosen
    // times.
    MetricsSaver saver = new MetricsSaver(new MetricsConfig(false, tmp.getRoot().getPath()));
    EmrMetricRecord.Builder record = saver.getMetricRecord("k");
    long second = 1700000000000L;
    for (int i = 0; i < 50; i++) {
      // 50 values 10 ms apart in the first second, cycling through 0..9.
      record.addValues(EmrMetricRawValue.newBuilder().setTime(second + i * 10).setValue(i % 10));
    }
    // An error-only value two seconds later.
    record.addValues(EmrMetricRawValue.newBuilder().setTime(second + 2000).setError("e"));
    // The newest value's second has not ended at second + 2999, so nothing is compacted and all 51
    // raw values stay.
    saver.compactRawValues(record, second + 2999);
    assertEquals(51, record.getValuesCount());

    saver.compactRawValues(record, second + 3000);
    // At second + 3000 all 51 raw values move into two aggregates, one for the first second and
    // one for the error-only second.
    assertEquals(0, record.getValuesCount());
    assertEquals(2, record.getValuesExCount());
    EmrMetricAggregatedValue first = record.getValuesEx(0);
    assertEquals(second, first.getStart());
    assertEquals(second + 1000, first.getStop());
    assertEquals(50, first.getCount());
    // Five rounds of 0..9 sum to 5 × 45 = 225, an average of 4.5; the percentiles come out as 8
    // and 9.
    assertEquals(225, first.getSum());
    assertEquals(4.5, first.getAverage(), 1e-9);
    assertEquals(8.0, first.getTp90(), 1e-9);
    assertEquals(9.0, first.getTp99(), 1e-9);
    EmrMetricAggregatedValue errorOnly = record.getValuesEx(1);
    assertEquals(0, errorOnly.getCount());
    // The error value adds no count but one error.
    assertEquals(1, errorOnly.getNumError());

    // Below 50 raw values a record is written as it is.
    EmrMetricRecord few = EmrMetricRecord.newBuilder().addValues(EmrMetricRawValue.newBuilder().setTime(1L)).build();
    // With fewer than 50 raw values, aggregateRawValues returns a record equal to its input.
    assertEquals(few, IntervalAggregator.aggregateRawValues(few, 50));
  }
}
