/*
 * Command-line test harness that runs one ad hoc exercise of the cluster's services, picked by
 * name from the arguments. The exercises cover HBase, the metrics saver, S3 reads and writes, and
 * log file generation. There is also a routine that retries an HTTP connection. run checks the
 * arguments and calls one routine, and any bad input ends in usageAndExit, which stops the JVM.
 * The routines share only the static logger and the static random generator, which names test rows
 * and files. Exercises that use S3 build their own client, and Hadoop file system access goes
 * through FileSystem.get with a default Configuration.
 */
package amazon.emr.metrics;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so it is used without creating an instance.
 */
class AdhocTest {
  static final Logger logger = LoggerFactory.getLogger(AdhocTest.class);
  /**
   * Unseeded and shared by every routine that makes random row keys or file name suffixes, so
   * names differ from run to run.
   */
  static Random random = new Random();
  static final String SAMPLE_URL = "http://10.196.13.149:9103/mapOutput?job=job_201307022029_0001&map=attempt_201307022029_0001_m_000001_0&reduce=1";

  /**
   * Ends the process with status 0 after printing, so no caller continues past this call, even
   * when it was reached through bad input.
   */
  static void usageAndExit() {
    System.out.println("Amazon EMR Metric Server Test Utility Usage Examples:");
    System.out.println("  1. metrics-server --test read_write_hbase");
    System.out.println("     Write records to a test hbase table and read them");
    System.out.println("  2. metrics-server --test metrics_saver_stress");
    System.out.println("     Save 10M metics records");
    System.out.println("  3. metrics-server --test read_s3 s3://benchmark-data.example/data/streaming_client_log/dateint=20130601/hour=0/batchid=merged_1/");
    System.out.println("     Read (download) all S3 objects under the path and measure performance");
    System.out.println("  4. metrics-server --test write_s3 s3://test-bucket.example/testmpuld/ 100 10 1024");
    System.out.println("     Write objects with specificed number of blocks (8GB per block)");
    System.out.println("  5. metrics-server --test create_log_files");
    System.out.println("     Generate log file under /mnt/var/log/hadoop/steps/");
    System.out.println("  6. metrics-server --test url_connection http://10.196.13.149:9103/mapOutput?job=job_201307022029_0001&map=attempt_201307022029_0001_m_000001_0&reduce=1");
    System.out.println("     Test URL connection");

    System.out.println("");

    System.exit(0);
  }

  /**
   * Needs at least two arguments, the first being "-test" or "--test". The second names the
   * exercise, and some exercises read further arguments from index 2 on.
   */
  public static void run(String[] args) throws Exception {
    if ((args.length < 2) || !(args[0].equals("-test") || args[0].equals("--test"))) {
      usageAndExit();
    }

    logger.info("AdhocTest invoked with {} args", args.length);
    for (String arg : args) {
      logger.info("Arg {}", arg);
    }


    String test = args[1];
    if (test.equals("read_write_hbase")) {
      readWriteHbase();
    } else if (test.equals("metrics_saver_stress")) {
      metricsSaverStress();
    } else if (test.equals("write_s3")) {
      String path = args[2];
      for (int i = 3; i < args.length; i++) {
        int times = Integer.parseInt(args[i]);
        if (times >= 0) {
          String s3path = String.format("%stest_%dMB", path, times * 8);
          createS3Object(s3path, times);
        }
      }
    } else if (test.equals("read_s3")) {
      String s3path = args[2];

      // Repeats the read pass every 180 seconds with no exit. A failing pass is logged and the
      // loop goes on, so only stopping the process ends this exercise.
      while (true) {
        try {
          readS3(s3path);
          logger.info("Sleep 180 seconds");
          Thread.sleep(180 * 1000);
        } catch (Exception e) {
          logger.info("Exception: ", e);
        }
      }
    } else if (test.equals("create_log_files")) {
      testCreateLogFiles();
    } else if (test.equals("url_connection")) {
      // The built-in sample URL is used when no third argument is given.
      String url = SAMPLE_URL;
      if (args.length > 2) {
        url = args[2];
      }
      urlConnection(url);
    } else {
      usageAndExit();
    }
    logger.info("AdhocTest completed");
  }

  /**
   * Creates the test table with two column families if it is absent, optionally inserts 10000
   * random rows, and then scans the whole table.
   */
  public static void readWriteHbase() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    HBaseAdmin hba = new HBaseAdmin(conf);
    String tablename = "mytesttable";
    if (!hba.tableExists(tablename)) {
      HTableDescriptor tableDesc = new HTableDescriptor(tablename);
      HColumnDescriptor fam1 = new HColumnDescriptor("family1".getBytes());
      HColumnDescriptor fam2 = new HColumnDescriptor("family2".getBytes());
      tableDesc.addFamily(fam1);
      tableDesc.addFamily(fam2);
      hba.createTable(tableDesc);
      logger.info("Created table {}", tablename);
    } else {
      logger.info("Found table {}", tablename);
    }

