/*
 * Tracks how far each raw file in the raw directory has already been indexed, and proposes a chunk
 * for every byte range appended since then. The constructor replays the existing raw chunk index
 * into indexedLengths. DetectNewChunks compares each "_raw.bin" file's current length with that
 * map, and commitChunks records the accepted chunks in the index file and in the map. Chunks that
 * DetectNewChunks returned but nobody committed are offered again on the next call.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.FileChunk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Finds the bytes that the savers appended to the raw files since the chunks of the raw chunk
 * index.
 */
class ChunkDetector {
  final MetricsConfig config;
  // raw file -> end of its last indexed chunk
  final HashMap<String, Long> indexedLengths = new HashMap<String, Long>();
  final RecordWriter<FileChunk> indexWriter;

  ChunkDetector(MetricsConfig config) throws IOException {
    this.config = config;
    this.indexWriter = new RecordWriter<FileChunk>(config.rawChunkIndexFile);
    if (MetricsUtil.fileExists(config.rawChunkIndexFile)) {
      addToIndex(MetricsReader.readChunkIndex(config.rawChunkIndexFile));
    }
  }

  public Vector<FileChunk> DetectNewChunks() throws IOException {
    Vector<FileChunk> chunks = new Vector<FileChunk>();
    for (FileStatus status : MetricsUtil.getFileSystem(config.rawDir).listStatus(new Path(config.rawDir))) {
      String name = status.getPath().getName();
      if (!status.isFile() || !name.endsWith("_raw.bin")) {
        continue;
      }
      String path = MetricsUtil.combinePath(config.rawDir, name);
      Long begin = indexedLengths.get(path);
      // A file with no indexed chunk yet is read from byte 0.
      begin = begin == null ? 0L : begin;
      // Equal lengths give no chunk. If the file was indexed to 500 and is now 800 bytes long, the
      // chunk is [500, 800).
      if (status.getLen() > begin) {
        chunks.add(FileChunk.newBuilder().setFilePath(path).setTime(System.currentTimeMillis())
            .setBegin(begin).setEnd(status.getLen()).build());
      }
    }
    return chunks;
  }

  public void commitChunks(Vector<FileChunk> chunks) throws IOException {
    // The index file is written before the map moves. If the append throws, the next detection
    // still starts at the old end.
    indexWriter.appendAndFlush(chunks);
    addToIndex(chunks);
  }

  private void addToIndex(Vector<FileChunk> chunks) {
    for (FileChunk chunk : chunks) {
      Long end = indexedLengths.get(chunk.getFilePath());
      // Keeping the larger end means a duplicate or older chunk never moves a file's indexed
      // length back.
      indexedLengths.put(chunk.getFilePath(), end == null ? chunk.getEnd() : Math.max(end, chunk.getEnd()));
    }
  }
}
