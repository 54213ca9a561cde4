/*
 * Moves metric file chunks between local disk, HDFS and S3 and reassembles them. Chunk lists are
 * grouped by file path and contiguous byte ranges are collapsed into one chunk. downloadChunks
 * spreads the per-chunk S3 downloads over the shared ten-thread pool and waits for all of them.
 * stitchFileChunks then concatenates byte ranges into one output file through
 * writeFileChunkToStream. upload and download each make up to five attempts a second apart and
 * report latency and byte counts to MetricsSaver.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.metrics.InstanceControllerRpcClient.GetPolicyResponse;
import amazon.emr.metrics.MetricsSaver.StopWatch;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkUtil {
  final static Logger logger = LoggerFactory.getLogger(ChunkUtil.class);

  /**
   * Shared by every downloadChunks call; its threads are daemons, so pending downloads do not keep
   * the JVM from exiting.
   */
  public static ExecutorService executorService =
      Executors.newFixedThreadPool(10, new DaemonThreadFactory());

  static InstanceControllerRpcClient icproxy = null;
  static GetPolicyResponse policy = null;
  static MultiThreadedHttpConnectionManager hcm = null;
  static HttpClient httpClient = null;

  final static String aws157LogsProd = "aws157-logs-prod";

  // merge to next chunk when possible
  static Vector<FileChunk> mergeChunks(Vector<FileChunk> chunks) {
    // Zero or one chunk comes back as the same vector object. Otherwise chunks are grouped by
    // path, keeping input order within each file; the order of files in the result follows HashMap
    // iteration, not the input.
    if (chunks.size() <= 1) {
      return chunks;
    }

    HashMap<String, Vector<FileChunk>> filePathToChunks =
        new HashMap<String, Vector<FileChunk>>();

    // merge per file
    for (FileChunk chunk : chunks) {
      if (!filePathToChunks.containsKey(chunk.getFilePath())) {
        filePathToChunks.put(chunk.getFilePath(), new Vector<FileChunk>());
      }
      Vector<FileChunk> sameFileChunks =
          filePathToChunks.get(chunk.getFilePath());
      sameFileChunks.add(chunk);
    }

    Vector<FileChunk> result = new Vector<FileChunk>();

    for (Vector<FileChunk> sameFileChunks : filePathToChunks.values()) {
      if (sameFileChunks.size() <= 1) {
        result.addAll(sameFileChunks);
        continue;
      }

      // A file whose chunks leave a gap or overlap in list order keeps all its chunks unmerged,
      // e.g. [0,10),[20,30) stays as two.
      if (!ChunkUtil.chunksMergeable(sameFileChunks)) {
        logger.info("unexpected non-mergeable chunks");
        result.addAll(sameFileChunks);
        continue;
      }

      FileChunk mergedChunk = ChunkUtil.mergeChunksSameFile(sameFileChunks);
      result.add(mergedChunk);
    }

    return result;
  }

  /**
   * True only when each chunk begins exactly where the previous one in the list ended, e.g.
   * [0,10),[10,25); the list is not sorted first, so [10,25),[0,10) fails, and a single chunk
   * counts as not mergeable.
   */
  static boolean chunksMergeable(Vector<FileChunk> chunks) {
    if (chunks.size() <= 1) {
      return false;
    }
    long end = chunks.firstElement().getEnd();
    for (int j = 1; j < chunks.size(); ++j) {
      FileChunk chunk = chunks.get(j);
      if (chunk.getBegin() != end) {
        return false;
      }
      end = chunk.getEnd();
    }
    return true;
  }

  static FileChunk mergeChunksSameFile(Vector<FileChunk> sameFileChunks) {
    // Takes the smallest begin, largest end and widest time span over all chunks, so
    // [0,10),[10,25) becomes [0,25); the path comes from the first chunk and time is set to now.
    FileChunk firstChunk = sameFileChunks.firstElement();
    long begin = firstChunk.getBegin();
    long end = firstChunk.getEnd();
    long minTime = firstChunk.getMinTime();
    long maxTime = firstChunk.getMaxTime();

    for (FileChunk chunk : sameFileChunks) {
      begin = Math.min(begin, chunk.getBegin());
      end = Math.max(end, chunk.getEnd());
      minTime = Math.min(minTime, chunk.getMinTime());
      maxTime = Math.max(maxTime, chunk.getMaxTime());
    }

    FileChunk.Builder builder = FileChunk.newBuilder();
    builder.setFilePath(firstChunk.getFilePath());
    builder.setTime(System.currentTimeMillis());
    builder.setBegin(begin);
    builder.setEnd(end);
    builder.setMinTime(minTime);
    builder.setMaxTime(maxTime);
    return builder.build();
  }

  /**
   * Logs each chunk as index, path and half-open range, e.g. index 0 of /x/a.log covering bytes 0
   * to 100 logs as '   0 /x/a.log [0,100)'.
   */
  public static void showChunks(Vector<FileChunk> chunks) {
    for (int i = 0; i < chunks.size(); ++i) {
      logger.info(String.format("  %2d %s [%d,%d)", i,
          chunks.get(i).getFilePath(), chunks.get(i).getBegin(), chunks
              .get(i).getEnd()));
    }
  }

  // file path, S3 path, return succeeded or NOT
  public static boolean upload(AmazonS3Client s3cli, String filePath,
      String outputPath) {
    // tries is incremented in the loop test, so it is 1 on the first pass and the one-second sleep
    // only precedes retries.
    int tries = 0;
    int maxTries = 5;
    S3Path s3path = S3Path.parse(outputPath);

    while (tries++ < maxTries) {
      try {
        if (tries > 1) {
          Thread.sleep(1000); // sleep 1s when retrying
        }
        File file = new File(filePath);
        long flen = MetricsUtil.getFileLength(filePath);
        StopWatch swt = new StopWatch();
        s3cli.putObject(new PutObjectRequest(s3path.s3bucket, s3path.s3key,
            file));
        logger.info(String.format("Upload %s %dms %d", outputPath,
            swt.elapsedTime(), flen));
        MetricsSaver.addValue("S3WriteDelay", swt.elapsedTime());
        MetricsSaver.addValue("S3WriteBytes", flen);
        return true;
      } catch (AmazonServiceException ase) {
        // Service errors are logged on every attempt; other exceptions only from the second
        // attempt on, so one transient failure stays silent.
        logger.error("AmazonServiceException {}", ase);
      } catch (Exception e) {
        if (tries > 1) {
          logger.error("uploadFile error {}", e);
        }
      }
    }
    logger.error("Upload {} failed", outputPath);
    return false;
  }

  // s3path, filepath
  public static boolean download(AmazonS3Client s3cli, String s3path,
      String filePath) throws IOException {

    S3Path s3p = S3Path.parse(s3path);
    int tries = 0;
    int maxTries = 5;
    while (tries++ < maxTries) {
      try {
        if (tries > 1) {
          Thread.sleep(1000);
        }
        StopWatch swt = new StopWatch();
        // The object is fetched before the local check because its length and last-modified time
        // decide whether an existing file is kept.
        S3Object s3object = s3cli.getObject(new GetObjectRequest(s3p.s3bucket,
            s3p.s3key));
        // check if already downloaded
        File file = new File(filePath);
        if (file.exists()) {
          ObjectMetadata objMetadata = s3object.getObjectMetadata();
          // Keeps a local copy only with equal length and a newer modification time, e.g. a
          // 500-byte object changed at t=100 and a 500-byte file written at t=200; any other
          // existing file is deleted and rewritten.
          if (objMetadata.getContentLength() == file.length()
              && objMetadata.getLastModified().getTime() < file.lastModified()) {
            // The content is not wanted: give its connection back to the pool.
            s3object.getObjectContent().abort();
            return true;
          } else {
            MetricsUtil.deleteFile(filePath);
          }
        }

        S3ObjectInputStream s3is = s3object.getObjectContent();
        FileOutputStream fos = new FileOutputStream(filePath);
        byte read_buf[] = new byte[64 * 1024];
        int read_len = 0;
        long totalLen = 0;
        StopWatch readSwt = new StopWatch();
        // The streams are closed also when the copy throws, so the next attempt gets a connection.
        try {
          while (true) {
            // Each read is timed, so S3ReadDelay gets one sample per 64 KiB read, including the
            // final end-of-stream read.
            readSwt.reset();
            read_len = s3is.read(read_buf);
            MetricsSaver.addValue("S3ReadDelay", readSwt.elapsedTime());
            if (read_len > 0) {
              MetricsSaver.addValue("S3ReadBytes", read_len);
            }
            if (read_len <= 0) {
              break;
            }
            fos.write(read_buf, 0, read_len);
            totalLen += read_len;
          }
        } finally {
          s3is.close();
          fos.close();
        }
        logger.info(String.format("downloaded %s %s %dms %d", s3path, filePath,
            swt.elapsedTime(), totalLen));
        return true;
      } catch (AmazonServiceException ase) {
        // A missing key ends the method at once with false and removes any stale local file; other
        // service errors go on to the next attempt.
        if (ase.getErrorCode().equals("NoSuchKey")) {
          MetricsUtil.deleteFile(filePath);
          return false;
        }
        logger.error("AmazonServiceException {}", ase);
      } catch (Exception e) {
        if (tries > 1) {
          logger.error("download {} error {}", s3path, e);
        }
      }
    }
    logger.error("download {} failed", s3path);
    return false;
  }

  /**
   * Returns the Base64 text of the raw 16-byte MD5 digest, the form of the HTTP Content-MD5
   * header, not hex; read errors become a RuntimeException.
   */
  public static String getStringMd5OfFile(File file) {
    try {
      HashCode hashCode = Files.hash(file, Hashing.md5());
      byte[] md5hash = hashCode.asBytes();
      return new String(Base64.encodeBase64(md5hash));
    } catch (Exception ex) {
      throw new RuntimeException("Error calculating file MD5", ex);
    }
  }

  public static Vector<DownloadChunkTask> downloadChunks(AmazonS3Client s3cli,
      Vector<FileChunk> chunks, String localDir) throws InterruptedException {
    Vector<DownloadChunkTask> tasks = new Vector<DownloadChunkTask>();
    for (FileChunk chunk : chunks) {
      tasks.add(new DownloadChunkTask(s3cli, chunk, localDir));
    }
    // invokeAll blocks until every task finishes, so callers read each task's success field
    // afterwards. Local files are named by S3 basename in localDir, so chunks sharing a basename
    // write the same path.
    executorService.invokeAll(tasks);
    return tasks;
  }

  // concatenate files
  public static void stitchFiles(Vector<String> files, String outputFile)
      throws IOException {
    // Each file becomes a whole-file chunk [0, length), so every file is copied in full, in the
    // given order.
    Vector<FileChunk> chunks = new Vector<FileChunk>();
    for (String file : files) {
      FileChunk.Builder builder = FileChunk.newBuilder();
      builder.setFilePath(file);
      builder.setBegin(0);
      builder.setEnd(new File(file).length());
      builder.setMinTime(0);
      builder.setMaxTime(0);
      builder.setTime(System.currentTimeMillis());
      chunks.add(builder.build());
    }

    stitchFileChunks(chunks, outputFile);
  }

  // concatenate file chunks
  public static void stitchFileChunks(Vector<FileChunk> chunks, String outputFile)
      throws IOException {
    // Deletes any old output, then appends chunks in list order; the stream is closed even when a
    // copy throws, leaving a partial file.
    MetricsUtil.deleteFile(outputFile);
    FileOutputStream fos = new FileOutputStream(outputFile);
    long totalLen = 0;
    try {
      for (FileChunk chunk : chunks) {
        totalLen += ChunkUtil.writeFileChunkToStream(fos, chunk);
      }
    } finally {
      fos.close();
    }

    logger.info(String.format("Stitched %d chunks to %s %d", chunks.size(),
        outputFile, totalLen));
  }

  // returns written bytes
  static long writeFileChunkToStream(FileOutputStream fos, FileChunk chunk)
      throws IOException {
    // Copies bytes [begin, end) in 64 KiB pieces, from HDFS when MetricsUtil classifies the path
    // as HDFS, else from local disk. It stops at end of file, so a chunk [0,100) of a 60-byte file
    // returns 60.
    byte buf[] = new byte[64 * 1024];
    long writtenBytes = 0;
    int remainingBytes = (int) (chunk.getEnd() - chunk.getBegin());

    if (MetricsUtil.getFileType(chunk.getFilePath()) != FileType.HDFS) {
      FileInputStream fis = new FileInputStream(chunk.getFilePath());
      try {
        fis.skip(chunk.getBegin());
        while (remainingBytes > 0) {
          int readLen =
              fis.read(buf, 0, Math.min(buf.length, remainingBytes));
          if (readLen <= 0) {
            break;
          }
          fos.write(buf, 0, readLen);
          remainingBytes -= readLen;
          writtenBytes += readLen;
        }
      } finally {
        fis.close();
      }
    } else {
      org.apache.hadoop.fs.FSDataInputStream fis = null;
      try {
        Configuration config = new Configuration();
        org.apache.hadoop.fs.FileSystem fileSystem =
            org.apache.hadoop.fs.FileSystem.get(config);
        org.apache.hadoop.fs.Path path =
            new org.apache.hadoop.fs.Path(chunk.getFilePath());
        fis = fileSystem.open(path);
        fis.seek(chunk.getBegin());
        while (remainingBytes > 0) {
          int readLen =
              fis.read(buf, 0, Math.min(buf.length, remainingBytes));
          if (readLen <= 0) {
            break;
          }
          fos.write(buf, 0, readLen);
          remainingBytes -= readLen;
          writtenBytes += readLen;
        }
      } finally {
        fis.close();
      }
    }

    return writtenBytes;
  }

  // list objects under s3path, no '/' at end
  public static void showS3Recursive(AmazonS3Client s3cli, String s3path) {
    // The key gets a trailing '/', so key logs matches logs/a but not logs2/a; each object prints
    // its size in nine columns and its full path.
    S3Path s3p = S3Path.parse(s3path);
    // S3Objects goes on listing past the first page.
    for (S3ObjectSummary objSum : S3Objects.withPrefix(s3cli, s3p.s3bucket, s3p.s3key + "/")) {
      System.out.format("%9d %s\n", objSum.getSize(),
          S3Path.getPath(objSum.getBucketName(), objSum.getKey()));
    }
  }

  // list objects under s3path, no '/' at end
  public static void showS3Recursive(String s3path) throws RuntimeException,
      IOException {
    // Uses the default credential files, so this throws when neither exists.
    Credentials credentials = Credentials.newInstance();
    AmazonS3Client s3cli = new AmazonS3Client(credentials);
    showS3Recursive(s3cli, s3path);
  }

  // -----------------------------------------------------------------------

  public static class DownloadChunkTask implements Callable<Boolean> {
    public FileChunk chunk;
    public boolean success;
    public String localFile;
    S3Path s3path;
    AmazonS3Client s3cli;

    DownloadChunkTask(AmazonS3Client s3cli, FileChunk chunk, String localDir) {
      this.s3cli = s3cli;
      this.chunk = chunk;
      this.s3path = S3Path.parse(chunk.getFilePath());
      this.success = false;
      this.localFile = MetricsUtil.combinePath(localDir, s3path.basename);
    }

    @Override
    public Boolean call() {
      try {
        // success is set here and read by the downloadChunks caller; any exception is logged and
        // reported as false.
        success = ChunkUtil.download(s3cli, s3path.path, localFile);
        return success;
      } catch (Exception e) {
        logger.info("DownloadChunkTask {} exception {}", s3path.path, e);
        return false;
      }
    }
  }

  static class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
  }
}
