package amazon.emr.metrics;

/**
 * An S3 path s3://bucket/key: the key has no leading or trailing '/', and basename is its last
 * part.
 */
public class S3Path {
  public final String s3bucket;
  public final String s3key;
  public final String basename;
  public final String path;

  S3Path(String s3bucket, String s3key) {
    this.s3bucket = s3bucket;
    this.s3key = s3key;
    // A key without '/' is its own basename, and an empty key gives an empty basename.
    this.basename = s3key.substring(s3key.lastIndexOf('/') + 1);
    this.path = getPath(s3bucket, s3key);
  }

  // s3://bucket/key, s3n:// and s3a:// alike
  public static S3Path parse(String s3path) {
    int schemeEnd = s3path.indexOf("://");
    // Any scheme that starts with "s3" is accepted.
    if (schemeEnd < 0 || !s3path.startsWith("s3")) {
      throw new IllegalArgumentException("not an S3 path: " + s3path);
    }
    String rest = s3path.substring(schemeEnd + 3);
    int slash = rest.indexOf('/');
    String bucket = slash < 0 ? rest : rest.substring(0, slash);
    String key = slash < 0 ? "" : rest.substring(slash + 1).replaceAll("/+$", "");
    return new S3Path(bucket, key);
  }

  public static String getPath(String bucket, String key) {
    return "s3://" + bucket + "/" + key;
  }

  /**
   * A '/' is inserted only when dir does not already end with one.
   */
  public static String combine(String dir, String name) {
    return MetricsUtil.combinePath(dir, name);
  }
}
