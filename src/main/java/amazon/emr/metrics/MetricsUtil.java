package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * File helpers for local and HDFS paths alike, and the facts of the cluster node.
 */
public class MetricsUtil {
  // Left by the node's provisioning; a machine without it is a desktop machine.
  static String instanceInfoFile = "/mnt/var/lib/info/instance.json";
  // Left by the instance controller once it has started.
  static String instanceControllerStartedFile = "/mnt/var/lib/instance-controller/started";
  static String maprHomeDir = "/opt/mapr";

  public static FileType getFileType(String path) {
    // Any other path, with or without a scheme, is treated as local.
    return path.startsWith("hdfs:") ? FileType.HDFS : FileType.LOCAL;
  }

  // HDFS paths go through the default file system; local ones through the raw local one, which
  // writes no checksum files.
  static FileSystem getFileSystem(String path) throws IOException {
    Configuration conf = new Configuration();
    return getFileType(path) == FileType.HDFS ? FileSystem.get(conf) : FileSystem.getLocal(conf).getRaw();
  }

  public static boolean fileExists(String path) throws IOException {
    return getFileSystem(path).exists(new Path(path));
  }

  // 0 for a missing file
  public static long getFileLength(String path) throws IOException {
    FileSystem fs = getFileSystem(path);
    Path p = new Path(path);
    return fs.exists(p) ? fs.getFileStatus(p).getLen() : 0L;
  }

  public static void ensureDir(String path) throws IOException {
    getFileSystem(path).mkdirs(new Path(path));
  }

  public static void deleteFile(String path) throws IOException {
    // Not recursive, so a non-empty directory is not deleted.
    getFileSystem(path).delete(new Path(path), false);
  }

  public static void recursivelyDeleteFolder(String path) throws IOException {
    getFileSystem(path).delete(new Path(path), true);
  }

  public static InputStream openFile(String path) throws IOException {
    return getFileSystem(path).open(new Path(path));
  }

  // The bytes [begin, end) of a file.
  public static InputStream openFileRange(String path, long begin, long end) throws IOException {
    FSDataInputStream in = getFileSystem(path).open(new Path(path));
    // Reads stop at end even if the file has grown since. Example: begin 100 and end 250 give 150
    // bytes from offset 100.
    in.seek(begin);
    return ByteStreams.limit(in, end - begin);
  }

  public static String readFileAsString(String path) throws IOException {
    try (InputStream in = openFile(path)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static void writeStringToFile(String content, String path) throws IOException {
    // An existing file is overwritten.
    try (OutputStream out = getFileSystem(path).create(new Path(path), true)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Once the file has reached maxLength it is renamed to path.bak, replacing an older backup, so
   * the next append starts a new file.
   */
  public static void backupFileAndRecreate(String path, long maxLength) throws IOException {
    if (getFileLength(path) < maxLength) {
      return;
    }
    FileSystem fs = getFileSystem(path);
    Path backup = new Path(path + ".bak");
    // A Hadoop rename does not replace an existing target, so the old backup is deleted first.
    fs.delete(backup, false);
    fs.rename(new Path(path), backup);
  }

  public static String combinePath(String dir, String name) {
    // Example: ("a", "b") and ("a/", "b") both give "a/b".
    return dir.endsWith("/") ? dir + name : dir + "/" + name;
  }

  public static String getPid() {
    return Long.toString(ProcessHandle.current().pid());
  }

  /**
   * The main class (or jar) of this JVM, without its package when shortName; null when unknown.
   */
  public static String getProcessMainClassName(boolean shortName) {
    String command = System.getProperty("sun.java.command");
    if (command == null || command.trim().isEmpty()) {
      return null;
    }
    // Only the first token of the command counts; the arguments after it are dropped.
    String main = command.trim().split("\\s+")[0];
    // A jar gives its file name without ".jar", whatever shortName is.
    if (main.endsWith(".jar")) {
      main = new File(main).getName().replaceAll("\\.jar$", "");
    } else if (shortName) {
      main = main.substring(main.lastIndexOf('.') + 1);
    }
    return main;
  }

  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      // UnknownHostException is an IOException, so a host name that cannot be resolved falls back
      // here.
      return "localhost";
    }
  }

  public static boolean isDesktopMachine() {
    return !new File(instanceInfoFile).exists();
  }

  /**
   * The instanceId of the node's info file; the host name on a desktop machine.
   */
  public static String getInstanceId() {
    if (isDesktopMachine()) {
      return getHostName();
    }
    try {
      String json = readFileAsString(instanceInfoFile);
      // There is no fallback: a node with an unreadable info file, or one without instanceId,
      // fails here.
      return new Gson().fromJson(json, JsonObject.class).get("instanceId").getAsString();
    } catch (Exception e) {
      throw new RuntimeException("no instanceId in " + instanceInfoFile, e);
    }
  }

  public static boolean emrClusterStarted() {
    return new File(instanceControllerStartedFile).exists();
  }

  public static boolean emrClusterMapR() {
    return new File(maprHomeDir).exists();
  }

  public static String getTimeStr(long millis) {
    // Formats in the JVM's default time zone.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
  }

  public static String getStreamId(String instanceId, String process, String key, int interval) {
    // getEmrMetricKeyFromId splits on ':' and needs exactly four parts. A part that holds ':'
    // makes the id impossible to parse back.
    return String.format("%s:%s:%s:%d", instanceId, process, key, interval);
  }

  public static String getStreamId(EmrMetricKey key) {
    return getStreamId(key.getInstanceId(), key.getProcess(), key.getKey(), key.getInterval());
  }

  // instance:process:key:interval
  public static EmrMetricKey getEmrMetricKeyFromId(String id) {
    String[] parts = id.split(":");
    if (parts.length != 4) {
      throw new IllegalArgumentException("not a stream id: " + id);
    }
    return EmrMetricKey.newBuilder().setInstanceId(parts[0]).setProcess(parts[1]).setKey(parts[2])
        .setInterval(Integer.parseInt(parts[3])).build();
  }

  // null when the id is missing or not a stream id
  public static EmrMetricKey tryGetEmrMetricKeyFromId(String id) {
    try {
      return getEmrMetricKeyFromId(id);
    } catch (RuntimeException e) {
      // A non-numeric interval also counts as not a stream id.
      return null;
    }
  }

  // The times of a record: raw values at their time, aggregated values over [start, stop).
  public static long getMinTimeStamp(EmrMetricRecord r) {
    long min = Long.MAX_VALUE;
    for (EmrMetricRawValue v : r.getValuesList()) {
      min = Math.min(min, v.getTime());
    }
    for (EmrMetricAggregatedValue v : r.getValuesExList()) {
      min = Math.min(min, v.getStart());
    }
    // A record with no values gives 0 for both its minimum and its maximum time.
    return min == Long.MAX_VALUE ? 0L : min;
  }

  public static long getMaxTimeStamp(EmrMetricRecord r) {
    long max = 0L;
    for (EmrMetricRawValue v : r.getValuesList()) {
      max = Math.max(max, v.getTime());
    }
    for (EmrMetricAggregatedValue v : r.getValuesExList()) {
      // Stop is the exclusive end, so an aggregated value counts as lasting until its stop.
      max = Math.max(max, v.getStop());
    }
    return max;
  }
}
