/*
 * Appends data to an S3 folder as a sequence of chunk objects, tracked by an index object,
 * chunk_index.bin, that lists each chunk with its begin and end in the stream. The constructor
 * wipes the local mirror under /mnt/var/lib/s3output, reloads the index from S3 and deletes folder
 * objects the index does not list. write stitches the input chunks into one local file and uploads
 * it, then appends a record to the local index, uploads that, and calls compact. compact merges a
 * run of small adjacent chunks, chosen by ChunkBurst, into one object and rewrites the whole
 * index. s3Chunks and streamLength are the in-memory index that every step reads and updates.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import junit.framework.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output stream abstraction that maps to S3 folder
 * url: s3://bucket/folder/
 * Internally it maps to a local directory.
 * S3ChunkOutputStream will use chunk_index.bin to initialize it stream states,
 * (file length, index of chunks), and keep updating it after writes.
 * A compaction process is triggered if the number of chunks is large enough
 */
public class S3ChunkOutputStream {
    static final Logger logger = LoggerFactory.getLogger(S3ChunkOutputStream.class);

    public S3ChunkOutputStream(String s3dir, SessionS3Client client) throws IOException {
        this.s3ChunkPrefix = "chunk_";
        this.session = client;

        S3Path s3path = S3Path.parse(s3dir);
        this.s3bucket = s3path.s3bucket;
        this.s3dirkey = s3path.s3key;
        this.s3dir = s3dir;
        this.s3ChunkIndexFile = S3Path.combine(s3dir, "chunk_index.bin");

        this.localDir = MetricsUtil.combinePath(s3outputRoot, MetricsUtil.combinePath(this.s3bucket, this.s3dirkey));
        this.s3ChunkIndexFileLocal = MetricsUtil.combinePath(this.localDir, "chunk_index.bin");
        // clean up left over
        MetricsUtil.recursivelyDeleteFolder(this.localDir);
        MetricsUtil.deleteFile(this.s3ChunkIndexFileLocal);
        logger.info("Construct S3ChunkOutputStream localDir {}", localDir);

        MetricsUtil.ensureDir(localDir);

        // read chunk index file to initiate index from a previous session
        s3Chunks = new Vector<MetricProtos.FileChunk>();
        ChunkUtil.download(session.s3Client(), s3ChunkIndexFile, s3ChunkIndexFileLocal);
        if (MetricsUtil.fileExists(s3ChunkIndexFileLocal)) {
            s3Chunks = MetricsReader.readChunkIndex(s3ChunkIndexFileLocal);
            logger.info("{} indexed chunks from {}", s3Chunks.size(), s3ChunkIndexFile);
        } else {
            s3Chunks = new Vector<MetricProtos.FileChunk>();
        }
        // The length is the last chunk's end; a missing or empty index starts the stream at 0.
        streamLength = s3Chunks.size() > 0 ? s3Chunks.lastElement().getEnd() : 0L;
        showIndex();
        // This must follow the index load, since every S3 object not listed in s3Chunks is
        // deleted.
        cleanupOrphanedChunks();
        logger.info(String.format("S3ChunkOutputStream %s chunks:%d length:%d", s3dir, s3Chunks.size(), streamLength));
    }

    long length() {
        return streamLength;
    }

    // inputs of at least this size are written in splits of about this size
    static final long chunkSplitSize = 128 * 1024 * 1024;

    final static String s3outputRoot = "/mnt/var/lib/s3output";

    /**
     * Deletes every object under the folder prefix, from all listing pages.
     */
    public static void delete(String s3dir, SessionS3Client client) throws IOException {
        S3Path s3path = S3Path.parse(s3dir);
        logger.info("delete chunk stream {}", s3dir);
        // The trailing slash limits the listing to keys inside the folder, excluding sibling keys
        // that merely start with the same name.
        for (S3ObjectSummary objectSummary : S3Objects.withPrefix(client.s3Client(), s3path.s3bucket, s3path.s3key + '/')) {
            logger.info("delete {}", S3Path.getPath(s3path.s3bucket, objectSummary.getKey()));
            client.s3Client().deleteObject(new DeleteObjectRequest(s3path.s3bucket, objectSummary.getKey()));
        }
    }

    public void delete() throws IOException {
        if (this.streamLength == 0 && this.s3Chunks.size() == 0) {
            // already empty
            return;
        }
        logger.info("delete {}", s3dir);
        // With the in-memory index cleared, isActiveChunk rejects every object, including
        // chunk_index.bin, so cleanupOrphanedChunks deletes the whole folder from S3.
        this.s3Chunks.clear();
        this.streamLength = 0;
        cleanupOrphanedChunks();
        MetricsUtil.deleteFile(this.s3ChunkIndexFileLocal);
    }

