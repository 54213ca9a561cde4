/*
 * With "-test" or "--test" as the first argument, the arguments go to AdhocTest and main returns.
 * Otherwise main builds a MetricsEngine on the HDFS config and starts Jetty on port 9095 with
 * ChartDataServlet at every path. It then blocks until the server stops. A shutdown hook stops the
 * engine first and then the server. ChartDataServlet writes DataMap's series as comma-separated
 * lines, one per timestamp.
 */
package amazon.emr.metrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metrics-server program: the metrics engine and its chart data over HTTP, or with --test
 * NAME one of the test utilities.
 */
public class MetricsServer {
  static final Logger logger = LoggerFactory.getLogger(MetricsServer.class);
  static final int httpPort = 9095;

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && (args[0].equals("-test") || args[0].equals("--test"))) {
      AdhocTest.run(args);
      return;
    }
    final MetricsEngine engine = new MetricsEngine(new MetricsConfig(true));
    final Server server = startHttpServer(engine, httpPort);
    // A machine with no daemons gets sample values to aggregate and chart.
    if (MetricsUtil.isDesktopMachine()) {
      new MetricsSampleProducer();
    }
    // A failed server stop is only logged, so the hook still completes after the engine has shut
    // down.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        engine.shutdown();
        try {
          server.stop();
        } catch (Exception e) {
          logger.info("stop http server {}", e.getMessage());
        }
      }
    });
    // The main thread waits here, so the process lives as long as the server runs.
    server.join();
  }

  static Server startHttpServer(MetricsEngine engine, int port) throws Exception {
    Server server = new Server(port);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ChartDataServlet(engine)), "/*");
    server.setHandler(context);
    server.start();
    // The port is read back from the server's URI rather than taken from the argument.
    logger.info("Serve chart data on port {}", server.getURI().getPort());
    return server;
  }

  /**
   * One line a timestamp: "time,value" for a single chart, "time,value1,value2..." for multiple
   * instances, a value left empty where that series has none.
   */
  static class ChartDataServlet extends HttpServlet {
    final MetricsEngine engine;

    ChartDataServlet(MetricsEngine engine) {
      this.engine = engine;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // opt.single chooses between the one-series and many-series layouts, and opt.keys fixes the
      // column order.
      DataOption opt = new DataOption(req);
      resp.setContentType("text/plain");
      PrintWriter out = resp.getWriter();
      if (opt.single) {
        for (Map.Entry<Long, Double> e : DataMap.getDataMapSingle(engine, opt).entrySet()) {
          out.println(e.getKey() + "," + e.getValue());
        }
        return;
      }
      for (Map.Entry<Long, TreeMap<Integer, Double>> e : DataMap.getDataMapMultiple(engine, opt).entrySet()) {
        StringBuilder line = new StringBuilder().append(e.getKey());
        // Columns follow the index of opt.keys. With three keys and values only at 0 and 2, the
        // line is "t,1.0,,2.0".
        for (int i = 0; i < opt.keys.size(); i++) {
          Double v = e.getValue().get(i);
          line.append(',').append(v == null ? "" : v.toString());
        }
        out.println(line);
      }
    }
  }

  // Asks on the console until the answer is Y or N.
  static boolean consoleReadYesNo(String prompt) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    while (true) {
      System.out.print(prompt + ": ");
      System.out.flush();
      String line = reader.readLine();
      // End of input counts as No, so the loop cannot spin forever.
      if (line == null) {
        return false;
      }
      // Case and surrounding spaces are ignored. Any other answer repeats the prompt.
      if (line.trim().equalsIgnoreCase("y")) {
        return true;
      }
      if (line.trim().equalsIgnoreCase("n")) {
        return false;
      }
    }
  }
}
