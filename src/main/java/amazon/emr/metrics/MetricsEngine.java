/*
 * Runs a recurring cycle that picks up newly appended raw metric file chunks and parses them in
 * parallel into per-instance processors. It then aggregates at 10, 60 and 300 second intervals,
 * writes the produced records to aggregated chunks, and appends a snapshot of processor cursors to
 * an engine state file. At construction it restores from the last snapshot in that file by
 * replaying raw and aggregated chunks inside cache windows, and only then schedules cycles. The
 * instances map, engineCursor and engineState are shared by the scheduled cycle, the worker-pool
 * tasks and the query methods. Every ten cycles an uploader copies newly indexed chunks to S3 and
 * records how far each index file has been uploaded.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.EngineState;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.MetricProtos.ProcessorState;
import amazon.emr.MetricProtos.S3UploadState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable so the scheduler can call run() as the body of each cycle. A pool of ten
 * worker threads parses chunks and runs per-instance interval processing inside that cycle.
 */
class MetricsEngine implements Runnable {
    static final Logger logger = LoggerFactory.getLogger(MetricsEngine.class);
    public final MetricsConfig config;
    HashMap<String, InstanceProcessor> instances;
    InstanceProcessor globalProcessor;
    ChunkDetector chunkDetector;
    ExecutorService executorService;
    /**
     * One scheduler thread drives the periodic cycle. The worker pool below does the parallel
     * parsing and processing.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set while run() is doing cycle work, so a call that arrives during a cycle is skipped. It is
     * cleared after both the success path and the caught-exception path.
     */
    private boolean runPending;
    /**
     * Incremented on every call to run(), including skipped ones, so the modulo checks for uploads
     * and state printing count calls rather than completed cycles.
     */
    private int cycle;

    // persistent state
    EngineState engineState;                  // last state persisted
    /**
     * Processing bound handed to every processor in a cycle. It is recomputed each cycle by
     * computeNewEngineCursor, and the default processor cursors are derived from it.
     */
    long engineCursor;                        // last checkpoint timestamp
    /**
     * Consecutive failures only: reset after any successful cycle. The process exits once the
     * count passes 10.
     */
    int numFailedCycles;                      // number of failed cycles

    // metrics processors registry
    HashMap<String, MetricsProcessorBase> processors;

    /**
     * Writes every record produced in a cycle to the aggregated chunk files and their index.
     */
    OutputChunkWriter outputWriter;

    // Writer for the engine state file.
    RecordWriter<EngineState> engineStateWriter;

    /**
     * Created eagerly, but it opens its S3 session and streams only on the first upload.
     */
    ChunkStreamUploader uploader;

    // Limit file size at 64 MB
    private final static long MaxEngineStateFileLength = 64 << 20;

    // At most 2 minutes late data arrival ?
    public final static int LateArrivalGracePeriod = 120 * 1000;

    // run the engine cycle every 20 seconds
    private final static long EngineCycleSec = 20;

    /**
     * Order matters: the directories must exist before the writers use them. The "global"
     * processor is created first so it sits in instances before any replay. restoreState() must
     * finish before scheduling, because the first cycle starts with zero delay and reads the same
     * state.
     */
    protected MetricsEngine(MetricsConfig config) throws Exception {
        this.config = config;
        MetricsUtil.ensureDir(config.rootDir);
        MetricsUtil.ensureDir(config.rawDir);

        instances = new HashMap<String, InstanceProcessor>();
        globalProcessor = ensureInstanceProcessor("global");
        chunkDetector = new ChunkDetector(config);
        processors = new HashMap<String, MetricsProcessorBase>();
        outputWriter = new OutputChunkWriter(config.aggDir, config.aggChunkIndexFile);
        engineStateWriter = new RecordWriter<EngineState>(config.engineStateFile);
        cycle = 0;
        runPending = false;
        numFailedCycles = 0;
        uploader = new ChunkStreamUploader();

        // thread pool for processing input records in parallel
        executorService = Executors.newFixedThreadPool(10);

        // restore instances and processor state from engine state and timestamps of the raw and aggregated streams
        restoreState();
        // When cycles are disabled, the engine only restores state and answers queries; no chunks
        // are detected, written or uploaded.
        boolean disableEngineCycle = MetricsConfig.disableEngineCycle;
        if (!disableEngineCycle) {
            scheduler.scheduleAtFixedRate(this, 0, EngineCycleSec, TimeUnit.SECONDS);
        }
        logger.info("Started metrics engine{}", (disableEngineCycle ? " in read-only mode" : ""));
    }