    HTable table = new HTable(conf, tablename);

    if (MetricsServer.consoleReadYesNo("Insert records (Y/N)")) {
      int numRec = 10000;
      for (int i = 0; i < numRec; i++) {
        // Keys and values end in a number from 1000000 to 9999999. A repeated key writes over the
        // same cell, so fewer than 10000 distinct rows may result. Only family1:qualifier1 is
        // written.
        String rowkey = "rowkey" + (1000000+random.nextInt(9000000));
        String value = "HelloWorld" + (1000000+random.nextInt(9000000));
        Put put1 = new Put(Bytes.toBytes(rowkey));
        put1.add(Bytes.toBytes("family1"), Bytes.toBytes("qualifier1"), Bytes.toBytes(value));
        table.put(put1);
        if (i % 1000 == 0) {
          logger.info("{} insert recored {}", i, rowkey);
        }
      }
    }

    // Counts cells (KeyValues), not rows, and logs every 1000th cell it sees.
    int count = 0;
    Scan s = new Scan();
    ResultScanner rs = table.getScanner(s);
    for (Result r : rs) {
      for (KeyValue kv : r.raw()) {
        count++;
        if (count % 1000 == 0) {
          String msg = String.format("  %6d %s %s %s %s %s", count, new String(kv.getRow()), new String(kv.getFamily()), new String(kv.getQualifier()), kv.getTimestamp(), new String(kv.getValue()));
          logger.info("{}", msg);
        }
      }
    }
    rs.close();
    table.close();

