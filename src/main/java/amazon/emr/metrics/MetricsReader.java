package amazon.emr.metrics;

import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.MetricProtos.S3UploadState;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the delimited records of the index and state files, local or HDFS.
 */
public class MetricsReader {
  public static Vector<FileChunk> readChunkIndex(String path) throws IOException {
    return readChunkIndex(path, 0, MetricsUtil.getFileLength(path));
  }

  // The chunks written in the bytes [begin, end) of the index
  public static Vector<FileChunk> readChunkIndex(String path, long begin, long end) throws IOException {
    return readRecords(path, begin, end, FileChunk.parser());
  }

  // The last state written, null when there is none
  public static S3UploadState readS3UploadStateFile(String path) throws IOException {
    if (!MetricsUtil.fileExists(path)) {
      return null;
    }
    Vector<S3UploadState> states = readRecords(path, 0, MetricsUtil.getFileLength(path), S3UploadState.parser());
    // The state file is appended to, so its last record is the current state.
    return states.isEmpty() ? null : states.lastElement();
  }

  static <T> Vector<T> readRecords(String path, long begin, long end, Parser<T> parser) throws IOException {
    Vector<T> records = new Vector<T>();
    try (InputStream in = MetricsUtil.openFileRange(path, begin, end)) {
      T record;
      // parseDelimitedFrom returns null at a clean end of the range, which ends the loop.
      while ((record = parser.parseDelimitedFrom(in)) != null) {
        records.add(record);
      }
    }
    return records;
  }
}