    public boolean writeMergable(Vector<MetricProtos.FileChunk> chunks) throws IOException, InterruptedException {
        // Inputs are first combined by ChunkUtil.mergeChunks and then go through the normal
        // split-and-write path.
        return write(ChunkUtil.mergeChunks(chunks));
    }

    public boolean write(Vector<MetricProtos.FileChunk> chunks) throws IOException, InterruptedException {
        if (chunks.size() == 0) {
            return true;
        }
        long inputSize = 0;
        for (MetricProtos.FileChunk chunk : chunks) {
            inputSize += chunk.getEnd() - chunk.getBegin();
        }

        // if inputSize is big enough, split it. otherwise write as a single chunk
        if (inputSize < chunkSplitSize || chunks.size() < 2) {
            return writeInternal(chunks);
        }

        logger.info("Split {} input chunks into 128MB splits", chunks.size());
        Vector<MetricProtos.FileChunk> curChunks = new Vector<MetricProtos.FileChunk>();
        long curSize = 0;
        for (MetricProtos.FileChunk chunk : chunks) {
            curChunks.add(chunk);
            curSize += chunk.getEnd() - chunk.getBegin();
            // A split closes only once it has reached the size, so it can exceed 128 MB by up to
            // one input chunk.
            if (curSize >= chunkSplitSize) {
                if (!writeInternal(curChunks)) {
                    return false;
                }
                curChunks.clear();
                curSize = 0;
            }
        }
        // write the remainder that did not fill a whole split
        return writeInternal(curChunks);
    }

    // private method does the real work
    private boolean writeInternal(Vector<MetricProtos.FileChunk> chunks) throws IOException, InterruptedException {
        if (chunks.size() == 0) {
            return true;
        }
        // The object is named after the largest max time among the inputs. For example, max times
        // 1000 and 1500 give chunk_1500.bin.
        long maxTime = getMaxTime(chunks);
        String baseName = s3ChunkPrefix + maxTime + ".bin";
        String localChunk = MetricsUtil.combinePath(localDir, baseName);
        String s3Chunk = MetricsUtil.combinePath(s3dir, baseName);
        ChunkUtil.stitchFileChunks(chunks, localChunk);
        boolean success = ChunkUtil.upload(session.s3Client(), localChunk, s3Chunk);
        if (!success) {
            logger.info("Failed to upload {} input chunks", chunks.size());
        } else {
            // write chunk index file and stitched bin file
            MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder();
            builder.setMinTime(getMinTime(chunks));
            builder.setMaxTime(maxTime);
            builder.setFilePath(s3Chunk);
            long length = MetricsUtil.getFileLength(localChunk);
            // The stitched file must hold exactly the sum of the input ranges, or the stream
            // offsets set below would be wrong.
            Assert.assertEquals(getLength(chunks), length);
            // The new chunk takes the range right after the current end, keeping ranges
            // contiguous. For example, streamLength 300 and 50 bytes give [300,350).
            builder.setBegin(streamLength);
            builder.setEnd(streamLength + length);
            builder.setTime(System.currentTimeMillis());
            MetricProtos.FileChunk fileChunk = builder.build();

            // Only the new record is appended locally, but the whole file is uploaded. The local
            // index must therefore already hold every earlier record, which the constructor
            // download and compact's rewrite provide.
            new RecordWriter<MetricProtos.FileChunk>(s3ChunkIndexFileLocal).appendAndFlush(fileChunk);
            // From here success reflects only the index upload. The in-memory index and
            // streamLength advance even if that upload fails.
            success = ChunkUtil.upload(session.s3Client(), s3ChunkIndexFileLocal, s3ChunkIndexFile);
            s3Chunks.add(fileChunk);
            streamLength += length;
        }
        // The stitched local file is deleted on both outcomes; S3 holds the only copy of a new
        // chunk.
        MetricsUtil.deleteFile(localChunk);

        // whether we succeed or not, trigger a compaction
        compact();

        return success;
    }