    hba.close();
  }

  // Measure the impact of MetricsSaver
  public static void metricsSaverStress() throws RuntimeException, IOException, InterruptedException {
    MetricsConfig metricsConfig = new MetricsConfig(true);
    // These are static settings, set here after the config object is built, before any value is
    // added below.
    MetricsConfig.disableMetricSaver = false;
    MetricsConfig.systemMetricsPublishPeriodSec = 0;
    if (!MetricsUtil.fileExists(metricsConfig.enableMetricsFile)) {
      System.out.format("Create %s\n", metricsConfig.enableMetricsFile);
      MetricsUtil.ensureDir(metricsConfig.rootDir);
      MetricsUtil.writeStringToFile("1", metricsConfig.enableMetricsFile);
    } else {
      System.out.format("Detected %s\n", metricsConfig.enableMetricsFile);
    }


    int num = 10000000;
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    logger.info("Add {} metrics values ", num);
    // Logs heap use and pauses one second at i = 0, 200000, … 9800000. That is 50 pauses, so the
    // loop takes at least 50 seconds.
    for (int i = 0; i < num; i++) {
      MetricsSaver.addValue("TestPinterest", i);
      if (i % 200000 == 0) {
        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
        long heap = heapMemoryUsage.getUsed();
        String msg = String.format("  added %8d metrics values; HeapMemoryUsage %10d", i, heap);
        logger.info("{}", msg);
        Thread.sleep(1000);
      }
    }
    Thread.sleep(1000);
    // After the final value, it waits 100 seconds and requests a GC. The last sleep is 100,000,000
    // ms, about 27.8 hours, which keeps the process alive for observation.
    MetricsSaver.addValue("TestPinterest", num);
    logger.info("Will do GC collection in 100 seconds");
    Thread.sleep(100 * 1000);
    logger.info("Force Garbage Collection");
    System.gc();
    logger.info("Wait forever until termination");
    Thread.sleep(100 * 1000 * 1000);
  }

  /**
   * Lists every object under the prefix, then downloads each one to local disk, deletes it, and
   * logs running throughput. The summary line of the pass is appended to a file in the home
   * directory.
   */
  static void readS3(String s3path) throws Exception {
    logger.info("readS3 {}", s3path);

    S3Path p = S3Path.parse(s3path);
    ArrayList<S3ObjectSummary> list = new ArrayList<S3ObjectSummary>();
    long totalSize = 0;

    Credentials credentials = Credentials.newInstance();
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    logger.info("Configure AmazonS3Client to use HTTPS");
    clientConfiguration.setProtocol(Protocol.HTTPS);
    AmazonS3Client s3Client = new AmazonS3Client(credentials, clientConfiguration);
    // Each pass makes its own client, so it shuts it down at the end, also when the pass fails.
    try {
      // S3Objects goes on listing past the first page, so every key under the prefix is read.
      StringBuilder sb = new StringBuilder();
      for (S3ObjectSummary summary : S3Objects.withPrefix(s3Client, p.s3bucket, p.s3key)) {
        // Keys ending in "$folder$" are skipped, so they count toward neither the object list nor
        // the total size.
        if (summary.getKey().endsWith("$folder$")) {
          continue;
        }
        list.add(summary);
        // Keys are logged relative to the prefix by cutting off its length.
        sb.append(String.format("\n  %10d %s", summary.getSize(), summary.getKey().substring(p.s3key.length())));
        totalSize += summary.getSize();
      }
      logger.info("Found {} objects total size {} under {}:{}", list.size(), totalSize, s3path, sb.toString());

      String tmpDir = "/mnt/var/tmp";
      File tmpFile = new File(tmpDir);
      if (!tmpFile.exists()) {
        tmpFile.mkdir();
        logger.info("Create {}", tmpDir);
      }
      long totalBytesRead = 0;
      int elapsedSecTotal = 0;
      MetricsSaver.StopWatch timer = new MetricsSaver.StopWatch();
      for (S3ObjectSummary summary : list) {
        String url = "s3://" + summary.getBucketName() + "/" + summary.getKey();
        // The local copy mirrors the full key under /mnt/var/tmp. An old copy is removed before
        // download, and the new one is deleted after timing, so disk use stays at one object.
        String localPath = tmpDir + "/" + summary.getKey();
        MetricsUtil.ensureDir(localPath);
        if (MetricsUtil.fileExists(localPath)) {
          MetricsUtil.deleteFile(localPath);
        }
        timer.reset();
        ChunkUtil.download(s3Client, url, localPath);
        MetricsUtil.deleteFile(localPath);
        // Time is summed per object, and only the download and delete are inside each timed span.
        elapsedSecTotal += timer.elapsedSeconds();
        totalBytesRead += summary.getSize();
        // The MB/s figure uses cumulative bytes over cumulative seconds, not this object alone.
        logger.info(String.format("Read %10d in %3d seconds total:%12d %6.3f MB/s %s", summary.getSize(), timer.elapsedSeconds(), totalBytesRead, getThroughputMBs(totalBytesRead, elapsedSecTotal), summary.getKey().substring(p.s3key.length())));
      }
      // A pass that measured no whole second, such as an empty listing, writes no summary.
      if (elapsedSecTotal > 0) {
        String summaryMsg = String.format("Completed reading %d bytes in %4d seconds throughput %6.3f MB/s", totalBytesRead, elapsedSecTotal, getThroughputMBs(totalBytesRead, elapsedSecTotal));
        logger.info(summaryMsg);
        // The file is seeded with one space when absent, and then its whole content is rewritten
        // with the new line appended. The first summary line therefore starts with a space.
        if (!(new File("/home/hadoop/reads3.txt").exists())) {
          MetricsUtil.writeStringToFile(" ", "/home/hadoop/reads3.txt");
        }
        String existContent = MetricsUtil.readFileAsString("/home/hadoop/reads3.txt");
        MetricsUtil.writeStringToFile(existContent + summaryMsg + "\n", "/home/hadoop/reads3.txt");
      }
    } finally {
      s3Client.shutdown();
    }
  }

  /**
   * Bytes per second divided by 1048576. For example, 104857600 bytes in 10 s gives 10.000. A zero
   * duration is treated as one second to avoid dividing by zero.
   */
  static double getThroughputMBs(long bytes, int sec) {
    if (sec == 0) {
      sec = 1;
    }
    return (bytes / (double) sec) / 1048576L;
  }
  // Writes the given number of 8 MB blocks to the path through the Hadoop file system
  static void createS3Object(String s3path, int num8MBBlocks) throws Exception {
    URI s3Uri = new URI(s3path);
    Configuration conf = new Configuration();

    // The file system implementation is chosen by the URI scheme, so the same code writes to S3 or
    // any other scheme Hadoop is configured for.
    FileSystem fs = FileSystem.get(s3Uri, conf);
    FSDataOutputStream out = fs.create(new Path(s3path));

    final int MB = 1048576;

    // The 8L keeps the product in long. For example, 1024 blocks is 8589934592 bytes, which would
    // overflow int.
    logger.info("Write {} bytes to local {}", 8L * MB * num8MBBlocks, s3path);
    // One 8 MB buffer filled with 'D' is written num8MBBlocks times. A count of 0 still creates
    // an empty object.
    byte [] array = new byte[MB * 8];
    Arrays.fill(array, (byte)'D');
    for (int i=0; i < num8MBBlocks; i++) {
      logger.info("Write block {} {} bytes", i, array.length);
      out.write(array);
    }
    logger.info("Close FSDataOutputStream for {}", s3path);
    out.close();
    logger.info("Closed FSDataOutputStream for {}", s3path);
  }

  // Writes about a billion short lines into a new step log file
  public static void testCreateLogFiles() throws IOException, URISyntaxException {
    // Suffixes are four digits, 1000 to 9999. A name that already exists is reused, and FileWriter
    // without append truncates it.
    int suffix = 1000 + random.nextInt(9000);

    File file = new File("/mnt/var/log/hadoop/steps/test-" + suffix + ".log");

    if (!file.exists()) {
      file.createNewFile();
    }
    FileWriter fw = new FileWriter(file.getAbsoluteFile());
    BufferedWriter bw = new BufferedWriter(fw);
    // 1024*1024*1024 = 1073741824 lines, from "H0" up. Progress is logged every 10 million lines.
    for (long i = 0; i < 1024*1024*1024L; i++) {
      String txt = "H" + i + "\n";
      bw.write(txt);
      if (i % 10000000 == 0) {
        logger.info("  {} lines", i);
      }
    }
    bw.close();
    logger.info("created file {}", file.getPath());
  }

  // Writes a sequence file of 1 KB records to S3
  public static void testCreateS3NativeFile(String[] args) throws IOException, URISyntaxException {
    // Same four-digit random suffix scheme as the log file test, here used in the S3 object name.
    int suffix = 1000 + random.nextInt(9000);
    String dest = "s3://user-bucket.example/test/test-" + suffix;
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(new URI(dest), conf);


    IntWritable key = new IntWritable();
    BytesWritable value = new BytesWritable();
    SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, new Path(dest), key.getClass(), value.getClass());

    byte [] ba = new byte [1024];
    // 262144 records, each with an int key and a 1024-byte value, which is 256 MB of values.
    // Progress is logged every 4096 records, 64 times.
    for (int i = 0; i < 256 * 1024; i++) {
      if ((i % 4096) == 0) {
        logger.info("write block {}", i);
      }
      key.set(i);

      value.set(ba, 0, ba.length);
      writer.append(key, value);
    }

    IOUtils.closeStream(writer);
  }
  public static void testS3NativeSeek(String [] args) throws Exception { // seeks in 1000-byte steps and reads 1024 bytes at each position
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(new URI("s3://test-bucket.example/testbillions/test.0.tsv.gz"), conf);
    // Opened with a 131072-byte buffer. The largest position reached is 85167*1000 = 85167000,
    // which stays within int before widening to long.
    FSDataInputStream in = fs.open(new Path("s3://test-bucket.example/testbillions/test.0.tsv.gz"), 131072);
    byte [] buf = new byte [1048576];
    for (int iter = 0; iter < 85168; iter++) {
      long pos = iter*1000;
      if ((iter % 100) == 0) {
        logger.info("{} seek to {}", iter, pos);
      }
      in.seek(pos);
      // Only 1024 bytes of the 1 MB buffer are asked for at each position.
      in.read(buf, 0, 1024);
    }
    in.close();
    logger.info("done");
  }
  public static void testFileDelete(String [] args) throws Exception {
    String cacheFile = "file:///mnt/var/log/tmp/13440559e6b56245be46379705b38b37b254a8ihi_20971064_seclog-56002.node1.host.example-authpriv.2012-01-02-00:00.UTC.gz";
    logger.info("{}", cacheFile);

    Configuration conf = new Configuration();

    FileSystem fs = FileSystem.get(URI.create(cacheFile), conf);

    try {
      // An exception from the first attempt is only logged, so the second attempt still runs. An
      // exception from the second one propagates to the caller.
      fs.delete(new Path(cacheFile), false);
    } catch (Exception e) {
      logger.info("delete exception ", e);
    }

    cacheFile = "/mnt/var/log/tmp/13440559e6b56245be46379705b38b37b254a8ihi_20971064_seclog-56002.node1.host.example-authpriv.2012-01-02-00:00.UTC.gz";

    logger.info("{}", cacheFile);

    fs.delete(new Path(cacheFile), false);
  }

  /**
   * Sends 50000 metadata requests for one key over a single HTTPS client, logging the reported
   * length every 1000 requests.
   */
  public static void testS3GetObjectMetadataStress(String s3path) throws RuntimeException, IOException {
    S3Path p = S3Path.parse(s3path);

    Credentials credentials = Credentials.newInstance();
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    logger.info("Configure AmazonS3Client to use HTTPS");
    clientConfiguration.setProtocol(Protocol.HTTPS);
    AmazonS3Client s3Client = new AmazonS3Client(credentials, clientConfiguration);

    for (int i = 0; i < 50000; i++) {
      ObjectMetadata meta = s3Client.getObjectMetadata(p.s3bucket, p.s3key);
      if (i % 1000 == 0) {
        logger.info("  {} length:{}", i, meta.getContentLength());
      }
    }
  }

  public static void analyzeDatanodeLog(String path) throws Exception {
    // Sums the "bytes: <n>" values of lines containing "dest: /<ip>:<port>" per destination ip
    FileInputStream fstream = new FileInputStream(path);

    DataInputStream in = new DataInputStream(fstream);
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String strLine;

    HashMap<String, Long> map = new HashMap<String, Long>();

    try {
      while ((strLine = br.readLine()) != null) {
        int destIndex = strLine.indexOf("dest: /");
        int bytesIndex = strLine.indexOf("bytes: ");
        if ((destIndex < 0) || (bytesIndex < 0)) {
          continue;
        }
        // The search for ':' starts at the '/' after "dest: ", so the IP runs from just past the
        // slash to the port colon. For example, "dest: /host:50010, bytes: 1234," gives host and
        // 1234.
        int portIndex = strLine.indexOf(":", destIndex+6);
        // The byte count must be followed by a comma. Lines without a port colon or trailing comma
        // are skipped.
        int commaIndex = strLine.indexOf(",", bytesIndex);

        if ((portIndex < 0) || (commaIndex < 0)) {
          continue;
        }
        String ip = strLine.substring(destIndex+7, portIndex);
        // The count is parsed as int, but sums are kept in long, so totals across many lines
        // cannot overflow int.
        int size = Integer.parseInt(strLine.substring(bytesIndex+7, commaIndex));

        if (!map.containsKey(ip)) {
          map.put(ip, (long)size);
        } else {
          map.put(ip, map.get(ip) + size);
        }
      }
    } finally {
      // Closing the outer stream also closes the file stream it wraps.
      in.close();
    }

    long totalSize = 0;

    // HashMap order is unspecified, so per-IP lines may come out in any order.
    for (String ip : map.keySet()) {
      String msg = String.format("%-20s %d", ip, map.get(ip));
      logger.info("{}", msg);
      totalSize += map.get(ip);
    }
    logger.info("Total bytes {}", totalSize);
  }

  /**
   * Zero is treated as "no time" and gives an empty string. Other values are formatted by
   * MetricsUtil.
   */
  static String getTimeStr(long millis) {
    if (millis == 0) {
      return "";
    }
    return MetricsUtil.getTimeStr(millis);
  }

  // Retries connecting to the url, shrinking the remaining connection timeout budget after each failure
  public static void urlConnection(String url) throws IOException {
    // The budget starts at 180000 ms and loses 30000 on each failed attempt. It reaches exactly 0
    // after the sixth failure, which is rethrown, so at most six attempts are made.
    int connectionTimeout = 180000;
    int connectionTimeoutDecrement = 30000;
    logger.info("URL {}", url);

    int readTimeout = 180000;

    int connectTimeout = 30000; // satisfy condition connectTimeout <= connectionTimeout

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setReadTimeout(readTimeout);
    conn.setConnectTimeout(connectTimeout);
    // Started once before the loop, so the seconds logged are cumulative across all attempts.
    MetricsSaver.StopWatch timer = new MetricsSaver.StopWatch();
    while (true) {
      try {
        logger.info("Try connect ReadTimeout:{} ConnectTimeout:{} connectionTimeout:" + connectionTimeout, readTimeout, connectTimeout);
        conn.connect();
        logger.info("Connect successfully in {} seconds", timer.elapsedSeconds());
        return;
      } catch (IOException e) {
        logger.info("Connect IOException {} seconds", timer.elapsedSeconds(), e);

        connectionTimeout -= connectionTimeoutDecrement;
        logger.info("connectionTimeout:{}", connectionTimeout);
        if (connectionTimeout == 0) {
          throw e;
        }
        // Shrinks the per-attempt timeout to the remaining budget when less than one decrement is
        // left. With 180000 and 30000 the budget is always a multiple, so this branch is not
        // reached with these values.
        if (connectionTimeout < connectionTimeoutDecrement) {
          connectionTimeoutDecrement = connectionTimeout;
          conn.setConnectTimeout(connectionTimeoutDecrement);
        }
      }
    }
  }
}
