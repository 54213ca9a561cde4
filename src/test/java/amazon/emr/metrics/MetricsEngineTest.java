/*
 * Drives MetricsEngine end to end on raw files written with RecordWriter. It checks the aggregates
 * per stream at 10, 60 and 300 s, the chunk index files, and that a second engine built on the
 * same directory restores the cursor, the processor state and the output. Stream ids take the form
 * instance:process:key:interval; the assertions show that All sums over processes and global sums
 * over instances. The file also unit-tests interval bucketing, IntervalAggregator.merge,
 * ChunkUtil.mergeChunks and stream id parsing.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.metrics.IntervalAggregator.TimeInterval;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsEngineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // A raw record of the saver's form: one value a second from start, the value being the second.
  static EmrMetricRecord rawRecord(String instance, String process, String key, long start, int seconds) {
    EmrMetricRecord.Builder b = EmrMetricRecord.newBuilder().setKey(EmrMetricKey.newBuilder()
        .setInstanceId(instance).setProcess(process).setKey(key).setInterval(0));
    for (int i = 0; i < seconds; i++) {
      // The values run 0..seconds-1, so the first n of them sum to n(n-1)/2, for example 45 for n
      // = 10 and 1770 for n = 60.
      b.addValues(EmrMetricRawValue.newBuilder().setTime(start + i * 1000L).setValue(i));
    }
    return b.build();
  }

  static EmrMetricKey key(String id) {
    return MetricsUtil.getEmrMetricKeyFromId(id);
  }

  /**
   * Returns the first aggregated value of the stream's first output record; the assertion fails
   * when the engine produced no output for id.
   */
  static EmrMetricAggregatedValue first(MetricsEngine engine, String id) {
    Vector<EmrMetricRecord> records = engine.getOutputRecords(key(id));
    assertFalse(id, records.isEmpty());
    return records.firstElement().getValuesEx(0);
  }

  @Test
  public void aggregatesRawFilesAndRestoresAfterRestart() throws Exception {
    // With the background cycle off, only the explicit doCycleWork call below moves the engine
    // forward.
    MetricsConfig.disableEngineCycle = true;
    MetricsConfig config = new MetricsConfig(false, tmp.getRoot().getPath());
    // Aligned to 300 s and set one hour back, so all 900 s of data lie in the past and the 10, 60
    // and 300 s buckets all begin exactly at start.
    long start = TimeInterval.getIntervalStart(System.currentTimeMillis(), 300) - 3600 * 1000L;
    MetricsUtil.ensureDir(config.rawDir);
    // The first file takes a Vector and the second a single record, so both appendAndFlush forms
    // are covered.
    new RecordWriter<EmrMetricRecord>(config.rawDir + "/i-1_00011_raw.bin")
        .appendAndFlush(new Vector<EmrMetricRecord>(Arrays.asList(rawRecord("i-1", "P", "k", start, 900))));
    new RecordWriter<EmrMetricRecord>(config.rawDir + "/i-2_00022_raw.bin")
        .appendAndFlush(rawRecord("i-2", "Q", "k", start, 900));

    MetricsEngine engine = new MetricsEngine(config);
    engine.doCycleWork(1);
    // The cursor waits two minutes behind the last value.
    assertEquals(start + 899 * 1000L - MetricsEngine.LateArrivalGracePeriod, engine.cursor());

    EmrMetricAggregatedValue v10 = first(engine, "i-1:P:k:10");
    assertEquals(start, v10.getStart());
    assertEquals(start + 10000, v10.getStop());
    // The first 10 s bucket of i-1 holds the values 0..9: count 10, sum 45.
    assertEquals(10, v10.getCount());
    assertEquals(45, v10.getSum());
    assertEquals(10, first(engine, "i-2:All:k:10").getCount());
    // i-1 has only process P, so its All stream at 60 s counts the same 60 values.
    assertEquals(60, first(engine, "i-1:All:k:60").getCount());
    assertEquals(1770, first(engine, "i-1:P:k:60").getSum());
    EmrMetricAggregatedValue global = first(engine, "global:All:k:300");
    // The global 300 s bucket merges both instances: 2 × 300 values, each instance adding 0 + … +
    // 299 = 44850.
    assertEquals(600, global.getCount());
    assertEquals(2 * 44850, global.getSum());
    // Only i-2 has process Q, so global:Q counts just its 300 values.
    assertEquals(300, first(engine, "global:Q:k:300").getCount());
    // The cursor is 779 s after the start: 77 whole buckets of 10 s, 12 of 60 s, 2 of 300 s.
    assertEquals(77, engine.getOutputRecords(key("i-1:P:k:10")).size());
    assertEquals(12, engine.getOutputRecords(key("global:All:k:60")).size());
    assertEquals(2, engine.getOutputRecords(key("i-2:Q:k:300")).size());
    // i-1 never reported process Q, so that stream has no output.
    assertTrue(engine.getOutputRecords(key("i-1:Q:k:10")).isEmpty());
    // The ids include global alongside both instances; the TreeSet sorts them so the order they
    // come back in does not matter.
    assertEquals(Arrays.asList("global", "i-1", "i-2"), new Vector<String>(new java.util.TreeSet<String>(engine.getInstanceIds())));

    Vector<FileChunk> aggChunks = MetricsReader.readChunkIndex(config.aggChunkIndexFile);
    // One aggregated chunk covers the whole aggregate file as it stands, starting at the first
    // bucket's time.
    assertEquals(1, aggChunks.size());
    assertEquals(MetricsUtil.getFileLength(aggChunks.get(0).getFilePath()), aggChunks.get(0).getEnd());
    assertEquals(start, aggChunks.get(0).getMinTime());
    // One raw chunk for each of the two raw files.
    assertEquals(2, MetricsReader.readChunkIndex(config.rawChunkIndexFile).size());

    // A second engine on the same directory must rebuild everything from disk and match the first
    // stream for stream.
    MetricsEngine restored = new MetricsEngine(config);
    assertEquals(engine.cursor(), restored.cursor());
    for (String id : new String[] {"i-1:P:k:10", "i-2:All:k:60", "global:All:k:300", "global:Q:k:10"}) {
      assertEquals(id, engine.getProcessor(key(id)).getState(), restored.getProcessor(key(id)).getState());
      assertEquals(id, engine.getOutputRecords(key(id)), restored.getOutputRecords(key(id)));
    }
    // The restored engine reports no new chunks, because both raw files are already indexed.
    assertTrue(restored.chunkDetector.DetectNewChunks().isEmpty());
    engine.shutdown();
    restored.shutdown();
  }

  @Test
  public void bucketsAndMergesAggregatedValues() {
    // Rounds down to a multiple of interval seconds: 1700000009999 becomes 1700000000000 for 10 s,
    // 1700000000000 becomes 1699999800000 for 300 s, and interval 0 returns the time unchanged.
    assertEquals(1700000000000L, TimeInterval.getIntervalStart(1700000009999L, 10));
    assertEquals(1699999800000L, TimeInterval.getIntervalStart(1700000000000L, 300));
    assertEquals(1700000000123L, TimeInterval.getIntervalStart(1700000000123L, 0));

    EmrMetricAggregatedValue a = EmrMetricAggregatedValue.newBuilder().setCount(1).setSum(10).setTp90(10)
        .setTp99(10).setNumError(2).build();
    EmrMetricAggregatedValue b = EmrMetricAggregatedValue.newBuilder().setCount(3).setSum(6).setTp90(2)
        .setTp99(6).build();
    // Counts and sums add up: 1 + 3 = 4 and 10 + 6 = 16, so the average is 4. The percentiles come
    // back count-weighted: tp90 = (1·10 + 3·2)/4 = 4 and tp99 = (1·10 + 3·6)/4 = 7. The errors add
    // up to 2 + 0 = 2.
    EmrMetricAggregatedValue m = IntervalAggregator.merge(0, 60000, Arrays.asList(a, b));
    assertEquals(60000, m.getStop());
    assertEquals(4, m.getCount());
    assertEquals(16, m.getSum());
    assertEquals(4.0, m.getAverage(), 1e-9);
    assertEquals(4.0, m.getTp90(), 1e-9);
    assertEquals(7.0, m.getTp99(), 1e-9);
    assertEquals(2, m.getNumError());
    // A merged count of 0 gives an average of 0 instead of a division by zero.
    EmrMetricAggregatedValue errorsOnly = IntervalAggregator.merge(0, 10, Arrays.asList(a.toBuilder().setCount(0).build()));
    assertEquals(0.0, errorsOnly.getAverage(), 1e-9);
  }

  static FileChunk chunk(String path, long begin, long end, long maxTime) {
    // minTime is always maxTime − 5, so the merged minTime shows which chunk was the earliest.
    return FileChunk.newBuilder().setFilePath(path).setBegin(begin).setEnd(end).setMinTime(maxTime - 5)
        .setMaxTime(maxTime).build();
  }

  @Test
  public void mergesContiguousChunksOfEachFile() {
    // The two chunks of a (0–100, 100–250) touch even though b lies between them in the list; the
    // chunks of c (0–10, 20–30) leave a gap.
    Vector<FileChunk> chunks = new Vector<FileChunk>(Arrays.asList(chunk("a", 0, 100, 20),
        chunk("b", 0, 5, 50), chunk("a", 100, 250, 10), chunk("c", 0, 10, 1), chunk("c", 20, 30, 2)));
    Vector<FileChunk> merged = ChunkUtil.mergeChunks(chunks);
    // Five chunks become four: a merges into one, b stays alone, and c stays in two pieces.
    assertEquals(4, merged.size());
    for (FileChunk c : merged) {
      if (c.getFilePath().equals("a")) {
        assertEquals(0, c.getBegin());
        assertEquals(250, c.getEnd());
        // The merged a takes its minTime 5 from its second chunk (10 − 5) and its maxTime 20 from
        // its first.
        assertEquals(5, c.getMinTime());
        assertEquals(20, c.getMaxTime());
      }
    }
    // On their own, c's chunks still stay apart, since 10 ≠ 20.
    assertEquals(2, ChunkUtil.mergeChunks(new Vector<FileChunk>(chunks.subList(3, 5))).size());
  }

  @Test
  public void parsesStreamIds() {
    EmrMetricKey k = MetricsUtil.getEmrMetricKeyFromId("i-1:All:HeapMemoryUsage:10");
    assertEquals("All", k.getProcess());
    assertEquals(10, k.getInterval());
    assertEquals("i-1:All:HeapMemoryUsage:10", MetricsUtil.getStreamId(k));
    // tryGetEmrMetricKeyFromId returns null for null, for an id with too few parts and for a
    // non-numeric interval.
    assertNull(MetricsUtil.tryGetEmrMetricKeyFromId(null));
    assertNull(MetricsUtil.tryGetEmrMetricKeyFromId("i-1"));
    assertNull(MetricsUtil.tryGetEmrMetricKeyFromId("i-1:All:Heap:ten"));
  }
}