    @Override
    public void run() {
        // Counted before the pending check, so a skipped call still consumes a cycle number.
        cycle++;
        logger.info("enter cycle {}", cycle);
        if (runPending) {
            logger.info("run already pending, skip cycle {}", cycle);
            return;
        }
        runPending = true;
        try {
            doCycleWork(cycle);
            // Only reached when doCycleWork returns normally; one good cycle resets the failure
            // streak.
            numFailedCycles = 0;

            // Upload chunk streams every 10 cycles (approximately 3 minutes)
            if (cycle % 10 == 0) {
                // Runs on cycles 10, 20, 30 and so on, after the cycle work, so the index files
                // already include this cycle's chunks. Upload errors are logged inside and do not
                // count as failed cycles.
                uploader.uploadNoThrow();
            }
            logger.info("completed cycle {}", cycle);
        } catch (Exception e) {
            numFailedCycles++;
            logger.error("doCycleWork {} error {}", cycle, e);
            // The eleventh consecutive failure terminates the JVM with status 1.
            if (numFailedCycles > 10) {
                logger.error("Exit after {} consecutive failed engine cycles", numFailedCycles);
                System.exit(1);
            }
        }
        runPending = false;
    }

    long cursor() {
        return engineCursor;
    }

    // Function to compute cache duration for aggregate streams.
    public static long getOutputCacheDuration(int interval) {
        // Thresholds are checked from the largest down. For example, 300 gives 2,592,000,000 ms
        // (30 days), 60 gives 172,800,000 ms, 10 gives 36,000,000 ms, and anything below 10 gives
        // 600,000 ms.
        if (interval >= 300) {
            return 30 * 24 * 3600 * 1000L; // cache 1 month
        } else if (interval >= 60) {
            return 2 * 24 * 3600 * 1000L; // cache 2 days
        } else if (interval >= 10) {
            return 10 * 3600 * 1000L; // cache 10 hours
        } else {
            return 10 * 60 * 1000L; // cache 10 minute
        }
    }

    // Function to compute cache duration for raw streams
    public static long getInputCacheDuration(int interval) {
        // Only intervals of 10 seconds or less keep raw input, for 500,000 ms. All larger
        // intervals return 0.
        if (interval <= 10) {
            return 500 * 1000L;
        } else {
            return 0L;
        }
    }

    public void shutdown() {
        logger.info("shutdown metrics engine");
        // shutdown() stops new submissions and scheduling but does not wait for or interrupt a
        // cycle already running.
        executorService.shutdown();
        scheduler.shutdown();
    }

    public void register(MetricsProcessorBase base) {
        // Keyed by base.id. A duplicate id throws and leaves the already registered processor in
        // place.
        synchronized(processors) {
            if (processors.containsKey(base.id)) {
                throw new RuntimeException("Duplicate processor " + base.id);
            }
            processors.put(base.id, base);
        }
    }

    public MetricsProcessorBase getProcessor(EmrMetricKey key) {
        // The key is reduced to its stream id, so keys that map to the same stream id share one
        // processor. Returns null when none is registered.
        String streamId = MetricsUtil.getStreamId(key);
        synchronized(processors) {
            return processors.get(streamId);
        }
    }

