/*
 * Storage kind of a path, local or HDFS, which MetricsUtil picks from an "hdfs:" prefix.
 */
package amazon.emr.metrics;

public enum FileType {
  LOCAL,
  HDFS
}
