package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the delimited records of a chunk's byte range, local or HDFS.
 */
public class MetricRecordReader implements Closeable {
  private final long begin;
  private final CountingInputStream in;

  public MetricRecordReader(FileChunk chunk) throws IOException {
    begin = chunk.getBegin();
    in = new CountingInputStream(MetricsUtil.openFileRange(chunk.getFilePath(), chunk.getBegin(), chunk.getEnd()));
  }

  // The file offset after the last record read
  public long position() {
    // The stream counts bytes from begin, so adding begin gives an offset in the whole file.
    return begin + in.getCount();
  }

  // null at the end of the chunk
  public EmrMetricRecord read() throws IOException {
    return EmrMetricRecord.parseDelimitedFrom(in);
  }

  public void close() throws IOException {
    in.close();
  }
}