    /**
     * New cycle work, core logic
     *
     * @param cycle
     */
    public void doCycleWork(int cycle) throws Exception {
        // Detect new file chunks
        Vector<FileChunk> newFileChunks = chunkDetector.DetectNewChunks();
        logger.info("Cycle {} detected {} new file chunks", cycle, newFileChunks.size());

        // parse raw streams for new file chunks
        Vector<RawChunkTask> tasks = new Vector<RawChunkTask>();
        for (FileChunk chunk : newFileChunks) {
            RawChunkTask task = new RawChunkTask(chunk);
            tasks.add(task);
        }
        // invokeAll blocks until every task ends. The returned futures are ignored; each task
        // reports through its own fields instead.
        executorService.invokeAll(tasks); // Parse raw chunks in parallel

        Vector<FileChunk> finishedChunks = new Vector<FileChunk>();
        long minRawInputTime = 0L;
        long maxRawInputTime = 0L;
        for (RawChunkTask task : tasks) {
            // A chunk is committed up to its last record read; the rest is detected again.
            if (task.end == task.chunk.getBegin()) {
                continue;
            }
            // Builds a copy of the detected chunk whose end is the offset after the last
            // dispatched record. For example, a chunk detected as 1000..8192 whose reader stopped
            // after a record ending at 4096 is committed as 1000..4096. This happens even when the
            // task failed partway.
            FileChunk.Builder chunkBuilder = FileChunk.newBuilder();
            chunkBuilder.mergeFrom(task.chunk);
            chunkBuilder.setEnd(task.end);
            chunkBuilder.setMinTime(task.minTime);
            chunkBuilder.setMaxTime(task.maxTime);
            finishedChunks.add(chunkBuilder.build());
            if (minRawInputTime == 0L || minRawInputTime < task.minTime) {
                minRawInputTime = task.minTime;
            }
            // Tracks the latest record time among committed chunks. It stays 0 when nothing was
            // committed, which makes computeNewEngineCursor fall back to the wall clock.
            if (maxRawInputTime == 0L || maxRawInputTime < task.maxTime) {
                maxRawInputTime = task.maxTime;
            }
        }

        // persist raw stream index for processed chunks.
        chunkDetector.commitChunks(finishedChunks);

        // Recomputed after the commit and before any interval processing, so every processor in
        // this cycle sees the same bound.
        engineCursor = computeNewEngineCursor(maxRawInputTime);

        // all records produced in this cycle, written to the output chunks
        Vector<EmrMetricRecord> outputRecords = new Vector<EmrMetricRecord>();

        // Interval 10 first

        Vector<ProcessTask> processTasks = new Vector<ProcessTask>();
        // Interval 10 runs in parallel, one task per instance. Each task has its own output
        // vector, so no list is shared between threads.
        for (InstanceProcessor p : instances.values()) {
            ProcessTask pt = new ProcessTask(p, 10);
            processTasks.add(pt);
        }
        executorService.invokeAll(processTasks);
        Vector<EmrMetricRecord> records = new Vector<EmrMetricRecord>();
        for (ProcessTask pt : processTasks) {
            records.addAll(pt.output);
        }
        logger.info("interval10  produced {} records", records.size());
        // Each 10-second result is fed back as input to the processor of its instance, creating
        // one if needed, so the 60-second pass below can aggregate it.
        for (EmrMetricRecord r : records) {
            InstanceProcessor p = ensureInstanceProcessor(r.getKey().getInstanceId());
            p.dispatchInput(r);
        }
        outputRecords.addAll(records);

        // interval 60
        records = new Vector<EmrMetricRecord>();
        // The 60 and 300 passes run on this thread, one instance after another, appending to a
        // single vector.
        for (InstanceProcessor p : instances.values()) {
            p.process(engineCursor, 60, records);
        }
        logger.info("interval60  produced {} records", records.size());
        // 60-second results are fed back in the same way so the 300-second pass can consume them.
        for (EmrMetricRecord r : records) {
            InstanceProcessor p = ensureInstanceProcessor(r.getKey().getInstanceId());
            p.dispatchInput(r);
        }
        outputRecords.addAll(records);

        // interval 300
        records = new Vector<EmrMetricRecord>();
        for (InstanceProcessor p : instances.values()) {
            p.process(engineCursor, 300, records);
        }

        logger.info("interval300 produced {} records", records.size());
        // 300-second results are not fed back. All three intervals' outputs go out in one write.
        outputRecords.addAll(records);
        outputWriter.write(outputRecords);

        // The snapshot is taken only after the output write has returned, so the persisted cursors
        // never describe records that were not written.
        engineState = getState();
        // Checked against the 64 MB limit before appending. The restore path only needs the last
        // record in the file.
        MetricsUtil.backupFileAndRecreate(config.engineStateFile, MaxEngineStateFileLength);
        engineStateWriter.appendAndFlush(engineState);

        // Show engine state every 10 cycles
        if (cycle % 10 == 1) {
            showState(engineState, null);
        }

        // Trace output contents
        List<String> traceids = MetricsConfig.traceids;
        // When trace ids are configured, only processors whose stream id is in the list are
        // printed, on every cycle.
        if (traceids != null) {
            showState(engineState, traceids);
        }
    }

