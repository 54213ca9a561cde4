/*
 * Each writer appends to its own file, agg_<construction millis>.bin, in outputDir. Every
 * non-empty call to write appends the batch of records and then one FileChunk to the index. That
 * chunk covers the bytes the batch added and the earliest and latest times in it.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import java.io.IOException;
import java.util.Vector;

/**
 * Appends the records of each engine cycle to this engine's output file, and the range written to
 * the aggregated chunk index.
 */
class OutputChunkWriter {
  final String outputDir;
  final String outputFile;
  final RecordWriter<EmrMetricRecord> outputWriter;
  final RecordWriter<FileChunk> indexWriter;

  OutputChunkWriter(String outputDir, String chunkIndexFile) {
    this.outputDir = outputDir;
    this.outputFile = MetricsUtil.combinePath(outputDir, "agg_" + System.currentTimeMillis() + ".bin");
    this.outputWriter = new RecordWriter<EmrMetricRecord>(outputFile);
    this.indexWriter = new RecordWriter<FileChunk>(chunkIndexFile);
  }

  public void write(Vector<EmrMetricRecord> records) throws IOException {
    // An empty batch adds neither data nor an index entry.
    if (records.isEmpty()) {
      return;
    }
    MetricsUtil.ensureDir(outputDir);
    // The length is taken before the append and again after it, so the chunk covers exactly this
    // batch, for example [4096, 5120).
    long begin = MetricsUtil.getFileLength(outputFile);
    long minTime = Long.MAX_VALUE;
    long maxTime = 0L;
    for (EmrMetricRecord r : records) {
      // A record with no values has minimum time 0, which pulls minTime down to 0.
      minTime = Math.min(minTime, MetricsUtil.getMinTimeStamp(r));
      maxTime = Math.max(maxTime, MetricsUtil.getMaxTimeStamp(r));
    }
    outputWriter.appendAndFlush(records);
    // The index entry is written only after the records are flushed.
    indexWriter.appendAndFlush(FileChunk.newBuilder().setFilePath(outputFile).setTime(System.currentTimeMillis())
        .setBegin(begin).setEnd(MetricsUtil.getFileLength(outputFile)).setMinTime(minTime).setMaxTime(maxTime).build());
  }
}
