package amazon.emr.metrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MetricsServer {
  // Asks on the console until the answer is Y or N.
  static boolean consoleReadYesNo(String prompt) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    while (true) {
      System.out.print(prompt + ": ");
      System.out.flush();
      String line = reader.readLine();
      if (line == null) {
        return false;
      }
      if (line.trim().equalsIgnoreCase("y")) {
        return true;
      }
      if (line.trim().equalsIgnoreCase("n")) {
        return false;
      }
    }
  }
}
