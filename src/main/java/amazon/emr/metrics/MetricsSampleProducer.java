/*
 * Feeds random test metrics into MetricsSaver. The constructor schedules the instance on its own
 * Timer with a 1 ms period. Each run adds zero or one sample under each of two fixed keys, using a
 * randomly chosen add method, and keeps a running total of the records produced.
 */
package amazon.emr.metrics;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable for testing.
 */
class MetricsSampleProducer extends TimerTask {
  final static Logger logger = LoggerFactory.getLogger(MetricsSampleProducer.class);
  Random rand;
  /**
   * Written by run on the timer thread. Volatile so that getProducedCount sees the latest total
   * from another thread.
   */
  volatile int producedCount;

  public MetricsSampleProducer() {
    logger.info("MetricsSampleProducer started");
    rand = new Random();
    producedCount = 0;
    // A zero delay starts the first run at once. The object must be fully set up before this line,
    // because run can start before the constructor returns.
    new Timer().scheduleAtFixedRate(this, 0, 1);
  }

  public void run() {
    try {
      producedCount += produceSeveral("SampleTestA");
      producedCount += produceSeveral("SampleTestB");
    } catch (Exception ex) {
      logger.info("MetricsSampleProducer exception {}", ex);
    }
  }

  public int getProducedCount() {
    return producedCount;
  }

  String getSampleError() {
    // nextInt(6) gives 0..5, so 0 gives SampleError1 (1 in 6), 1 and 2 give SampleError2 (2 in 6),
    // and 3 to 5 give SampleError3 (half).
    int errorType = rand.nextInt(6);
    if (errorType == 0) return "SampleError1";
    if (errorType <= 2) return "SampleError2";
    return "SampleError3";
  }

  int produceSeveral(String key) throws Exception {
    // recs is 0 or 1. Behavior 0..19 picks each special case 1 time in 20 and the plain value 15
    // times in 20; case 4 adds two values but is counted as one record.
    int recs = rand.nextInt(2);
    int behavior = rand.nextInt(20);
    String context = "sample context";

    for (int i = 0; i < recs; i++) {
      long v = getRandomInt();
      String error = getSampleError();
      switch (behavior) {
        case 0:
          MetricsSaver.addError(key, error);
          break;
        case 1:
          MetricsSaver.addError(key, error, context);
          break;
        case 2:
          MetricsSaver.addValueWithError(key, v, error);
          break;
        case 3:
          MetricsSaver.addValueWithError(key, v, error, context);
          break;
        case 4:
          MetricsSaver.addValue(key, v, context);
          // falls through to also add the plain value
        default:
          MetricsSaver.addValue(key, v);
      }
    }
    return recs;
  }

  int getRandomInt() {
    // Normal with mean 1.0 and spread 0.6, clamped at zero, then scaled: a draw of 0.5 gives 1.3,
    // so 1300; a draw of -2 gives -0.2, so 0.
    double value = 1.0 + 0.6 * rand.nextGaussian();
    if (value < 0)
      value = 0;
    return (int) (value * 1000.0);
  }

}
