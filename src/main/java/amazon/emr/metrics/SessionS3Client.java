package amazon.emr.metrics;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.IOException;

/**
 * An S3 client with the credentials, bucket and prefix that the chunk streams of this node go to.
 */
public class SessionS3Client {
  private final Credentials credentials;
  private final String bucket;
  private final String prefix;
  private AmazonS3Client client;

  // The default credentials; bucket and prefix come from their log-uri.
  public SessionS3Client() throws RuntimeException, IOException {
    credentials = Credentials.newInstance();
    if (credentials.logUri == null) {
      throw new RuntimeException("no log-uri in the credentials");
    }
    S3Path logUri = S3Path.parse(credentials.logUri);
    bucket = logUri.s3bucket;
    // A non-empty key k becomes the prefix k/, so object names appended to it land in that folder.
    // An empty key gives an empty prefix, which is the bucket root.
    prefix = logUri.s3key.isEmpty() ? "" : logUri.s3key + "/";
  }

  public SessionS3Client(String credentialsPath, String bucket, String prefix)
      throws RuntimeException, IOException {
    this.credentials = Credentials.newInstance(credentialsPath);
    this.bucket = bucket;
    this.prefix = prefix;
  }

  public String getBucket() {
    return bucket;
  }

  public String getPrefix() {
    return prefix;
  }

  /**
   * The client is built on first use and then reused. Synchronized so that concurrent first calls
   * still create only one client.
   */
  public synchronized AmazonS3Client s3Client() {
    if (client == null) {
      client = new AmazonS3Client(credentials);
    }
    return client;
  }
}
