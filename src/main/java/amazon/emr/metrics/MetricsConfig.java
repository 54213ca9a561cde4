package amazon.emr.metrics;

import java.util.List;

/**
 * Where the saver writes raw files and where the engine keeps its state. With hdfs the raw files
 * of all instances meet in one HDFS folder, which is why their names start with the instance id.
 */
public class MetricsConfig {
  // Seconds between two flushes of the saver; zero or less flushes only at JVM exit.
  public static int saverPeriodSec = 60;
  // Seconds between two publications of heap, thread and GC values; zero or less publishes none.
  public static int systemMetricsPublishPeriodSec = 60;
  public static boolean disableMetricSaver = false;
  public static boolean disableEngineCycle = false;
  // Stream ids whose processor state the engine shows after each cycle.
  public static List<String> traceids = null;

  public final String instanceId;
  public final boolean hdfs;
  public final String rootDir;
  public final String rawDir;
  public final String aggDir;
  public final String enableMetricsFile;
  public final String rawChunkIndexFile;
  public final String aggChunkIndexFile;
  public final String engineStateFile;
  public final String s3UploadStateFile;

  public MetricsConfig(boolean hdfs) {
    // The same root path is used on HDFS or on the local disk.
    this(hdfs, hdfs ? "hdfs:///mnt/var/em" : "/mnt/var/em");
  }

  public MetricsConfig(boolean hdfs, String rootDir) {
    // On a node whose info file cannot be read or has no instanceId, this throws.
    this.instanceId = MetricsUtil.getInstanceId();
    this.hdfs = hdfs;
    this.rootDir = rootDir;
    // Every path lies under rootDir; combinePath adds a '/' only when rootDir does not end with
    // one.
    this.rawDir = MetricsUtil.combinePath(rootDir, "raw");
    this.aggDir = MetricsUtil.combinePath(rootDir, "agg");
    this.enableMetricsFile = MetricsUtil.combinePath(rootDir, "enable");
    this.rawChunkIndexFile = MetricsUtil.combinePath(rootDir, "raw_chunk_index.bin");
    this.aggChunkIndexFile = MetricsUtil.combinePath(rootDir, "agg_chunk_index.bin");
    this.engineStateFile = MetricsUtil.combinePath(rootDir, "engine_state.bin");
    this.s3UploadStateFile = MetricsUtil.combinePath(rootDir, "s3_upload_state.bin");
  }

  @Override
  public String toString() {
    return String.format("instanceId:%s hdfs:%s rootDir:%s", instanceId, hdfs, rootDir);
  }
}