    private long computeNewEngineCursor(long maxRawInputTime) {
        // With no new raw data the result is wall clock minus the grace period, and the
        // no-backwards check below is bypassed.
        if (maxRawInputTime == 0) {
            return System.currentTimeMillis() - LateArrivalGracePeriod;
        }
        // use maxRawInputTime (capped at the current time) minus the grace period, never moving the cursor backwards
        long newEngineCursor = ((maxRawInputTime > 0 && maxRawInputTime <= System.currentTimeMillis())
                ? maxRawInputTime : System.currentTimeMillis());
        // Example: engineCursor 1,000,000 and maxRawInputTime 1,500,000 (not in the future) give
        // 1,380,000, which is larger and is taken. A candidate at or below the current cursor
        // keeps the cursor where it is.
        if (newEngineCursor - LateArrivalGracePeriod > engineCursor) {
            return newEngineCursor - LateArrivalGracePeriod;
        }
        return engineCursor;
    }

    /*
     * Print processors state, optionally only for the given stream ids
     */
    public static void showState(EngineState s, List<String> traceids) {
        logger.info("engine_state cursor {}", MetricsUtil.getTimeStr(s.getCursor()));
        for (ProcessorState ps : s.getProcessorsList()) {
            if (traceids != null) {
                if (!traceids.contains(MetricsUtil.getStreamId(ps.getKey()))) {
                    continue;
                }
            }
            // Goes to standard output, not the logger: input cursor, output cursor, output time
            // and stream id, one line per processor.
            System.out.format("  ic:%14d oc:%14d %s %s\n",
                              ps.getInputCursor(),
                              ps.getOutputCursor(),
                              MetricsUtil.getTimeStr(ps.getOutputCursor()),
                              MetricsUtil.getStreamId(ps.getKey()));
        }
    }

    /*
     * Restore the engine state from persistent file
     */
    void restoreState() throws Exception {
        // A missing or empty state file yields null.
        engineState = loadLastStateFromFile();
        if (engineState == null) {
            logger.info("No engine state found, create from scratch");
            // A fresh start has cursor 0 and no processor entries, so every getProcessorState call
            // returns defaults and no chunks are replayed.
            EngineState.Builder builder = EngineState.newBuilder();
            builder.setTime(System.currentTimeMillis());
            builder.setCursor(0L);
            engineState = builder.build();
            engineCursor = 0L;
            return;
        }

        // Raw replay runs before aggregated replay, and both use the worker pool. Processors are
        // created on demand from the records they read.
        engineCursor = engineState.getCursor();
        logger.info("Try to restore metrics engine to {} cursor:{}", MetricsUtil.getTimeStr(engineState.getTime()), engineState.getCursor());
        showState(engineState, null);

        // restore instances and processors from raw metric streams
        restoreRawStreams();

        // restore processors from output streams
        restoreAggregatedStreams();
        logger.info("Metrics engine restored to cursor {}", MetricsUtil.getTimeStr(engineState.getCursor()));
    }

    /**
     * Scan engine state file to find the last state
     */
    EngineState loadLastStateFromFile() throws Exception {
        // The stream is closed on every path. A null resource is allowed in try-with-resources and
        // simply is not closed.
        try (InputStream stream = openStateFile()) {
            if (stream == null) {
                return null;
            }

            EngineState currentState = null;
            EngineState lastState = null;
            // Reads length-delimited records until parseDelimitedFrom returns null at end of
            // stream; the last complete record wins.
            while (true) {
                currentState = EngineState.parseDelimitedFrom(stream);
                if (currentState == null) {
                    break;
                }
                lastState = currentState;
            }
            return lastState;
        }
    }
    
    public InputStream openStateFile() throws Exception {
        // Returns null when the file is absent. The caller owns the returned stream and must close
        // it.
        if (!MetricsUtil.fileExists(config.engineStateFile)) {
            logger.info("Engine state file does NOT exist {}", config.engineStateFile);
            return null;
        }

        InputStream stream = null;
        if (config.hdfs) {
            // Uses a default Hadoop Configuration to resolve the file system when HDFS is
            // configured.
            FileSystem fs = FileSystem.get(new Configuration());
            Path path = new Path(config.engineStateFile);
            stream = fs.open(path);
        } else {
            stream = new FileInputStream(config.engineStateFile);
        }

        return stream;
    }

    /**
     * construct current metrics engine state
     */
    EngineState getState() {
        Vector<ProcessorState> processorsStates = new Vector<ProcessorState>();

        EngineState.Builder builder = EngineState.newBuilder();
        builder.setTime(System.currentTimeMillis());
        builder.setCursor(engineCursor);

        // Every instance adds the states of its own processors to one shared list.
        for (InstanceProcessor p : instances.values()) {
            p.getProcessorStates(processorsStates);
        }

        for (ProcessorState ps : processorsStates) {
            // Default states are left out to keep the snapshot small; getProcessorState
            // regenerates them for any key that is missing.
            if (stateIsDefault(ps)) {
                continue;
            }
            builder.addProcessors(ps);
        }

        return builder.build();
    }

