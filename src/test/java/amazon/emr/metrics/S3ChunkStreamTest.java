/*
 * Exercises the S3 side of the metrics. It covers the engine's uploader copying the raw and
 * aggregated chunk streams, and S3ChunkOutputStream storing chunks as data objects plus
 * chunk_index.bin. It also covers S3ChunkInputStream returning only chunks it has not yet
 * returned, splitting at chunkSplitSize, removal of unindexed objects, compaction of small chunks
 * and ChunkUtil.download. Each test writes under its own folder of a fixed bucket, named from
 * System.nanoTime.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.MetricProtos.S3UploadState;
import amazon.emr.metrics.IntervalAggregator.TimeInterval;
import amazon.emr.metrics.S3ChunkOutputStream.ChunkBurst;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The S3 jobs against the S3 stand-in that bin/test starts on 127.0.0.2.
 */
public class S3ChunkStreamTest {
  static final String bucket = "metrics-test";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void keepTimingsOutOfTheMachinesMetrics() {
    // Static flags, set once before the first test and left on for the rest of the JVM.
    MetricsConfig.disableMetricSaver = true;
    MetricsConfig.disableEngineCycle = true;
  }

  SessionS3Client session() throws Exception {
    String credentials = new File(tmp.getRoot(), "credentials.json").getPath();
    // Credentials without a log-uri are enough here, because the three-argument constructor takes
    // the bucket and prefix directly.
    MetricsUtil.writeStringToFile("{\"access-id\": \"id\", \"private-key\": \"key\"}", credentials);
    return new SessionS3Client(credentials, bucket, "");
  }

  static String newDir() {
    // A fresh folder on each call, so tests never see each other's objects.
    return S3Path.getPath(bucket, "stream-" + System.nanoTime());
  }

  // key -> size of the objects under the folder
  static TreeMap<String, Long> list(AmazonS3Client s3, String s3dir) {
    S3Path p = S3Path.parse(s3dir);
    TreeMap<String, Long> objects = new TreeMap<String, Long>();
    // The trailing slash limits the listing to this folder; the keys are stored without the folder
    // and the slash.
    for (S3ObjectSummary o : s3.listObjects(p.s3bucket, p.s3key + "/").getObjectSummaries()) {
      objects.put(o.getKey().substring(p.s3key.length() + 1), o.getSize());
    }
    return objects;
  }

  static FileChunk chunk(String path, long begin, long end, long maxTime) {
    // minTime is always 1; only maxTime varies.
    return FileChunk.newBuilder().setFilePath(path).setBegin(begin).setEnd(end).setMinTime(1).setMaxTime(maxTime).build();
  }

  static byte[] readChunk(FileChunk c) throws Exception {
    // Returns just the bytes from begin to end of the local file.
    try (InputStream in = MetricsUtil.openFileRange(c.getFilePath(), c.getBegin(), c.getEnd())) {
      return in.readAllBytes();
    }
  }

