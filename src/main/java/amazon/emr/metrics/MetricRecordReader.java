package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the delimited records of a chunk's byte range, local or HDFS.
 */
public class MetricRecordReader {
  private final InputStream in;

  public MetricRecordReader(FileChunk chunk) throws IOException {
    in = MetricsUtil.openFileRange(chunk.getFilePath(), chunk.getBegin(), chunk.getEnd());
  }

  // null at the end of the chunk
  public EmrMetricRecord read() throws IOException {
    return EmrMetricRecord.parseDelimitedFrom(in);
  }

  public void close() throws IOException {
    in.close();
  }
}