    /**
     * Get processor state from last persisted state
     */
    public ProcessorState getProcessorState(EmrMetricKey key) {
        // Linear search of the last persisted snapshot, which is refreshed at the end of each
        // cycle.
        for (ProcessorState ps : engineState.getProcessorsList()) {
            if (ps.getKey().equals(key)) {
                return ps;
            }
        }

        // return default state
        ProcessorState.Builder builder = ProcessorState.newBuilder();
        builder.setKey(key);
        builder.setInputCursor(getDefaultInputCursor(key.getInterval()));
        builder.setOutputCursor(getDefaultOutputCursor(key.getInterval()));
        return builder.build();
    }

    /**
     * interval start time containing the engine cursor.
     */
    long getDefaultInputCursor(int interval) {
        return IntervalAggregator.TimeInterval.getIntervalStart(engineCursor, interval);
    }

    long getDefaultOutputCursor(int interval) {
        // Clamped at 0, so while engineCursor is smaller than the cache duration (for example on a
        // fresh start) the default is 0.
        return Math.max(0L, engineCursor - getOutputCacheDuration(interval));
    }

    /**
     * Check if the processor state is the default state. If so, we can skip
     * persisting the state.
     */
    boolean stateIsDefault(ProcessorState s) {
        long defaultInputCursor = getDefaultInputCursor(s.getKey().getInterval());
        // The input cursor must match exactly.
        if (s.getInputCursor() != defaultInputCursor) {
            logger.info(String.format("non-default inputCursor %d %d %s",
                                      s.getInputCursor(), (s.getInputCursor() - defaultInputCursor),
                                      MetricsUtil.getStreamId(s.getKey())));
            return false;
        }
        // At this point we cannot compute the exact default outputCursor. We just determine if it
        // is within 50% of the default outputCursor
        long outputCacheDuration = getOutputCacheDuration(s.getKey().getInterval());
        long defaultOutputCursor = getDefaultOutputCursor(s.getKey().getInterval());
        // Anything at or above the default minus half the cache duration counts as default,
        // including values above the default. For interval 300 the tolerance is 1,296,000,000 ms
        // below the default.
        if (s.getOutputCursor() < (defaultOutputCursor - 0.5 * outputCacheDuration)) {
            return false;
        }
        return true;
    }

    public Set<String> getInstanceIds() {
        // The map's live key view: it reflects instances added later.
        return instances.keySet();
    }

    public InstanceProcessor getInstanceProcessor(String instanceId) {
        return instances.get(instanceId);
    }

    public Vector<EmrMetricRecord> getOutputRecords(EmrMetricKey key) {
        MetricsProcessorBase p = getProcessor(key);
        // An unknown key gives an empty vector rather than null.
        if (p == null) {
            return new Vector<EmrMetricRecord>();
        }
        return p.getOutputRecords();
    }

    public Vector<EmrMetricRecord> getInputRecords(EmrMetricKey key) {
        MetricsProcessorBase p = getProcessor(key);
        if (p == null) {
            return new Vector<EmrMetricRecord>();
        }
        return p.getInputRecords();
    }

    /**
     * Restore raw streams, restore instances and raw metrics processor
     * @throws Exception
     */
    void restoreRawStreams() throws Exception {
        // Without a raw index nothing is replayed; instances are then created only from aggregated
        // replay or from new data.
        if (!MetricsUtil.fileExists(config.rawChunkIndexFile)) {
            logger.info("No raw chunk index file: {}", config.rawChunkIndexFile);
            return;
        }

        // Read and parse raw chunk index.
        Vector<FileChunk> indexedChunks = MetricsReader.readChunkIndex(config.rawChunkIndexFile);
        Vector<FileChunk> mergedChunks = ChunkUtil.mergeChunks(indexedChunks);
        Vector<RawChunkTask> tasks = new Vector<RawChunkTask>();

        long minRawInputTime = getMinRawStreamCursor();
        logger.info("minRawInputTime {} {}", minRawInputTime, MetricsUtil.getTimeStr(minRawInputTime));
        int skipped = 0;
        for (FileChunk chunk : mergedChunks) {
            // A chunk whose maxTime is 0 (no recorded time) is always replayed; only chunks lying
            // wholly before the bound are skipped.
            if (chunk.getMaxTime() != 0 && chunk.getMaxTime() < minRawInputTime) {
                skipped++;
                continue; // skip if the entire chunk is before the minRawInputTime
            }
            tasks.add(new RawChunkTask(chunk));
        }
        logger.info("Skipped {} raw chunks before input cursor {}", skipped, minRawInputTime);
        // Replayed records go to the instance and global processors. Nothing is committed here,
        // and per-task failures are ignored.
        executorService.invokeAll(tasks);
    }

