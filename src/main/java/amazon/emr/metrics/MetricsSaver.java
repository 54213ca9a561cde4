/*
 * Buffers metric samples from any thread in a per-key map of protobuf record builders held by one
 * lazily created instance. A single daemon scheduler thread periodically swaps that map for an
 * empty one and appends the built records, length-delimited, to a per-process raw file on local
 * disk or HDFS. Flushes are also gated by a check for MapR, instance controller startup and an
 * enable file. The static add methods normalize the key and error, make sure the instance exists,
 * then append a timestamped raw value under the instance lock. Raw values are compacted into
 * aggregates once 50 pile up. A shutdown hook does a last flush, and a nested producer samples JVM
 * thread, heap and GC figures on the same scheduler.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics saver uses a map to keep metrics. Periodically it runs to spill
 * them as local or HDFS files. There is a static singleton instance that is visible
 * globally e.g. from multiple threads. There is also an automatic flush
 * when JVM gets destroyed so the data will be saved when daemon gets destroyed.
 * Singleton instance is accessed via {@link #singleton()}
 */
public class MetricsSaver implements Runnable {
  final static Logger logger = LoggerFactory.getLogger(MetricsSaver.class);
  // Immutable properties
  private MetricsConfig config;
  private String metricFile; // current output file
  /**
   * Read and replaced under the instance monitor: addInternal locks the instance and flush locks
   * this, which is the same object. Each add therefore lands in either the map being flushed or
   * its replacement.
   */
  private HashMap<String, MetricProtos.EmrMetricRecord.Builder> records;
  /**
   * Only one of the two streams is used, chosen by config.hdfs. A stream is null whenever it is
   * closed.
   */
  private FileOutputStream fileOutput;
  private FSDataOutputStream hdfsOutput;