    void compact() throws IOException, InterruptedException {
        // enough chunks to merge
        if (s3Chunks.size() < 16) {
            return;
        }
        logger.info("Enter compact {} chunks", s3Chunks.size());
        ChunkBurst burst = ChunkBurst.computeMergeChunkBurst(s3Chunks);
        if (burst == null) {
            return;
        }

        Vector<MetricProtos.FileChunk> burstChunks = new Vector<MetricProtos.FileChunk>();
        long maxChunkTime = 0;
        // The chunks in [begin,end) are gathered along with their largest max time, which names
        // both the local stitch file and the merged object.
        for (int i = burst.begin; i < burst.end; ++i) {
            MetricProtos.FileChunk chunk = s3Chunks.get(i);
            logger.info("  {} {}", chunk.getFilePath(), chunk.getEnd());
            burstChunks.add(chunk);
            maxChunkTime = Math.max(maxChunkTime, chunk.getMaxTime());
        }

        logger.info("compact {} chunks total size {}", burst.count, burst.length);

        Vector<ChunkUtil.DownloadChunkTask> results = ChunkUtil.downloadChunks(session.s3Client(), burstChunks, localDir);
        Vector<String> localFiles = new Vector<String>();
        for (ChunkUtil.DownloadChunkTask task : results) {
            if (!task.success) {
                // Any failed download abandons compaction, leaving both the index and S3
                // unchanged.
                return;
            }
            localFiles.add(task.localFile);
        }

        logger.info("{} local files", localFiles.size());
        // Contiguity is required: each chunk's begin must equal the previous chunk's end.
        Assert.assertTrue(mergeable(burstChunks));

        String localChunk = MetricsUtil.combinePath(localDir, "stitch_" + maxChunkTime + ".bin");
        ChunkUtil.stitchFiles(localFiles, localChunk);
        // The stream range in the name keeps the merged object apart from the chunk of the same max
        // time, which the remote index still lists until its upload succeeds.
        String baseName = s3ChunkPrefix + maxChunkTime + "_" + burstChunks.firstElement().getBegin() + "_"
                + burstChunks.lastElement().getEnd() + ".bin";
        String s3Chunk = MetricsUtil.combinePath(s3dir, baseName);
        if (ChunkUtil.upload(session.s3Client(), localChunk, s3Chunk)) {
            // write new index file
            MetricProtos.FileChunk.Builder builder =
                    MetricProtos.FileChunk.newBuilder(ChunkUtil.mergeChunksSameFile(burstChunks));
            builder.setFilePath(s3Chunk);
            MetricProtos.FileChunk burstChunk = builder.build();
            for (int i = burst.begin; i < burst.end; ++i) {
                // Removing at burst.begin count times shifts later chunks down, so the whole range
                // goes. The merged chunk then takes that slot, keeping the index in stream order.
                s3Chunks.remove(burst.begin);
            }
            s3Chunks.add(burst.begin, burstChunk);
            // RecordWriter appends, so the old local index is deleted first and the full updated
            // list is written in its place.
            MetricsUtil.deleteFile(s3ChunkIndexFileLocal);
            new RecordWriter<MetricProtos.FileChunk>(s3ChunkIndexFileLocal).appendAndFlush(s3Chunks);
            // Local files and the old S3 objects are deleted only after the new index is uploaded.
            // Old objects are therefore removed once the remote index no longer lists them.
            if (ChunkUtil.upload(session.s3Client(), s3ChunkIndexFileLocal, s3ChunkIndexFile)) {
                MetricsUtil.deleteFile(localChunk);
                for (String localFile : localFiles) {
                    MetricsUtil.deleteFile(localFile);
                }
                for (MetricProtos.FileChunk chunk : burstChunks) {
                    S3Path s3p = S3Path.parse(chunk.getFilePath());
                    // Skips objects still listed in the index.
                    if (!isActiveChunk(chunk.getFilePath())) {
                        logger.info("delete {}", chunk.getFilePath());
                        session.s3Client().deleteObject(new DeleteObjectRequest(s3p.s3bucket, s3p.s3key));
                    }
                }
            }
        }
        logger.info("after compaction:");
        showIndex();
        ChunkUtil.showS3Recursive(session.s3Client(), s3dir);
    }

    // compare chunk objects in S3 and registered chunks
    void cleanupOrphanedChunks() throws IOException {
        HashMap<String, Integer> existingChunks = new HashMap<String, Integer>();
        // Every object in the folder not listed in s3Chunks is deleted. That includes
        // chunk_index.bin itself when the index is empty.
        for (S3ObjectSummary objectSummary : S3Objects.withPrefix(session.s3Client(), s3bucket, s3dirkey + '/')) {
            String path = S3Path.getPath(s3bucket, objectSummary.getKey());
            boolean active = isActiveChunk(path);
            logger.info("{} {}", path, active ? "OK" : "Orphaned");
            if (!active) {
                logger.info("delete {}", path);
                session.s3Client().deleteObject(new DeleteObjectRequest(s3bucket, objectSummary.getKey()));
            } else {
                existingChunks.put(path, 1);
            }
        }

        // Listed chunks missing from S3 are only logged; the index is not changed.
        for (MetricProtos.FileChunk chunk : s3Chunks) {
            if (!existingChunks.containsKey(chunk.getFilePath())) {
                logger.info("expected chunk {} does not exist", chunk.getFilePath());
            }
        }
        logger.info("Leave cleanupOrphanedChunks");
        ChunkUtil.showS3Recursive(session.s3Client(), s3dir);
    }