    /**
     * restore aggregated streams starting from last engine output cursor
     */
    void restoreAggregatedStreams() throws Exception {
        if (!MetricsUtil.fileExists(config.aggChunkIndexFile)) {
            logger.info("No agg chunk index file: {}", config.aggChunkIndexFile);
            return;
        }

        // Read and parse aggregated chunk index.
        Vector<FileChunk> indexedChunks = MetricsReader.readChunkIndex(config.aggChunkIndexFile);
        Vector<FileChunk> mergedChunks = ChunkUtil.mergeChunks(indexedChunks);
        Vector<AggChunkTask> tasks = new Vector<AggChunkTask>();

        long minOutputCursor = getMinAggregatedStreamCursor();
        logger.info("minOutputCursor {} {}", minOutputCursor, MetricsUtil.getTimeStr(minOutputCursor));
        for (FileChunk chunk : mergedChunks) {
            // Same rule as for raw chunks: a maxTime of 0 forces replay.
            if (chunk.getMaxTime() != 0 && chunk.getMaxTime() < minOutputCursor) {
                continue; // skip if the entire chunk is before the minOutputCursor
            }
            tasks.add(new AggChunkTask(chunk));
        }

        executorService.invokeAll(tasks);

        int numRecords = 0;
        int numSuccessTasks = 0;
        // Failed tasks are only counted in the log; restoration continues with whatever was read.
        for (AggChunkTask t : tasks) {
            numRecords += t.numRecords;
            if (t.success) {
                numSuccessTasks++;
            }
        }
        logger.info(String.format("restored %d aggregated records, %d/%d tasks succeeded", numRecords, numSuccessTasks, tasks.size()));
    }

    // Compute minimal input cursor for restoring raw streams.
    long getMinRawStreamCursor() {
        // Starts at the engine cursor and moves lower for each processor of interval 10 or less.
        // Example: cursor 2,000,000 and input cursor 1,800,000 give 1,800,000 - 500,000 =
        // 1,300,000.
        long minRawInputTime = engineState.getCursor();
        for (ProcessorState ps : engineState.getProcessorsList()) {
            if (ps.getKey().getInterval() > 10) {
                continue;
            }
            // That last input is limited by the cache time 
            long earliestInputTime = ps.getInputCursor() - getInputCacheDuration(10);
            minRawInputTime = Math.min(minRawInputTime, earliestInputTime);
        }
        return minRawInputTime;
    }

    // Compute minimal output cursor for restoring aggregated streams.
    long getMinAggregatedStreamCursor() {
        // Starts one month (the 300-second cache) before the engine cursor. Each processor above
        // interval 10 can lower it to its input cursor minus its own interval's output cache
        // duration.
        long minOutputCursor = (engineState.getCursor() - getOutputCacheDuration(300));
        for (ProcessorState ps : engineState.getProcessorsList()) {
            if (ps.getKey().getInterval() <= 10) {
                continue;
            }
            long earliestOutputTime = ps.getInputCursor() - getOutputCacheDuration(ps.getKey().getInterval());
            minOutputCursor = Math.min(minOutputCursor, earliestOutputTime);
        }
        return minOutputCursor;
    }

    /**
     * Parse a single raw chunk and update the metrics engine
     */
    class RawChunkTask implements Callable<Boolean> {
        public FileChunk chunk;
        public long minTime;
        public long maxTime;
        /**
         * This offset is committed by doCycleWork, so it decides where the next detection resumes.
         */
        public long end;                      // file offset after the last record dispatched
        public boolean success;

        RawChunkTask(FileChunk c) {
            chunk = c;
            minTime = 0L;
            maxTime = 0L;
            // end starts at begin, so a chunk that yields no record keeps end equal to begin and
            // is not committed.
            end = c.getBegin();
            success = false;
        }

