/*
 * Parses a chart request's parameters into the metric stream keys to draw and the statistic to
 * plot. The id parameter gives the first stream; when it does not parse, the default id built from
 * this instance's id is used. id1 to id9 add other instances' copies of that same stream. params
 * rebuilds a query string from the parsed result so the request can be repeated.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricKey;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DataOption {
  public final Vector<String> ids = new Vector<String>();
  public final Vector<EmrMetricKey> keys = new Vector<EmrMetricKey>();
  public final boolean single; // single or multiple chart
  public final String id;
  public final EmrMetricKey key; // actually the first item in keys
  public final ChartType type;
  public final String typeStr;
  public final String params;

  public static enum ChartType {
    AVG,
    COUNT,
    TP90,
    TP99,
    SUM,
    ERR,
    EMAP
  }

  /**
   * Short forms in ChartType order, matching what getChartTypeStr returns.
   */
  public static final String[] typestrs = {"avg", "ct", "t90", "t99", "sum", "er",
      "em"};
  public static final String defaultId = MetricsUtil.getInstanceId()
      + ":All:HeapMemoryUsage:10";

  public DataOption(HttpServletRequest req) {
    String idStr = req.getParameter("id");
    EmrMetricKey firstKey = MetricsUtil.tryGetEmrMetricKeyFromId(idStr);
    if (firstKey == null) {
      idStr = defaultId;
      firstKey = MetricsUtil.getEmrMetricKeyFromId(idStr);
    }

    this.id = idStr;
    this.key = firstKey;
    ids.add(id);
    keys.add(key);
    this.type = parseChartType(req.getParameter("t"));
    this.typeStr = getChartTypeStr(this.type);

    // could be id1, id2, ...
    // could be instanceId, or streamId (must be same process/key/interval)
    // cannot be instanceid:process:key:interval

    for (int i = 1; i < 10; ++i) {
      String thisIdStr = req.getParameter(String.format("id%d", i));
      if (thisIdStr == null) {
        break;
      }
      if (thisIdStr.indexOf(':') >= 0) {
        continue;
      }

      boolean dup = false;
      for (int j = 0; j < keys.size(); ++j) {
        EmrMetricKey k = keys.get(j);
        if (k.getInstanceId().equals(thisIdStr)) {
          dup = true;
          break;
        }
      }
      if (!dup) {
        String streamId =
            MetricsUtil.getStreamId(thisIdStr, this.key.getProcess(),
                this.key.getKey(), this.key.getInterval());
        ids.add(streamId);
        EmrMetricKey key = MetricsUtil.getEmrMetricKeyFromId(streamId);
        keys.add(key);
      }
    }

    this.single = this.ids.size() <= 1;
    this.params = this.getParams();
  }

  /**
   * Null and unknown strings give AVG; sum, er and em match by prefix, so 'error' gives ERR, while
   * count and percentile forms must match exactly.
   */
  public static ChartType parseChartType(String typeStr) {
    if (typeStr == null) {
      return ChartType.AVG;
    } else if (typeStr.equals("ct") || typeStr.equals("c")) {
      return ChartType.COUNT;
    } else if (typeStr.equals("t90") || typeStr.equals("tp90")) {
      return ChartType.TP90;
    } else if (typeStr.equals("t99") || typeStr.equals("tp99")) {
      return ChartType.TP99;
    } else if (typeStr.startsWith("sum")) {
      return ChartType.SUM;
    } else if (typeStr.startsWith("er")) {
      return ChartType.ERR;
    } else if (typeStr.startsWith("em")) {
      return ChartType.EMAP;
    } else {
      return ChartType.AVG;
    }
  }

  public static String getChartTypeStr(ChartType type) {
    if (type == ChartType.AVG) {
      return "avg";
    } else if (type == ChartType.COUNT) {
      return "ct";
    } else if (type == ChartType.TP90) {
      return "t90";
    } else if (type == ChartType.TP99) {
      return "t99";
    } else if (type == ChartType.SUM) {
      return "sum";
    } else if (type == ChartType.ERR) {
      return "er";
    } else if (type == ChartType.EMAP) {
      return "em";
    }
    // default to average
    return "avg";
  }

  /**
   * Returns the text before the first ':' of that id, or the whole id when it has no ':' or starts
   * with one.
   */
  public String getInstanceId(int id) {
    return ids.get(id).indexOf(':') <= 0 ? ids.get(id) : ids.get(id)
        .substring(0, ids.get(id).indexOf(':'));
  }

  public boolean hasInstance(String instanceId) {
    for (EmrMetricKey key : keys) {
      if (instanceId.equals(key.getInstanceId())) {
        return true;
      }
    }
    return false;
  }

  // e.g. "id=<streamId>&t=avg&id1=<instanceId>"
  private String getParams() {
    return String.format("id=%s&t=%s%s", this.ids.get(0),
        this.typeStr, this.getExtraIdsParam());
  }

  /**
   * Extra ids are numbered by position in keys, so if the request's id2 was skipped, id3's
   * instance comes back as id2; keys for X, i-1 and i-2 give '&id1=i-1&id2=i-2'.
   */
  public String getExtraIdsParam() {
    if (this.keys.size() <= 1) {
      return "";
    }
    String paramstr = "";
    for (int i = 1; i < this.keys.size(); ++i) {
      paramstr +=
          String.format("&id%d=%s", i, this.keys.get(i).getInstanceId());
    }
    return paramstr;
  }
}