    boolean isActiveChunk(String s3Path) {
        for (MetricProtos.FileChunk chunk : s3Chunks) {
            if (chunk.getFilePath().equals(s3Path)) {
                return true;
            }
        }
        // need to explicitly check against index file
        if (s3Chunks.size() > 0 && s3Path.equals(s3ChunkIndexFile)) {
            return true;
        }
        return false;
    }

    void showIndex() {
        ChunkUtil.showChunks(s3Chunks);
    }

    boolean mergeable(Vector<MetricProtos.FileChunk> chunks) {
        if (chunks.size() <= 1) {
            // Fewer than two chunks are never treated as mergeable.
            return false;
        }
        long nextFileBegin = 0;
        boolean first = true;
        for (MetricProtos.FileChunk chunk : chunks) {
            if (first) {
                nextFileBegin = chunk.getEnd();
                first = false;
            } else {
                if (chunk.getBegin() != nextFileBegin) {
                    return false;
                }
                nextFileBegin = chunk.getEnd();
            }
        }
        return true;
    }

    static long getMinTime(Vector<MetricProtos.FileChunk> chunks) {
        long minTime = 0;
        for (MetricProtos.FileChunk chunk : chunks) {
            // Zero means unset, so a chunk whose min time is 0 is replaced by the next chunk's
            // value. For example, min times 0 and 500 give 500, and 700 and 300 give 300. An empty
            // vector gives 0.
            if (minTime == 0 || minTime > chunk.getMinTime()) {
                minTime = chunk.getMinTime();
            }
        }
        return minTime;
    }

    static long getMaxTime(Vector<MetricProtos.FileChunk> chunks) {
        long maxTime = 0;
        for (MetricProtos.FileChunk chunk : chunks) {
            // Returns the largest max time, or 0 for an empty vector.
            if (maxTime == 0 || maxTime < chunk.getMaxTime()) {
                maxTime = chunk.getMaxTime();
            }
        }
        return maxTime;
    }

    static long getLength(Vector<MetricProtos.FileChunk> chunks) {
        long total = 0;
        for (MetricProtos.FileChunk chunk : chunks) {
            total += chunk.getEnd() - chunk.getBegin();
        }
        return total;
    }

    final String s3bucket;
    final String s3dir;
    final String s3dirkey;
    final String localDir;
    final String s3ChunkIndexFile;
    final String s3ChunkIndexFileLocal;
    final String s3ChunkPrefix;
    long streamLength;
    SessionS3Client session;
    Vector<MetricProtos.FileChunk> s3Chunks;

    static class ChunkBurst {
        public ChunkBurst() {
        }

        /**
         * A chunk of at least 32 MB is never merged, and a burst whose total reaches 32 MB is
         * picked first. maxSize caps a burst's total at 64 MB.
         */
        static final long matureSize = 32 * 1024 * 1024;
        static final long maxSize = 64 * 1024 * 1024;

        public int begin = 0;
        public int end = 0;
        public int count = 0;
        long length = 0;

        // finds at most one chunk burst
        static ChunkBurst computeMergeChunkBurst(Vector<MetricProtos.FileChunk> chunks) {
            Vector<ChunkBurst> bursts = new Vector<ChunkBurst>();
            ChunkBurst curBurst = null;
            for (int i = 0; i < chunks.size(); ++i) {
                long chunkLength = chunks.get(i).getEnd() - chunks.get(i).getBegin();
                // any mature chunk breaks it, or the combined burst size over threshold
                if (chunkLength >= matureSize || (curBurst != null && (curBurst.length + chunkLength) > maxSize)) {
                    if (curBurst != null) {
                        bursts.add(curBurst);
                        curBurst = null;
                    }
                } else {
                    if (curBurst == null) {
                        curBurst = new ChunkBurst();
                        curBurst.begin = i;
                    }
                    curBurst.length += chunkLength;
                    curBurst.end = i + 1;
                    curBurst.count = curBurst.end - curBurst.begin;
                }
            }

            if (curBurst != null) {
                bursts.add(curBurst);
            }

            // find the first big enough burst
            for (ChunkBurst burst : bursts) {
                if (burst.length >= matureSize) {
                    return burst;
                }
            }

            // find the first burst of at least 8 chunks that does not reach the end of the stream
            for (ChunkBurst burst : bursts) {
                if (burst.count >= 8 && burst.end < chunks.size()) {
                    return burst;
                }
            }

            // try the last burst group
            if (!bursts.isEmpty() && bursts.lastElement().count >= 128) {
                return bursts.lastElement();
            }

            // nothing to merge
            return null;
        }
    }
}