        @Override
        public Boolean call() {
            try (MetricRecordReader reader = new MetricRecordReader(chunk)) {
                InstanceProcessor p = null;
                while (true) {
                    EmrMetricRecord r = reader.read();
                    if (r == null) {
                        break;
                    }
                    // The processor is picked from the first record's instance, and every later
                    // record in the chunk goes to that same processor.
                    if (p == null) { // the first record in the chunk
                        p = ensureInstanceProcessor(r.getKey().getInstanceId());
                    }
                    maxTime = Math.max(maxTime, MetricsUtil.getMaxTimeStamp(r));
                    // 0 means no time seen yet, so the first record sets minTime directly.
                    if (minTime == 0L) {
                        minTime = MetricsUtil.getMinTimeStamp(r);
                    } else {
                        minTime = Math.min(minTime, MetricsUtil.getMinTimeStamp(r));
                    }
                    p.dispatchInput(r); // update instance
                    
                    // Every raw record also feeds the global processor.
                    globalProcessor.dispatchInput(r);
                    // Advanced only after both dispatches, so after an exception it marks the last
                    // fully dispatched record.
                    end = reader.position();
                }
                success = true;
                return true;
            } catch (Exception e) {
                logger.info("ChunkCallable {} exception {}", chunk.getFilePath(), e);
                return false;
            }
        }
    }

    /**
     * Process aggregated records on a single chunk and update the metrics engine
     */
    class AggChunkTask implements Callable<Boolean> {
        public FileChunk chunk;
        public boolean success;
        public int numRecords = 0;

        AggChunkTask(FileChunk c) {
            chunk = c;
            success = false;
            numRecords = 0;
        }

        @Override
        public Boolean call() {
            try (MetricRecordReader reader = new MetricRecordReader(chunk)) {
                while (true) {
                    EmrMetricRecord r = reader.read();
                    if (r == null) {
                        break;
                    }
                    numRecords++;
                    // Progress is logged every 100,000 records for large chunks.
                    if (numRecords % 100000 == 0) {
                        logger.info("Read {} records {}", numRecords, chunk.getFilePath());
                    }
                    // Unlike raw chunks, the instance is looked up for each record.
                    InstanceProcessor p = ensureInstanceProcessor(r.getKey().getInstanceId());
                    p.dispatchInput(r); // update instance
                    // Each record is dispatched as both input and output, so processors recover
                    // their input windows and what they had already emitted.
                    p.dispatchOutput(r); // update processor output
                }
                success = true;
                return true;
            } catch (Exception e) {
                logger.info("ChunkCallable {} exception {}", chunk.getFilePath(), e);
                return false;
            }
        }
    }

    /**
     * Run one instance processor for a single interval and collect its output records
     */
    class ProcessTask implements Callable<Boolean> {
        InstanceProcessor p;
        int interval;
        public final Vector<EmrMetricRecord> output;

        ProcessTask(InstanceProcessor p, int interval) {
            this.p = p;
            this.interval = interval;
            output = new Vector<EmrMetricRecord>();
        }

        @Override
        public Boolean call() {
            try {
                // Reads engineCursor at call time; it is set before the tasks are submitted.
                p.process(engineCursor, interval, output);
                return true;
            } catch (Exception e) {
                // Failure is only logged; the caller still merges whatever is in output.
                logger.info("{} process() exception {}", p.instanceId, e);
                return false;
            }
        }
    }

    /**
     * Lookup "InstanceProcess" for a given instanceId. Create it if not
     * exists.
     */
    InstanceProcessor ensureInstanceProcessor(String instanceId) {
        // Synchronized on the engine because pool threads create instances concurrently while
        // parsing chunks. Repeated calls with one id return the same processor.
        synchronized(this) {
            if (!instances.containsKey(instanceId)) {
                instances.put(instanceId, new InstanceProcessor(this, instanceId));
            }
            return instances.get(instanceId);
        }
    }

    /*
      Upload raw output chunk index and aggregate chunk index to S3.
    */
    class ChunkStreamUploader {
        /**
         * Null until the first upload, when ensureSession creates it.
         */
        SessionS3Client session;
        String s3root;
        String s3rawDir;
        String s3aggDir;
        /**
         * Created on demand and reset to null by initialize(), so they are rebuilt after the
         * remote data is wiped.
         */
        S3ChunkOutputStream rawStream;
        S3ChunkOutputStream aggStream;

        ChunkStreamUploader() {
            session = null;
            rawStream = null;
            aggStream = null;
        }

