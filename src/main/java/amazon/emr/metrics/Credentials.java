/*
 * Supplies the S3 access and secret keys, read either from a JSON file through Gson or from the
 * fs.s3 properties of a Hadoop XML configuration. The no-argument newInstance tries the default
 * JSON file first, then the Hadoop core-site file, and throws if neither exists. newInstance(path)
 * picks the parser from the path text.
 */
package amazon.emr.metrics;

import com.amazonaws.auth.AWSCredentials;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Credentials implements AWSCredentials {
  final static String hadoopCoreSiteFile = "/home/hadoop/conf/core-site.xml";
  final static String emrCredentialsJsonFile =
      "/home/emruser/emr/credentials.json";

  /**
   * Gson maps the hyphenated JSON keys onto these fields; only accessId and privateKey feed the
   * two getters.
   */
  @SerializedName("access-id")
  public String accessId;

  @SerializedName("private-key")
  public String privateKey;

  @SerializedName("key-pair")
  public String keyPair;

  @SerializedName("key-pair-file")
  public String keyPairFile;

  @SerializedName("log-uri")
  public String logUri;

  @Override
  public String getAWSAccessKeyId() {
    return accessId;
  }

  @Override
  public String getAWSSecretKey() {
    return privateKey;
  }

  /**
   * The parser is picked by whether '.json' or '.xml' appears anywhere in the path, JSON checked
   * first, so a.json.xml is parsed as JSON.
   */
  public static Credentials newInstance(String path) throws RuntimeException,
      IOException {
    if (!MetricsUtil.fileExists(path)) {
      throw new RuntimeException("credential file does NOT exist: " + path);
    } else if (path.indexOf(".json") >= 0) {
      String json = MetricsUtil.readFileAsString(path);
      return new Gson().fromJson(json, Credentials.class);
    } else if (path.indexOf(".xml") >= 0) {
      return parseFromHadoopXml(path);
    } else {
      throw new RuntimeException("not supported credential file: " + path);
    }
  }

  public static Credentials newInstance() throws RuntimeException, IOException {
    if (MetricsUtil.fileExists(emrCredentialsJsonFile)) {
      return newInstance(emrCredentialsJsonFile);
    } else if (MetricsUtil.fileExists(hadoopCoreSiteFile)) {
      return newInstance(hadoopCoreSiteFile);
    } else {
      throw new RuntimeException("default credential file not found");
    }
  }

  public Credentials(String accessId, String privateKey) {
    this.accessId = accessId;
    this.privateKey = privateKey;
  }

  /**
   * Lets Gson create an instance before filling the fields from JSON.
   */
  protected Credentials() {
    super();
  }

  // <property><name>fs.s3.awsAccessKeyId</name><value>****</value></property>
  // <property><name>fs.s3.awsSecretAccessKey</name><value>****</value></property>
  private static Credentials parseFromHadoopXml(String file) {
    try {
      String accessKey = null;
      String secretKey = null;

      // use plain java parser
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setXIncludeAware(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(file);
      Element elm = doc.getDocumentElement();
      // Every property element is scanned and only its first name and value children are read; if
      // a key name repeats, the last value wins.
      NodeList propNl = elm.getElementsByTagName("property");
      if (propNl != null && propNl.getLength() > 0) {
        for (int i = 0; i < propNl.getLength(); ++i) {
          // this property element has name and value sub-elements
          Element keyvalElm = (Element) propNl.item(i);
          NodeList nameNl = keyvalElm.getElementsByTagName("name");
          if (nameNl != null) {
            if (nameNl.item(0).getTextContent().equals("fs.s3.awsAccessKeyId")) {
              NodeList valNl = keyvalElm.getElementsByTagName("value");
              if (valNl != null) {
                accessKey = valNl.item(0).getTextContent();
              }
            }
            if (nameNl.item(0).getTextContent()
                .equals("fs.s3.awsSecretAccessKey")) {
              NodeList valNl = keyvalElm.getElementsByTagName("value");
              if (valNl != null) {
                secretKey = valNl.item(0).getTextContent();
              }
            }
          }
        }
      }

      // Both keys are required. This exception, like any parse error, is caught below and rethrown
      // as 'Failed to parse xml file' with only its message, not its cause.
      if (accessKey == null || secretKey == null) {
        throw new RuntimeException("No security keys found in " + file);
      }

      return new Credentials(accessKey, secretKey);
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse xml file " + e.getMessage());
    }
  }
}
