/*
 * Routes the records of one instance id to one ProcessProcessor per process name, created on first
 * use. Each input record goes to the processor of its own process. A raw record (interval 0) from
 * any other process also goes to the "All" processor, so that processor sees every process's raw
 * values. process and getProcessorStates pass through to every processor created so far.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.ProcessorState;

import java.util.HashMap;
import java.util.Vector;

/**
 * The processes of one instance, or of all instances ("global"). Raw records also go to the
 * process "All", which aggregates over all processes.
 */
class InstanceProcessor {
  static final String allProcesses = "All";
  final MetricsEngine engine;
  public final String instanceId;
  final HashMap<String, ProcessProcessor> processes = new HashMap<String, ProcessProcessor>();

  InstanceProcessor(MetricsEngine engine, String instanceId) {
    this.engine = engine;
    this.instanceId = instanceId;
  }

  public void dispatchInput(EmrMetricRecord mr) {
    ensureProcessProcessor(mr.getKey().getProcess()).dispatchInput(mr);
    // The name check keeps a record already tagged "All" from being delivered to that processor
    // twice.
    if (mr.getKey().getInterval() == 0 && !mr.getKey().getProcess().equals(allProcesses)) {
      ensureProcessProcessor(allProcesses).dispatchInput(mr);
    }
  }

  public void dispatchOutput(EmrMetricRecord mr) {
    ensureProcessProcessor(mr.getKey().getProcess()).dispatchOutput(mr);
  }

  public void process(long cursor, int duration, Vector<EmrMetricRecord> outputRecords) {
    for (ProcessProcessor p : processes.values()) {
      p.process(cursor, duration, outputRecords);
    }
  }

  public void getProcessorStates(Vector<ProcessorState> states) {
    for (ProcessProcessor p : processes.values()) {
      p.getProcessorStates(states);
    }
  }

  /**
   * The check and the put happen under one lock, so two threads asking for the same new process
   * share one processor.
   */
  synchronized ProcessProcessor ensureProcessProcessor(String process) {
    if (!processes.containsKey(process)) {
      processes.put(process, new ProcessProcessor(engine, instanceId, process));
    }
    return processes.get(process);
  }
}