        // upload to s3 without throwing exceptions
        public void uploadNoThrow() {
            try {
                ensureSession(); // lazy initialization
                long rawChunkIndexLength = MetricsUtil.getFileLength(config.rawChunkIndexFile);
                long aggChunkIndexLength = MetricsUtil.getFileLength(config.aggChunkIndexFile);

                S3UploadState state = MetricsReader.readS3UploadStateFile(config.s3UploadStateFile);
                // Reinitializes when no upload state exists, or when either index file is now
                // shorter than its recorded offset (for example after the file was recreated).
                // This deletes the remote chunks and restarts from offset 0.
                if (state == null ||
                    rawChunkIndexLength < state.getRawOffset() ||
                    aggChunkIndexLength < state.getAggOffset()) {
                    state = initialize();
                }

                // Opened on each upload call and used only if something was written.
                RecordWriter<S3UploadState> stateWriter = new RecordWriter<S3UploadState>(config.s3UploadStateFile);

                // open s3 streams that give the path to the s3 output chunks.
                if (rawStream == null) {
                    rawStream = new S3ChunkOutputStream(s3rawDir, session);
                }

                if (aggStream == null) {
                    aggStream = new S3ChunkOutputStream(s3aggDir, session);
                }

                Assert.assertTrue(rawChunkIndexLength >= state.getRawOffset());
                Assert.assertTrue(aggChunkIndexLength >= state.getAggOffset());

                boolean rawWritten = false;
                boolean aggWritten = false;
                
                // Upload raw chunks.
                if (rawChunkIndexLength > state.getRawOffset()) {
                    // Only the index bytes between the recorded offset and the current length are
                    // read, so each entry is uploaded once after it is committed.
                    Vector<FileChunk> rawChunks = MetricsReader.readChunkIndex(config.rawChunkIndexFile, state.getRawOffset(), rawChunkIndexLength);
                    rawWritten = rawStream.write(rawChunks);
                }

                // Upload agg chunks.
                if (aggChunkIndexLength > state.getAggOffset()) {
                    Vector<FileChunk> aggChunks = MetricsReader.readChunkIndex(config.aggChunkIndexFile, state.getAggOffset(), aggChunkIndexLength);
                    aggWritten = aggStream.write(aggChunks);
                }

                // Update and commit upload state
                if (rawWritten || aggWritten) {
                    S3UploadState.Builder builder = S3UploadState.newBuilder(state);
                    builder.setTime(System.currentTimeMillis());
                    if (rawWritten) {
                        builder.setRawOffset(rawChunkIndexLength);
                    }
                    if (aggWritten) {
                        builder.setAggOffset(aggChunkIndexLength);
                    }
                    S3UploadState newState = builder.build();
                    logger.info(String.format("commit %s rawOffset:%d aggOffet:%d", config.s3UploadStateFile, newState.getRawOffset(), newState.getAggOffset()));
                    stateWriter.appendAndFlush(newState);
                }
            } catch (Exception e) {
                logger.error("Failed to upload to S3 ", e);
            }
        }

        void ensureSession() throws RuntimeException, IOException {
            if (session != null) {
                return;
            }
            // Desktop machines use a credentials file, a fixed bucket and a per-host prefix; other
            // machines use a default session.
            if (MetricsUtil.isDesktopMachine()) {
                // Upload to s3 on desktop for debugging
                String bucket = "jdoe-test";
                String prefix = MetricsUtil.getHostName() + "/";
                session = new SessionS3Client("/home/jdoe/emr/credentials.json", bucket, prefix);
            } else {
                session = new SessionS3Client();
            }

            // Layout: "metrics/" under the session prefix, with "raw" and "agg" below it.
            s3root = S3Path.getPath(session.getBucket(), session.getPrefix() + "metrics/");
            s3rawDir = S3Path.combine(s3root, "raw");
            s3aggDir = S3Path.combine(s3root, "agg");
        }

        /**
         * The zero offsets returned here are not persisted until a later write succeeds.
         */
        S3UploadState initialize() throws IOException {
            logger.info("(Re)Initialize raw and agg chunk streams");
            // Delete raw and agg chunks.
            S3ChunkOutputStream.delete(s3rawDir, session);
            S3ChunkOutputStream.delete(s3aggDir, session);

            // Cleared so that uploadNoThrow creates fresh streams over the emptied locations.
            rawStream = null;
            aggStream = null;

            S3UploadState.Builder builder = S3UploadState.newBuilder();
            builder.setTime(System.currentTimeMillis());
            builder.setRawOffset(0);
            builder.setAggOffset(0);
            return builder.build();
        }
    }
}
