/*
 * Presents an S3 folder of chunk objects as one byte stream, mirrored in a local directory under
 * /mnt/var/lib/s3input. The folder's chunk_index.bin holds FileChunk records whose begin and end
 * place each chunk in the stream. syncIndex downloads that index and sets streamLength from the
 * last chunk's end. read re-syncs the index and downloads chunks whose local copy is missing or
 * the wrong size. It then returns each chunk past the current position, with offsets made relative
 * to its local file, and moves the position to the end.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A chunked input stream abstraction that maps the content of a S3 folder
 * s3://bucket/folder/
 */
public class S3ChunkInputStream {
    final static String s3inputRoot = "/mnt/var/lib/s3input";
    final static String s3ChunkPrefix = "chunk_";
    static final Logger logger = LoggerFactory.getLogger(S3ChunkInputStream.class);

    public S3ChunkInputStream(String s3dir, SessionS3Client client) throws IOException {
        S3Path s3path = S3Path.parse(s3dir);
        this.s3bucket = s3path.s3bucket;
        this.s3dirkey = s3path.s3key;
        this.s3dir = s3dir;
        this.session = client;
        this.s3ChunkIndexFile = S3Path.combine(s3dir, "chunk_index.bin");

        // The local mirror nests bucket and then key under the root, so different S3 folders get
        // separate local directories.
        this.localDir = MetricsUtil.combinePath(s3inputRoot, MetricsUtil.combinePath(this.s3bucket, this.s3dirkey));
        logger.info("Construct S3ChunkInputStream {}", s3dir);

        this.s3ChunkIndexFileLocal = MetricsUtil.combinePath(this.localDir, "chunk_index.bin");
        MetricsUtil.ensureDir(localDir);

        position = 0L;

        // The index is loaded in the constructor so that length() holds a real value before the
        // first read.
        syncIndex();
        showIndex();
        logger.info(String.format("S3ChunkInputStream %s chunks:%d length:%d", s3dir, s3Chunks.size(), streamLength));
    }

    void seek(long offset) {
        // Clamping to streamLength makes a seek past the end act as being at the end, so read then
        // returns an empty vector.
        position = Math.min(streamLength, offset);
    }

    long position() {
        return position;
    }

    long length() {
        return streamLength;
    }

    String getS3Path(String key) {
        return S3Path.getPath(s3bucket, key);
    }

    void syncIndex() throws IOException {
        ChunkUtil.download(session.s3Client(), s3ChunkIndexFile, s3ChunkIndexFileLocal);
        // If no local index file exists after the download, the stream is treated as empty.
        if (MetricsUtil.fileExists(s3ChunkIndexFileLocal)) {
            s3Chunks = MetricsReader.readChunkIndex(s3ChunkIndexFileLocal);
            logger.info("{} indexed chunks from {}", s3Chunks.size(), s3ChunkIndexFile);
        } else {
            s3Chunks = new Vector<MetricProtos.FileChunk>();
        }
        // Indexed chunks are contiguous and in stream order, so the last end is the length. For
        // example, chunks [0,100) and [100,250) give 250.
        streamLength = s3Chunks.size() > 0 ? s3Chunks.lastElement().getEnd() : 0L;
        // Clamped again in case the freshly read index is shorter than the current position.
        position = Math.min(streamLength, position);
    }

    // try to download all chunks requiring a sync
    boolean syncChunks() throws IOException, InterruptedException {
        Vector<MetricProtos.FileChunk> tochunks = null;
        for (MetricProtos.FileChunk chunk : s3Chunks) {
            String path = getLocalPath(chunk);
            long len = MetricsUtil.getFileLength(path);
            // A chunk is fetched when its local file is missing or its length differs from end
            // minus begin. For example, chunk [100,250) with a 120-byte local file is downloaded
            // again.
            if (!MetricsUtil.fileExists(path) || len != (chunk.getEnd() - chunk.getBegin())) {
                if (tochunks == null) {
                    tochunks = new Vector<MetricProtos.FileChunk>();
                }
                tochunks.add(chunk);
            }
        }
        if (tochunks == null) {
            return true;
        }

        Vector<ChunkUtil.DownloadChunkTask> results = ChunkUtil.downloadChunks(session.s3Client(), tochunks, localDir);
        for (ChunkUtil.DownloadChunkTask task : results) {
            if (!task.success) {
                return false;
            }
        }
        // Cleanup runs only after every download succeeded, and only when at least one chunk
        // needed downloading.
        deleteOrphanedFiles();
        return true;
    }

    String getLocalPath(MetricProtos.FileChunk chunk) {
        S3Path s3path = S3Path.parse(chunk.getFilePath());
        return MetricsUtil.combinePath(localDir, s3path.basename);
    }

    void deleteOrphanedFiles() throws IOException {
        File folder = new File(localDir);
        File[] filesInFolder = folder.listFiles();
        for (int i = 0; i < filesInFolder.length; i++) {
            if (!filesInFolder[i].isDirectory() &&
                    !filesInFolder[i].getName().equals("chunk_index.bin")) {
                boolean found = false;
                for (MetricProtos.FileChunk chunk : s3Chunks) {
                    // Matching is by substring of each chunk's S3 path. A local file survives if
                    // its name appears in any indexed path; other files except the index are
                    // deleted.
                    if (chunk.getFilePath().contains(filesInFolder[i].getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MetricsUtil.deleteFile(filesInFolder[i].getPath());
                }
            }
        }
    }

    // return an empty vector if there is nothing to read
    public Vector<MetricProtos.FileChunk> read() throws IOException, InterruptedException {
        Vector<MetricProtos.FileChunk> readChunks = new Vector<MetricProtos.FileChunk>();
        // After a failed chunk download the loop re-reads the index and tries again. It exits only
        // when nothing lies past the position or every chunk is in sync.
        while (true) {
            syncIndex();
            if (position >= streamLength) {
                return readChunks;
            }
            if (syncChunks()) {
                break;
            }
        }
        for (MetricProtos.FileChunk chunk : s3Chunks) {
            if (chunk.getEnd() <= position) {
                continue;
            }

            MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder(chunk);
            // Offsets become local to the chunk's file. For example, position 150 and chunk
            // [100,250) give begin 50 and end 150. A chunk lying wholly after the position starts
            // at 0.
            if (position >= chunk.getBegin()) {
                builder.setBegin(position - chunk.getBegin());
            } else {
                builder.setBegin(0);
            }
            builder.setEnd(chunk.getEnd() - chunk.getBegin());
            builder.setFilePath(getLocalPath(chunk));
            readChunks.add(builder.build());
        }
        ChunkUtil.showChunks(readChunks);
        // Everything returned counts as consumed, so the next read only sees chunks that later
        // extend the index.
        position = streamLength;
        return readChunks;
    }

    public void showIndex() {
        ChunkUtil.showChunks(s3Chunks);
    }

    final String s3bucket;
    final String s3dir;
    final String s3dirkey;
    public final String localDir;
    final String s3ChunkIndexFile;
    final String s3ChunkIndexFileLocal;
    long streamLength;
    SessionS3Client session;
    Vector<MetricProtos.FileChunk> s3Chunks;
    long position;
}