  /**
   * Volatile so that the double-checked test in ensureSingleton never sees a half-built instance.
   */
  private static volatile MetricsSaver instance = null;
  /**
   * A single thread runs both the flush task and the system producer, so the two never run at the
   * same time.
   */
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
          new DaemonThreadFactory());
  private SystemMetricProducer systemProducer;
  /**
   * Set in the constructor and cleared once both directories have been created during a flush
   * attempt.
   */
  private boolean needEnsureDir;
  private String processName;

  // True when metrics are enabled in the cluster via the enable metrics file
  private static boolean metricsEnabledInCluster = true;
  /**
   * Set only after the shutdown flush returns, so a second performShutdown call just logs.
   */
  private Boolean shutdownComplete;

  // Flush to HDFS is not possible until EMR instance controller has started.
  // Then flush remains enabled.
  private boolean emrClusterStarted = false;

  // Metrics are not flushed to HDFS on MapR clusters
  private boolean emrClusterMapR = false;
  // Time waited for the instance controller to start
  private StopWatch waitClusterStartWatch = new StopWatch();
  // Time waited for the enable metrics file check to succeed
  private StopWatch waitEnableFileWatch = new StopWatch();

  /**
   * Counts compactions across all keys, to throttle the trace log.
   */
  static int compactTraceCount = 0;

  /**
   * The config is used only if no instance exists yet; once the singleton is built, a later config
   * is ignored.
   */
  public static void initialize(MetricsConfig config) throws Exception {
    ensureSingleton(config);
  }

  public static void initialize() throws Exception {
    ensureSingleton(null);
  }

  public static MetricsSaver singleton() throws Exception {
    ensureSingleton(null);
    return instance;
  }

  public static void addValue(String key, long value) {
    addInternal(key, value, null, null);
  }

  public static void addValue(String key, long value, String context) {
    addInternal(key, value, null, context);
  }

  public static void addError(String key, String error) {
    addInternal(key, null, error, null);
  }

  public static void addError(String key, String error, String context) {
    addInternal(key, null, error, context);
  }

  public static void addValueWithError(String key, long value, String error) {
    addInternal(key, value, error, null);
  }

  public static void addValueWithError(String key, long value, Exception error) {
    // Records the exception's class string, for example "class java.io.IOException", rather than
    // its message.
    addInternal(key, value, error.getClass().toString(), null);
  }

  public static void addValueWithError(String key, long value, String error, String context) {
    addInternal(key, value, error, context);
  }

  protected MetricsSaver(MetricsConfig metricsConfig) throws Exception {
    config = metricsConfig;
    fileOutput = null;
    hdfsOutput = null;
    // %5s left-pads the pid with spaces and replace turns them into zeros, so instance i-1 with
    // pid 4321 gives "i-1_04321_raw.bin"; any space in the instance id also becomes '0'.
    final String fileName = String.format("%s_%5s_raw.bin", config.instanceId, MetricsUtil.getPid())
            .replace(' ', '0');

    metricFile = new File(config.rawDir, fileName).getPath();
    records = new HashMap<String, MetricProtos.EmrMetricRecord.Builder>();
    systemProducer = new SystemMetricProducer();
    // A non-positive period disables periodic flushing, leaving only the shutdown flush. The first
    // run comes one full period after construction.
    if (MetricsConfig.saverPeriodSec > 0)
      scheduler
              .scheduleAtFixedRate(this, MetricsConfig.saverPeriodSec, MetricsConfig.saverPeriodSec, TimeUnit.SECONDS);
    if (MetricsConfig.systemMetricsPublishPeriodSec > 0)
      scheduler.scheduleAtFixedRate(systemProducer, 45, MetricsConfig.systemMetricsPublishPeriodSec, TimeUnit.SECONDS);
    needEnsureDir = true;
    // Resets the shared static flag, so a new instance starts enabled unless the MapR check below
    // turns it off.
    metricsEnabledInCluster = true;
    shutdownComplete = false;
    processName = MetricsUtil.getProcessMainClassName(true);
    if (processName == null) processName = MetricsUtil.getPid();

    logger.info("MetricsSaver {} {}", processName, metricsConfig.toString());
    if (metricsConfig.hdfs) {
      emrClusterMapR = MetricsUtil.emrClusterMapR();
      // On MapR with HDFS output the flag goes false, so addInternal drops every value, and
      // checkShouldFlush returns before it could turn the flag back on.
      if (emrClusterMapR) {
      	metricsEnabledInCluster = false;
      	logger.info("Disable MetricsSaver due to MapR cluster");
      }
    }
  }

  /**
   * Exceptions are logged here, because a periodic task that throws is cancelled by the
   * ScheduledExecutorService and would not run again.
   */
  @Override
  public void run() {
    try {
      flush(true);
    } catch (Exception ex) {
      logger.info(ex.getMessage());
    }
  }

  private static void addInternal(String key, Long value, String error,
          String context) {
    // This check comes before ensureSingleton, so a disabled JVM never creates the instance, the
    // scheduler thread or the shutdown hook.
    if (MetricsConfig.disableMetricSaver || !metricsEnabledInCluster) {
      // Saver disabled in this JVM
      return;
    }
    try {
      // For example, key "a:b" is stored as "a_b".
      key = key.replace(':', '_');
      error = truncateError(error, 64);
      ensureSingleton(null);
      synchronized (instance) {
        MetricProtos.EmrMetricRecord.Builder record = instance.getMetricRecord(key);
        instance.addRecordValue(record, value, error, context);
      }
    } catch (Exception ex) {
      // Any failure, such as a null key, is logged and the sample dropped; callers never see an
      // exception.
      logger.info("add metric {}", ex);
    }
  }

  /**
   * With maxLen 64 and a 100-character message whose last space in the first 64 characters is at
   * index 40, the result is the first 40 characters plus " ...". If that space is at index 20,
   * below 32, the plain 64-character prefix is kept.
   */
  private static String truncateError(String msg, int maxLen) {
    if (msg == null || msg.length() <= maxLen)
      return msg;

    String part = msg.substring(0, maxLen);
    // Cuts at the last space only when it lies in the second half, so a cut at a word boundary
    // keeps at least maxLen/2 characters; otherwise the raw prefix is kept.
    int sp = part.lastIndexOf(' ');
    if (sp >= (maxLen >> 1))
      return part.substring(0, sp) + " ...";
    else
      return part;
  }

  /**
   * The caller must hold the instance lock, because records is a plain HashMap. A new key gets a
   * builder keyed by instance id, process name, key and interval 0.
   */
  protected MetricProtos.EmrMetricRecord.Builder getMetricRecord(String key) {
    MetricProtos.EmrMetricRecord.Builder rec = records.get(key);
    if (rec != null)
      return rec;
    rec = MetricProtos.EmrMetricRecord.newBuilder();
    MetricProtos.EmrMetricKey.Builder recKey = MetricProtos.EmrMetricKey.newBuilder();
    recKey.setInstanceId(config.instanceId);
    recKey.setProcess(processName);
    recKey.setKey(key);
    recKey.setInterval(0);
    rec.setKey(recKey);
    records.put(key, rec);
    return rec;
  }

  protected void addRecordValue(MetricProtos.EmrMetricRecord.Builder record, Long value,
          String error, String context) throws Exception {
    MetricProtos.EmrMetricRawValue.Builder raw = MetricProtos.EmrMetricRawValue.newBuilder();
    raw.setTime(System.currentTimeMillis());
    if (value != null)
      raw.setValue(value);
    if (error != null)
      raw.setError(error);
    if (context != null)
      raw.setContext(context);
    // Compaction runs before the append, so the new value always stays raw in the list.
    compactRawValues(record, raw.getTime());
    record.addValues(raw);
  }

  // Aggregate raw values once there are enough of them and a new second starts.
  // Due to thread contention the new value may come at a different
  // second so second is not always fixed time stamp.
  protected void compactRawValues(MetricProtos.EmrMetricRecord.Builder record, long newtime) {
    int n = record.getValuesCount();
    // For example, with 60 raw values and the last at 12 400 ms, a new value at 12 900 ms is still
    // in second 12 and waits, while one at 13 050 ms triggers compaction.
    if (n < 50 || (newtime / 1000) == record.getValues(n - 1).getTime() / 1000) // Need more or same second
      return;

    List<MetricProtos.EmrMetricAggregatedValue> ag = IntervalAggregator.aggregateRawValues(record
            .getValuesList());
    record.clearValues();
    // Aggregates are added to those already in valuesEx, so they build up across compactions until
    // the record is flushed.
    record.addAllValuesEx(ag);
    // Logs the 1st, 101st, 201st and later compactions only.
    if (++compactTraceCount % 100 == 1) {
      String trace = String.format("aggregated %s %d raw values into %d aggregated values, total %d", record
              .getKey().getKey(), n, ag.size(), record.getValuesExCount());
      logger.info(trace);
    }
  }

  protected void flush(boolean suppressExceptions) throws Exception {
    if (!checkShouldFlush())
      return;
    HashMap<String, MetricProtos.EmrMetricRecord.Builder> savedRecords;
    // Only the swap is locked; building and writing happen outside it, so adders are not blocked
    // by I/O.
    synchronized (this) {
      savedRecords = records;
      records = new HashMap<String, MetricProtos.EmrMetricRecord.Builder>();
    }

    if (savedRecords.isEmpty())
      return;
    Vector<MetricProtos.EmrMetricRecord> list = new Vector<MetricProtos.EmrMetricRecord>();
    for (MetricProtos.EmrMetricRecord.Builder b : savedRecords.values())
      list.add(b.build());

    // Retry a few times with growing delays
    int[] sleepBeforeAttempt = {0, 1000, 2000, 4000, 8000, 16000};
    int i, records, values;
    // Up to six attempts, sleeping 31 seconds in all before the last one.
    for (i = 0; i < sleepBeforeAttempt.length; i++) {
      try {
        if (needEnsureDir) {
          MetricsUtil.ensureDir(config.rootDir);
          MetricsUtil.ensureDir(config.rawDir);
          needEnsureDir = false;
        }
        if (sleepBeforeAttempt[i] != 0) {
          Thread.sleep(sleepBeforeAttempt[i]);
        }
        // A false argument reuses an open stream. The finally block closes it after every attempt,
        // so each attempt opens again in append mode.
        openOutputStream(false);
        records = list.size();
        values = 0;
        // A record is removed only after it is written, so a retry starts from the first unwritten
        // record.
        while (list.size() > 0) {
          MetricProtos.EmrMetricRecord packed = list.firstElement();
          // Populate additional aggregated values if needed
          packed = IntervalAggregator.aggregateRawValues(packed, 50);
          // Length-delimited framing lets many records be appended to one file and read back in
          // order.
          packed.writeDelimitedTo(config.hdfs ? hdfsOutput : fileOutput);
          values += (packed.getValuesCount() + packed.getValuesExCount());
          // if error occurs list will remain not emptied
          list.remove(0);
        }
        logger.info(String.format("Saved %d:%d records to %s", records, values, metricFile));
      } catch (IllegalStateException e) {
        // An IllegalStateException ends the attempts at once, with no retry.
        break;
      } catch (Exception ex) {
        logger.error("Failed SaveRecords {} {}", metricFile, ex.getMessage());
        // With suppressExceptions false, as at shutdown, one failure ends the attempts.
        if (suppressExceptions)
          continue; // Try few time but ignore error
        else
          break;
      } finally {
        closeOutputStream();
      }
      // Go here only if the loop was not broken in exception
      break;
    }
    // Leftover records are not put back into the map, so they are lost.
    if (list.size() != 0) {
      logger.info("Discard {} records", list.size());
    }
  }

  private boolean checkShouldFlush() {
    if (MetricsConfig.disableMetricSaver) {
      // Saver disabled in this JVM
      return false;
    }
    if (config.hdfs && emrClusterMapR) {
      // No flush on MapR
      return false;
    }
    // Only HDFS output waits for the instance controller; once it has been seen, this check is
    // skipped on later flushes.
    if (!emrClusterStarted && config.hdfs) {
      if (MetricsUtil.emrClusterStarted())
        emrClusterStarted = true;
      else {
        if (records.size() > 0) {
          logger.info("Wait for instance controller started to flush {} records", records.size());
          // The watch starts when the instance is built. After an hour, every check that finds
          // buffered records clears them, until the controller is seen.
          if (waitClusterStartWatch.elapsedSeconds() > 3600) {
            logger.info("Give up {} records waiting for instance controller", records.size());
            synchronized (this) {
              records.clear();
            }
          }
        }
        return false;
      }
      waitClusterStartWatch.stop();
    }
    boolean newMetricsEnabled = metricsEnabledInCluster;
    try {
      newMetricsEnabled = MetricsUtil.fileExists(config.enableMetricsFile);
      // A successful check restarts the watch, so the one-hour give-up counts from the last
      // success.
      waitEnableFileWatch.reset();
    } catch (Exception ex) {
      // On failure the previous flag value is kept.
      logger.info("fileExists failed {}", config.enableMetricsFile);
      if (records.size() > 0 && waitEnableFileWatch.elapsedSeconds() > 3600) {
        logger.info("Give up {} records waiting for HDFS", records.size());
        synchronized (this) {
          records.clear();
        }
      }
    }
    if (newMetricsEnabled != metricsEnabledInCluster) {
      metricsEnabledInCluster = newMetricsEnabled;
      logger.info("EMR metrics is {}abled", metricsEnabledInCluster ? "en" : "dis");
    }
    // The flag is updated even when the map is empty, so the enable file can switch saving back on
    // before new values arrive.
    if (records.isEmpty())
      return false;
    return metricsEnabledInCluster;
  }


  /**
   * Double-checked creation: the config is used only by the call that builds the instance, and a
   * null config becomes new MetricsConfig(true). The shutdown hook is registered once, with the
   * instance.
   */
  private static void ensureSingleton(MetricsConfig config) throws Exception {
    if (instance == null) {
      synchronized (MetricsSaver.class) {
        if (instance == null) {
          if (config == null)
            config = new MetricsConfig(true);
          instance = new MetricsSaver(config);
          Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
              MetricsSaver.shutdown();
            }
          });
        }
      }
    }
  }

  protected void performShutdown() {
    logger.info("Inside MetricsSaver Shutdown Hook");
    try {
      synchronized (shutdownComplete) {
        if (!shutdownComplete) {
	    // A single pass with no retry. If flush throws, shutdownComplete stays false and a later
	    // call tries again.
	    instance.flush(false);
	    shutdownComplete = true;
        } else {
	    logger.info("Shutdown already completed");
        }
      }
    } catch (IllegalStateException e) {
	logger.info("Error while flushing {}", e.getMessage());
    } catch (Exception e) {
      logger.info("Error while flushing", e);
    }
  }

  public static void shutdown() {
    // Does nothing if no instance was ever built, so shutdown never creates one.
    if (instance != null)
      instance.performShutdown();
  }

  /**
   * HDFS output appends to an existing file or creates a new one; local output opens the file in
   * append mode.
   */
  private void openOutputStream(boolean forceReopen) throws Exception {
    if (forceReopen)
      closeOutputStream();
    if (config.hdfs) {
      if (hdfsOutput != null)
        return;
      FileSystem fs = FileSystem.get(new Configuration());
      Path hdfsPath = new Path(metricFile);
      if (fs.exists(hdfsPath))
        hdfsOutput = fs.append(hdfsPath);
      else
        hdfsOutput = fs.create(hdfsPath);
    } else {
      if (fileOutput != null)
        return;
      fileOutput = new FileOutputStream(metricFile, true);
    }
  }

  private void closeOutputStream() throws Exception {
    if (config.hdfs) {
      if (hdfsOutput != null)
        hdfsOutput.close();
      // Clearing the field makes the next openOutputStream build a new stream.
      hdfsOutput = null;
    } else {
      if (fileOutput != null)
        fileOutput.close();
      fileOutput = null;
    }
  }

  /**
   * Runs on the saver's scheduler and reports through the static add methods, so its values are
   * buffered and flushed like any others.
   */
  static class SystemMetricProducer implements Runnable {
    private MemoryMXBean memoryBean;
    private List<GarbageCollectorMXBean> gcBeans;
    private ThreadMXBean threadBean;

    public SystemMetricProducer() {
      memoryBean = ManagementFactory.getMemoryMXBean();
      gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
      threadBean = ManagementFactory.getThreadMXBean();
    }

    public void run() {
      MetricsSaver.addValue("DaemonThreadCount", threadBean.getDaemonThreadCount());
      MetricsSaver.addValue("ThreadCount", threadBean.getThreadCount());
      MemoryUsage heap = memoryBean.getHeapMemoryUsage();
      MetricsSaver.addValue("HeapMemoryUsage", heap.getUsed());
      MetricsSaver.addValue("HeapMemoryMax", heap.getMax());
      MetricsSaver.addValue("HeapMemoryCommitted", heap.getCommitted());
      // Sums over all collectors and skips -1, which a collector reports when the figure is
      // undefined: collectors reporting 120 ms and -1 ms give GCTime 120.
      long gctime = 0, gccount = 0;
      for (GarbageCollectorMXBean b : gcBeans) {
        long ct = b.getCollectionTime();
        long cc = b.getCollectionCount();
        if (ct >= 0)
          gctime += ct;
        if (cc >= 0)
          gccount += cc;
      }
      MetricsSaver.addValue("GCTime", gctime);
      MetricsSaver.addValue("GCCount", gccount);
    }
  }


  /**
   * Daemon threads let the JVM exit without stopping the scheduler; the shutdown hook does the
   * last flush.
   */
  static class DaemonThreadFactory implements ThreadFactory {

    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setDaemon(true);
      return thread;
    }
  }


  public static class StopWatch {
    long start, stop;
    boolean stopped;

    public StopWatch() {
      reset();
    }

    public void reset() {
      start = System.currentTimeMillis();
      stopped = false;
      stop = 0;
    }

    public void stop() {
      stopped = true;
      stop = System.currentTimeMillis();
    }

    public long elapsedTime() {
      // After stop, the elapsed time is frozen: a start at 1000 ms and a stop at 4500 ms give 3500
      // until reset.
      return stopped ? (stop - start) : (System.currentTimeMillis() - start);
    }

    public long elapsedSeconds() {
      return elapsedTime() / 1000;
    }
  }


}