  @Test
  public void uploadsRawAndAggregatedStreamsAndReinitialisesOnAShorterIndex() throws Exception {
    MetricsConfig config = new MetricsConfig(false, tmp.getRoot().getPath());
    long start = TimeInterval.getIntervalStart(System.currentTimeMillis(), 300) - 3600 * 1000L;
    MetricsUtil.ensureDir(config.rawDir);
    for (String instance : new String[] {"i-1", "i-2"}) {
      new RecordWriter<EmrMetricRecord>(config.rawDir + "/" + instance + "_00001_raw.bin")
          .appendAndFlush(MetricsEngineTest.rawRecord(instance, "P", "k", start, 600));
    }
    MetricsEngine engine = new MetricsEngine(config);
    engine.doCycleWork(1);
    // Uploads both streams once, using the uploader's own session.
    engine.uploader.uploadNoThrow();

    String prefix = MetricsUtil.getHostName() + "/metrics/";
    // The uploader's raw folder is the host name followed by metrics/raw.
    assertEquals(S3Path.getPath("jdoe-test", prefix + "raw"), engine.uploader.s3rawDir);
    AmazonS3Client s3 = engine.uploader.session.s3Client();
    TreeMap<String, Long> raw = list(s3, engine.uploader.s3rawDir);
    // One data object plus chunk_index.bin. The data object sorts first and holds both raw files,
    // which have the same length.
    assertEquals(2, raw.size());
    assertTrue(raw.containsKey("chunk_index.bin"));
    assertEquals(2 * MetricsUtil.getFileLength(config.rawDir + "/i-1_00001_raw.bin"), (long) raw.firstEntry().getValue());
    assertEquals(2, list(s3, engine.uploader.s3aggDir).size());
    S3UploadState state = MetricsReader.readS3UploadStateFile(config.s3UploadStateFile);
    // Both offsets equal the local index lengths: everything indexed has been uploaded.
    assertEquals(MetricsUtil.getFileLength(config.rawChunkIndexFile), state.getRawOffset());
    assertEquals(MetricsUtil.getFileLength(config.aggChunkIndexFile), state.getAggOffset());

    // A raw index that was recreated shorter: both streams are uploaded again from the start.
    Vector<FileChunk> rawChunks = MetricsReader.readChunkIndex(config.rawChunkIndexFile);
    MetricsUtil.deleteFile(config.rawChunkIndexFile);
    // Rewrites the raw index with only its first chunk, so it is now shorter than the uploaded
    // offset.
    new RecordWriter<FileChunk>(config.rawChunkIndexFile).appendAndFlush(rawChunks.get(0));
    engine.uploader.uploadNoThrow();
    raw = list(s3, engine.uploader.s3rawDir);
    // After the re-upload the data object holds only that first chunk's bytes.
    assertEquals(rawChunks.get(0).getEnd(), (long) raw.firstEntry().getValue());
    state = MetricsReader.readS3UploadStateFile(config.s3UploadStateFile);
    assertEquals(MetricsUtil.getFileLength(config.rawChunkIndexFile), state.getRawOffset());
    assertEquals(MetricsUtil.getFileLength(config.aggChunkIndexFile), state.getAggOffset());
    assertEquals(2, list(s3, engine.uploader.s3aggDir).size());
    engine.shutdown();
  }

  @Test
  public void readsBackWhatWasWritten() throws Exception {
    SessionS3Client session = session();
    String dir = newDir();
    File file = tmp.newFile("data.bin");
    byte[] data = new byte[1500];
    new Random(7).nextBytes(data);
    // The seeded Random makes the bytes repeatable; the file first holds only 1000 of the 1500.
    Files.write(file.toPath(), Arrays.copyOf(data, 1000));

    S3ChunkOutputStream out = new S3ChunkOutputStream(dir, session);
    // write returns true when the chunks and the index were stored.
    assertTrue(out.write(new Vector<FileChunk>(Arrays.asList(chunk(file.getPath(), 0, 400, 10),
        chunk(file.getPath(), 400, 1000, 20)))));
    S3ChunkInputStream in = new S3ChunkInputStream(dir, session);
    Vector<FileChunk> chunks = in.read();
    // The two adjacent chunks read back as one chunk of 1000 bytes with the same content.
    assertEquals(1, chunks.size());
    assertArrayEquals(Arrays.copyOf(data, 1000), readChunk(chunks.get(0)));
    // A second read finds nothing new.
    assertTrue(in.read().isEmpty());

    // The file grows to 1500 bytes and only the range 1000–1500 is written as a new chunk.
    Files.write(file.toPath(), data);
    assertTrue(out.write(new Vector<FileChunk>(Arrays.asList(chunk(file.getPath(), 1000, 1500, 30)))));
    chunks = in.read();
    assertEquals(1, chunks.size());
    assertArrayEquals(Arrays.copyOfRange(data, 1000, 1500), readChunk(chunks.get(0)));
    // A new output stream over the same folder rebuilds its length, 1500 bytes, from what is
    // already stored.
    assertEquals(1500, new S3ChunkOutputStream(dir, session).length());
  }

