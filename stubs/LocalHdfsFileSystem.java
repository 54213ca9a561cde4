// Stand-in for HDFS, which no client on this class path can reach: the hdfs scheme over the local
// disk, so that hdfs:/a/b is the local file /a/b. core-site.xml beside it registers it; it is on
// the class path of the stand-in runs and tests only, never in the main jar.
package amazon.emr.metrics.stubs;

import java.net.URI;

import org.apache.hadoop.fs.RawLocalFileSystem;

public class LocalHdfsFileSystem extends RawLocalFileSystem {
  @Override
  public URI getUri() {
    return URI.create("hdfs:///");
  }
}
