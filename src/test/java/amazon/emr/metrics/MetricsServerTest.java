/*
 * Starts MetricsServer's HTTP server over an engine fed with two raw files and checks the lines it
 * returns for three requests. The requests are the default one, one id with a chosen statistic and
 * extra ids as added columns, and a global stream. Each line is a bucket's stop time followed by
 * comma-separated values. The test also calls the main entry point's url_connection utility
 * against a running and then a stopped server.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.metrics.IntervalAggregator.TimeInterval;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsServerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static List<String> get(String url) throws IOException {
    try (InputStream in = new URL(url).openStream()) {
      // String.split drops trailing empty strings, so a final newline adds no empty line.
      return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    }
  }

  @Test
  public void servesChartDataOfTheEngine() throws Exception {
    MetricsConfig.disableEngineCycle = true;
    MetricsConfig config = new MetricsConfig(false, tmp.getRoot().getPath());
    long start = TimeInterval.getIntervalStart(System.currentTimeMillis(), 300) - 3600 * 1000L;
    // This machine's own id, so the default request (no id) finds the stream.
    String host = MetricsUtil.getInstanceId();
    MetricsUtil.ensureDir(config.rawDir);
    new RecordWriter<EmrMetricRecord>(config.rawDir + "/" + host + "_00011_raw.bin")
        .appendAndFlush(MetricsEngineTest.rawRecord(host, "Daemon", "HeapMemoryUsage", start, 600));
    new RecordWriter<EmrMetricRecord>(config.rawDir + "/i-2_00022_raw.bin")
        .appendAndFlush(MetricsEngineTest.rawRecord("i-2", "Daemon", "HeapMemoryUsage", start + 60000, 540));
    MetricsEngine engine = new MetricsEngine(config);
    engine.doCycleWork(1);
    // Port 0 lets Jetty pick a free port, which is read back from getURI.
    Server server = MetricsServer.startHttpServer(engine, 0);
    String base = "http://127.0.0.1:" + server.getURI().getPort() + "/";
    try {
      // No id: this machine's HeapMemoryUsage over all its processes at 10 s, the average.
      List<String> lines = get(base);
      // The cursor is 599 − 120 = 479 s after start, giving 47 whole 10 s buckets. The first ends
      // at start + 10 s with the average of 0..9, which is 4.5.
      assertEquals(47, lines.size());
      assertEquals((start + 10000) + ",4.5", lines.get(0));

      // Only two value columns come back, so the repeated i-2 and the unparseable x:y add no
      // column.
      lines = get(base + "?id=" + host + ":Daemon:HeapMemoryUsage:60&t=sum&id1=i-2&id2=i-2&id3=x:y");
      // 479 s hold 7 whole minutes.
      assertEquals(7, lines.size());
      // In the first minute this host sums 0..59 = 1770, while i-2 has no data yet, so its column
      // is empty.
      assertEquals((start + 60000) + ",1770.0,", lines.get(0));
      // The second minute sums 60..119 = 5370 for this host and 1770 for i-2's first minute.
      assertEquals((start + 120000) + ",5370.0,1770.0", lines.get(1));

      lines = get(base + "?id=global:All:HeapMemoryUsage:300&t=ct");
      // One 300 s bucket fits before the cursor; it holds 300 values of this host plus 240 of i-2,
      // which start at 60 s.
      assertEquals(Arrays.asList((start + 300000) + ",540.0"), lines);
    } finally {
      server.stop();
      engine.shutdown();
    }
  }

  @Test
  public void dispatchesTestUtilities() throws Exception {
    // A bare Jetty server with no handlers; url_connection only has to connect.
    Server server = new Server(0);
    server.start();
    int port = server.getURI().getPort();
    MetricsServer.main(new String[] {"--test", "url_connection", "http://127.0.0.1:" + port + "/"});
    server.stop();
    try {
      // Once the server has stopped, the connection attempt fails with an IOException.
      MetricsServer.main(new String[] {"-test", "url_connection", "http://127.0.0.1:" + port + "/"});
      fail("connected to a stopped server");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
    }
  }
}
