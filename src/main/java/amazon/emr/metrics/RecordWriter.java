/*
 * Appends protobuf messages, each with a length prefix from writeDelimitedTo, to a local file or
 * an HDFS path. MetricsUtil.getFileType picks the branch. Every append opens the target, writes,
 * and closes it in a finally block. The two stream fields therefore only hold a value during a
 * single append, and at most one of them is set.
 */
package amazon.emr.metrics;

import com.google.protobuf.AbstractMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple file writer that writes protobuf messages
 */
public class RecordWriter<T extends AbstractMessage> {
    static final Logger logger = LoggerFactory.getLogger(RecordWriter.class);

    public RecordWriter(String filepath) {
        this.filepath = filepath;
        fileOutput = null;
        hdfsOutput = null;
    }

    void OpenOutputStream() throws IOException {
        FileType ft = MetricsUtil.getFileType(this.filepath);
        // An existing HDFS file is appended to and a missing one is created. The local branch
        // opens FileOutputStream with append set to true, which also creates an absent file.
        if (ft == FileType.HDFS) {
            FileSystem fs = FileSystem.get(new Configuration());
            Path hdfs_path = new Path(this.filepath);
            if (fs.exists(hdfs_path)) {
                this.hdfsOutput = fs.append(hdfs_path);
            } else {
                this.hdfsOutput = fs.create(hdfs_path);
            }
        } else {
            this.fileOutput = new FileOutputStream(this.filepath, true);
        }
    }

    /**
     * Each call opens, writes and closes the stream, also when a write fails, so nothing stays open
     * between calls. A null record writes nothing.
     */
    public void appendAndFlush(T record) throws IOException {
        if (record == null) {
            return;
        }
        OpenOutputStream();
        try {
            if (this.hdfsOutput != null) {
                record.writeDelimitedTo(this.hdfsOutput);
            } else {
                record.writeDelimitedTo(this.fileOutput);
            }
        } finally {
            CloseOutputStream();
        }
    }

    /**
     * All records go through one open stream. An empty vector returns before opening, so no file
     * is created or touched.
     */
    public void appendAndFlush(Vector<T> records) throws IOException {
        if (records.size() == 0) {
            return;
        }
        OpenOutputStream();
        try {
            for (T record : records) {
                if (this.hdfsOutput != null) {
                    record.writeDelimitedTo(this.hdfsOutput);
                } else {
                    record.writeDelimitedTo(this.fileOutput);
                }
            }
        } finally {
            CloseOutputStream();
        }
    }

    void CloseOutputStream() throws IOException {
        // hdfsOutput is checked first because OpenOutputStream sets only one of the two streams.
        // Resetting the field to null matters: the write branch picks whichever stream is
        // non-null, so a stale stream would be reused on the next append.
        if (this.hdfsOutput != null) {
            this.hdfsOutput.close();
            this.hdfsOutput = null;
        } else if (this.fileOutput != null) {
            this.fileOutput.close();
            this.fileOutput = null;
        }
    }

    public final String filepath;
    private FileOutputStream fileOutput;
    private FSDataOutputStream hdfsOutput;
}
