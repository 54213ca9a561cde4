package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import amazon.emr.MetricProtos.EmrMetricRecord;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsSaverHdfsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void flushesToHdfsOnceTheInstanceControllerStarted() throws Exception {
    // These settings are static and shared by every saver in the JVM, so each test sets them
    // before initialize.
    MetricsConfig.saverPeriodSec = 0;
    MetricsConfig.systemMetricsPublishPeriodSec = 0;
    String root = tmp.getRoot().getPath();
    MetricsUtil.instanceControllerStartedFile = root + "/started";
    MetricsConfig config = new MetricsConfig(true, "hdfs://" + root);
    // Without the enable file a flush switches recording off (see MetricsSaverTest).
    MetricsUtil.writeStringToFile("1", config.enableMetricsFile);
    MetricsSaver.initialize(config);

    MetricsSaver.addValue("Delay", 1);
    MetricsSaver.singleton().flush(false);
    // The started file does not exist yet, so this flush creates no raw directory.
    assertFalse(new File(root, "raw").exists());

    new File(MetricsUtil.instanceControllerStartedFile).createNewFile();
    MetricsSaver.addValue("Delay", 2);
    MetricsSaver.singleton().flush(false);
    EmrMetricRecord record = MetricsSaverTest.readRawFile(config).get("Delay");
    // The value added before the marker existed is written too, by the first flush after it.
    assertEquals(2, record.getValuesCount());
    assertEquals(2, record.getValues(1).getValue());
  }
}
