/*
 * Routes metric records for one instance and process to per-key processors, creating a
 * KeyProcessor the first time a record's key string is seen. Input and output records both pass
 * through ensureKeyProcessor and then go to that key's processor. process and getProcessorStates
 * fan out over every processor created so far. The key-to-processor map is the shared state, and
 * only its creation step is synchronized on this object.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy to all KeyProcessors
 */
class ProcessProcessor {
    static final Logger logger = LoggerFactory.getLogger(ProcessProcessor.class);

    ProcessProcessor(MetricsEngine engine, String instanceId, String process) {
        logger.info("Create ProcessProcessor {}:{}", instanceId, process);
        this.engine = engine;
        this.instanceId = instanceId;
        this.process = process;
        this.keyProcessors = new HashMap<String, KeyProcessor>();
    }

    public void getProcessorStates(Vector<MetricProtos.ProcessorState> states) {
        for (KeyProcessor kp : this.keyProcessors.values()) {
            kp.getProcessorStates(states);
        }
    }

    public void dispatchInput(MetricProtos.EmrMetricRecord mr) {
        // The key string comes from the record's nested key message, so records that share it
        // reach the same KeyProcessor.
        KeyProcessor kp = ensureKeyProcessor(mr.getKey().getKey());
        kp.dispatchInput(mr);
    }

    public void dispatchOutput(MetricProtos.EmrMetricRecord mr) {
        KeyProcessor kp = ensureKeyProcessor(mr.getKey().getKey());
        kp.dispatchOutput(mr);
    }

    public void process(long begin, int duration, Vector<MetricProtos.EmrMetricRecord> outputRecords) {
        for (KeyProcessor kp : this.keyProcessors.values()) {
            kp.process(begin, duration, outputRecords);
        }
    }

    public Set<String> getKeys() {
        // keySet is a live view of the map, so keys added after this call still show up in the
        // returned set.
        return this.keyProcessors.keySet();
    }

    KeyProcessor getProcessor(String key) {
        return this.keyProcessors.get(key);
    }

    KeyProcessor ensureKeyProcessor(String key) {
        // The check and the insert run under one lock. When two threads see a new key at once,
        // only one KeyProcessor is created and both callers get it.
        synchronized (this) {
            if (!this.keyProcessors.containsKey(key)) {
                KeyProcessor kp = new KeyProcessor(engine, instanceId, process, key);
                this.keyProcessors.put(key, kp);
            }
            return this.keyProcessors.get(key);
        }
    }

    public final String instanceId;
    public final String process;

    final MetricsEngine engine;
    HashMap<String, KeyProcessor> keyProcessors;
}
