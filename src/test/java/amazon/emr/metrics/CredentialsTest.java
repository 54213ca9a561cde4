/*
 * Checks that Credentials.newInstance reads keys from a JSON file or from a Hadoop XML
 * configuration. It also checks that missing, unsupported, incomplete or malformed files are
 * refused with a RuntimeException whose message names the cause. Each test first writes its input
 * file into a per-test temporary folder with write, then loads it by path.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The file lives in the test's own temporary folder, so every test starts from fresh files that
   * are removed after it.
   */
  String write(String name, String content) throws Exception {
    String path = new File(tmp.getRoot(), name).getPath();
    MetricsUtil.writeStringToFile(content, path);
    return path;
  }

  /**
   * Builds one Hadoop configuration property element; the tests concatenate several inside a
   * configuration root.
   */
  static String property(String name, String value) {
    return "<property><name>" + name + "</name><value>" + value + "</value></property>";
  }

  /**
   * fail(path) runs only when newInstance does not throw. fail raises an AssertionError, which is
   * an Error and not a RuntimeException, so the catch below does not swallow it.
   */
  static void assertFails(String path, String message) throws Exception {
    try {
      Credentials.newInstance(path);
      fail(path);
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void readsJsonAndHadoopXml() throws Exception {
    // The JSON fields access-id, private-key and log-uri become the access key id, the secret key
    // and logUri.
    Credentials json = Credentials.newInstance(write("c.json",
        "{\"access-id\": \"AK\", \"private-key\": \"SK\", \"log-uri\": \"s3://bucket/logs/\"}"));
    assertEquals("AK", json.getAWSAccessKeyId());
    assertEquals("SK", json.getAWSSecretKey());
    assertEquals("s3://bucket/logs/", json.logUri);
    // A JSON file leaves keyPair null.
    assertNull(json.keyPair);

    // The access key id appears twice, and the later value XA must win. Unrelated properties such
    // as fs.defaultFS are skipped.
    Credentials xml = Credentials.newInstance(write("core-site.xml", "<configuration>"
        + property("fs.s3.awsAccessKeyId", "old") + property("fs.defaultFS", "hdfs:///")
        + property("fs.s3.awsSecretAccessKey", "XS") + property("fs.s3.awsAccessKeyId", "XA") + "</configuration>"));
    assertEquals("XA", xml.getAWSAccessKeyId());
    assertEquals("XS", xml.getAWSSecretKey());
  }

  @Test
  public void rejectsMissingUnsupportedAndIncompleteFiles() throws Exception {
    assertFails(new File(tmp.getRoot(), "none.json").getPath(), "credential file does NOT exist");
    assertFails(write("c.txt", "x"), "not supported credential file");
    // An access key id without a secret key counts as no keys at all.
    assertFails(write("c.xml", "<configuration>" + property("fs.s3.awsAccessKeyId", "A") + "</configuration>"),
        "No security keys found");
    // The configuration root is never closed, so the XML cannot be parsed.
    assertFails(write("bad.xml", "<configuration>"), "Failed to parse xml file");
  }
}