  @Test
  public void writesObjectsThroughHadoopsS3Scheme() throws Exception {
    String dir = newDir() + "/";
    // The arguments 0 and 1 yield objects of 0 and 8 MB, as the assertions below check.
    AdhocTest.createS3Object(dir + "test_0MB", 0);
    AdhocTest.createS3Object(dir + "test_8MB", 1);
    TreeMap<String, Long> objects = list(session().s3Client(), dir);
    assertEquals(Long.valueOf(0), objects.get("test_0MB"));
    assertEquals(Long.valueOf(8 << 20), objects.get("test_8MB"));
  }

  @Test
  public void splitsLargeInputsInto128MBObjects() throws Exception {
    SessionS3Client session = session();
    String dir = newDir();
    File file = tmp.newFile("big.bin");
    try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
      // A zero-filled file just 10 bytes longer than chunkSplitSize.
      f.setLength(S3ChunkOutputStream.chunkSplitSize + 10);
    }
    S3ChunkOutputStream out = new S3ChunkOutputStream(dir, session);
    // The first two chunks fill exactly chunkSplitSize and end up in one object; the last 10 bytes
    // go into a second.
    assertTrue(out.write(new Vector<FileChunk>(Arrays.asList(chunk(file.getPath(), 0, 100, 1),
        chunk(file.getPath(), 100, S3ChunkOutputStream.chunkSplitSize, 2),
        chunk(file.getPath(), S3ChunkOutputStream.chunkSplitSize, S3ChunkOutputStream.chunkSplitSize + 10, 3)))));
    assertEquals(2, out.s3Chunks.size());
    assertEquals(S3ChunkOutputStream.chunkSplitSize, out.s3Chunks.get(0).getEnd());
    TreeMap<String, Long> objects = list(session.s3Client(), dir);
    // The 10-byte object is chunk_3.bin, matching the last chunk's maxTime of 3.
    assertEquals(Long.valueOf(10), objects.get("chunk_3.bin"));
  }

  @Test
  public void removesOrphansAndGivesUpOnMissingKeys() throws Exception {
    SessionS3Client session = session();
    String dir = newDir();
    File file = tmp.newFile("data.bin");
    Files.write(file.toPath(), new byte[100]);
    // One 100-byte chunk with maxTime 5, which is stored as chunk_5.bin.
    new S3ChunkOutputStream(dir, session).write(new Vector<FileChunk>(Arrays.asList(chunk(file.getPath(), 0, 100, 5))));
    S3Path orphan = S3Path.parse(S3Path.combine(dir, "chunk_4.bin"));
    // An object that the index does not list.
    session.s3Client().putObject(orphan.s3bucket, orphan.s3key, "left over");
    // Just opening a new output stream over the folder removes the unlisted object.
    new S3ChunkOutputStream(dir, session);
    assertEquals(Arrays.asList("chunk_5.bin", "chunk_index.bin"), new Vector<String>(list(session.s3Client(), dir).keySet()));

    // A missing key is no reason to retry: it fails at once and removes the local copy.
    File local = tmp.newFile("local.bin");
    MetricsSaver.StopWatch watch = new MetricsSaver.StopWatch();
    // download returns false for the missing key.
    assertFalse(ChunkUtil.download(session.s3Client(), S3Path.combine(dir, "none.bin"), local.getPath()));
    // Under a second, so no retry delay was spent.
    assertTrue(watch.elapsedTime() < 1000);
    // The local file created just before is deleted.
    assertFalse(local.exists());
    // An empty folder reads as no chunks.
    assertTrue(new S3ChunkInputStream(newDir(), session).read().isEmpty());
  }

  @Test
  public void keepsAFreshLocalCopyAndReleasesItsConnection() throws Exception {
    SessionS3Client session = session();
    S3Path object = S3Path.parse(S3Path.combine(newDir(), "object.bin"));
    session.s3Client().putObject(object.s3bucket, object.s3key, "content");
    // A client with a single connection and a 1 s connect timeout: the second and third downloads
    // need the first one's connection back in the pool.
    AmazonS3Client oneConnection = new AmazonS3Client(Credentials.newInstance(tmp.getRoot() + "/credentials.json"),
        new ClientConfiguration().withMaxConnections(1).withConnectionTimeout(1000));
    String local = tmp.getRoot() + "/object.bin";
    for (int i = 0; i < 3; i++) {
      assertTrue(ChunkUtil.download(oneConnection, object.path, local));
    }
    assertEquals("content", MetricsUtil.readFileAsString(local));
  }

  @Test
  public void compactionLeavesTheIndexedObjectsIntactWhenTheIndexUploadFails() throws Exception {
    // An array, so the anonymous client can see the flag change after it is built.
    final boolean[] refuseIndex = {false};
    // Called only to write the credentials file.
    session();
    final String credentials = tmp.getRoot() + "/credentials.json";
    // Refuses any put of a key ending in chunk_index.bin once the flag is set; every other put
    // goes through.
    final AmazonS3Client s3 = new AmazonS3Client(Credentials.newInstance(credentials)) {
      @Override
      public PutObjectResult putObject(PutObjectRequest request) {
        if (refuseIndex[0] && request.getKey().endsWith("chunk_index.bin")) {
          throw new AmazonClientException("refused");
        }
        return super.putObject(request);
      }
    };
    // A session that hands out the refusing client.
    SessionS3Client session = new SessionS3Client(credentials, bucket, "") {
      @Override
      public synchronized AmazonS3Client s3Client() {
        return s3;
      }
    };
    String dir = newDir();
    File file = tmp.newFile("data.bin");
    byte[] data = new byte[160];
    new Random(3).nextBytes(data);
    Files.write(file.toPath(), data);
    S3ChunkOutputStream out = new S3ChunkOutputStream(dir, session);
    // 16 separate 10-byte chunks, with maxTime 1 to 16.
    for (int i = 0; i < 16; i++) {
      out.write(new Vector<FileChunk>(Arrays.asList(chunk(file.getPath(), i * 10, i * 10 + 10, i + 1))));
    }
    // A mature chunk after them makes the 16 small ones a burst to merge.
    out.s3Chunks.add(chunk(S3Path.combine(dir, "chunk_99.bin"), 160, 160 + (40 << 20), 99));
    // From here on, every index upload fails, so compact cannot publish a new index.
    refuseIndex[0] = true;
    out.compact();

    // A reader must still find the 16 original chunks and their bytes; the added chunk_99 entry
    // lived only in out's memory.
    Vector<FileChunk> chunks = new S3ChunkInputStream(dir, session).read();
    assertEquals(16, chunks.size());
    for (int i = 0; i < 16; i++) {
      assertArrayEquals(Arrays.copyOfRange(data, i * 10, i * 10 + 10), readChunk(chunks.get(i)));
    }
  }

  @Test
  public void picksOneBurstOfSmallChunksToCompact() {
    long mb = 1 << 20;
    Vector<FileChunk> chunks = new Vector<FileChunk>();
    // Sizes: 40 MB, eight 1-byte chunks, 40 MB, then 1 byte; each chunk starts where the previous
    // one ends.
    for (long size : new long[] {40 * mb, 1, 1, 1, 1, 1, 1, 1, 1, 40 * mb, 1}) {
      long begin = chunks.isEmpty() ? 0 : chunks.lastElement().getEnd();
      chunks.add(chunk("c", begin, begin + size, 1));
    }
    ChunkBurst burst = ChunkBurst.computeMergeChunkBurst(chunks);
    // The burst covers positions 1 up to 9, with 9 excluded: the eight small chunks between the
    // large ones. The final 1-byte chunk is not taken.
    assertEquals(1, burst.begin);
    assertEquals(9, burst.end);
    assertEquals(8, burst.count);

    // Seven small chunks are too few, unless they fill 32 MB; a burst stops before 64 MB.
    chunks.remove(1);
    // Seven bytes in seven chunks: no burst.
    assertNull(ChunkBurst.computeMergeChunkBurst(chunks));
    Vector<FileChunk> large = new Vector<FileChunk>();
    for (int i = 0; i < 5; i++) {
      // Five adjacent chunks of 20 MB each.
      large.add(chunk("c", i * 20 * mb, (i + 1) * 20 * mb, 1));
    }
    burst = ChunkBurst.computeMergeChunkBurst(large);
    assertEquals(0, burst.begin);
    assertEquals(3, burst.count);
    // Three chunks make 60 MB; a fourth would reach 80 MB.
    assertEquals(60 * mb, burst.length);
  }
}
