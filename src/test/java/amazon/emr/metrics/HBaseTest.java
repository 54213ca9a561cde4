/*
 * Runs AdhocTest.readWriteHbase with scripted console input and checks that rows land in the HBase
 * table mytesttable only after a yes answer. countRows reads the table back with a full scan, and
 * every value in family1:qualifier1 must start with HelloWorld.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * read_write_hbase against the HBase stand-in that bin/test starts on 127.0.0.2.
 */
public class HBaseTest {
  /**
   * Opens a fresh HTable from the default HBase configuration on each call. The scanner is closed
   * by try-with-resources and the table is closed afterwards.
   */
  static int countRows() throws Exception {
    HTable table = new HTable(HBaseConfiguration.create(), "mytesttable");
    int rows = 0;
    try (ResultScanner scanner = table.getScanner(new Scan())) {
      for (Result r : scanner) {
        assertTrue(Bytes.toString(r.getValue(Bytes.toBytes("family1"), Bytes.toBytes("qualifier1"))).startsWith("HelloWorld"));
        rows++;
      }
    }
    table.close();
    return rows;
  }

  /**
   * Replaces System.in with the answer text for one call and restores the real console in finally,
   * even when the call throws.
   */
  static void runAnswering(String answer) throws Exception {
    InputStream console = System.in;
    System.setIn(new ByteArrayInputStream(answer.getBytes()));
    try {
      AdhocTest.readWriteHbase();
    } finally {
      System.setIn(console);
    }
  }

  @Test
  public void insertsTenThousandRowsOnlyWhenAnsweredYes() throws Exception {
    // Stops MetricsSaver from recording the test's own timings.
    MetricsConfig.disableMetricSaver = true;
    // An unrecognised answer comes before Y, so rows appear only if the prompt reads on until it
    // gets Y.
    runAnswering("maybe\nY\n");
    int rows = countRows();
    // Random row keys: a few of the 10000 may repeat.
    assertTrue(String.valueOf(rows), rows > 9900 && rows <= 10000);
    // Answering N must leave the row count exactly as it was.
    runAnswering("N\n");
    assertEquals(rows, countRows());
  }
}
