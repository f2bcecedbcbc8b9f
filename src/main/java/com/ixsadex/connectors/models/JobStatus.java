/*
 * Tracks one job run for a data source: a state, start and end times, a message, an optional
 * throwable, a source string and named counters. Callers move it through starting(), running() and
 * stopping(), and close it with end() or failed(); end() marks it finished, works out the
 * duration, logs a summary and notifies registered FinishListeners. Counters are AtomicLong values
 * in a concurrent map, created on first write by setCounter or incrementCounter or copied in from
 * pipeline stats by addPipelineStats. toMap() and fromMap() convert to and from a plain map keyed
 * by the public constants, and the Jackson constructor rebuilds an instance from JSON properties.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStatus implements Serializable {

    /**
     * Keys for toMap and fromMap; here the job id is stored under "job_id" and the data source id
     * under "id", unlike the JSON properties of the Jackson constructor, where "id" is the job id.
     */
    public static final String CRAWL_STARTED = "crawl_started";
    public static final String CRAWL_STOPPED = "crawl_stopped";
    public static final String CRAWL_STATE = "crawl_state";
    public static final String CRAWL_JOB_ID = "job_id";
    public static final String DATASOURCE_ID = "id";
    public static final String MESSAGE = "message";
    public static final String EXCEPTION = "exception";
    public static final String COUNTERS = "counters";
    public static final String SOURCE = "source";

    private static final long serialVersionUID = 6607330651314242012L;

    private static Logger log = LoggerFactory.getLogger(JobStatus.class);

    /**
     * Called from end() while the instance lock is held.
     */
    public interface FinishListener {
        void finished();
    }

    /**
     * isRunning counts STARTING, RUNNING, FINISHING, ABORTING and STOPPING as running; the pausing
     * states and the final states do not count.
     */
    public enum State {
        IDLE,
        STARTING,
        RUNNING,
        FINISHING,
        FINISHED,
        STOPPING,
        STOPPED,
        ABORTING,
        ABORTED,
        EXCEPTION,
        UNKNOWN,
        PAUSING,
        PAUSED,
        RESUMING
    }

    /**
     * The map is never replaced, and getCounters hands out this live map, so callers see later
     * updates.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private String id = null;
    private String dsId = null;
    private State state = State.IDLE;
    private String message;
    /**
     * -1 means not set yet; toMap writes null for any time that is not positive.
     */
    private long startTimeMs = -1;
    private long endTimeMs = -1;
    /**
     * Set only by end(), as endTimeMs minus startTimeMs.
     */
    private long tookMs = -1;
    private boolean finished = false;
    private String source = null;
    private Throwable exception = null;
    /**
     * Transient, so it is not serialized; readObject gives a deserialized instance a new empty
     * set.
     */
    private transient Set<FinishListener> finishListeners = new HashSet<>();

    private JobStatus() {
        // private - also used from fromMap()
    }

    /**
     * defaultReadObject leaves the transient field null, and without the new set addFinishListener
     * and end() would throw a NullPointerException after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        finishListeners = new HashSet<>();
    }

    public JobStatus(String id, String dsId) {
        this();
        this.id = id;
        this.dsId = dsId;
    }

    /**
     * tookMs is not a property, so it stays -1, and listeners start empty; putAll stores the
     * caller's AtomicLong objects themselves, so later counter changes also show in the caller's
     * map.
     */
    @JsonCreator
    public JobStatus(@JsonProperty("id") String id,
            @JsonProperty("dataSourceId") String dsId,
            @JsonProperty("state") State state,
            @JsonProperty("message") String message,
            @JsonProperty("startTime") long startTimeMs,
            @JsonProperty("endTime") long endTimeMs,
            @JsonProperty("finished") boolean finished,
            @JsonProperty("counters") Map<String, AtomicLong> counters,
            @JsonProperty("exception") Throwable exception,
            @JsonProperty("source") String source) {
        this(id, dsId);
        this.state = state;
        this.message = message;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.finished = finished;
        if (counters != null) {
            this.counters.clear();
            this.counters.putAll(counters);
        }
        this.exception = exception;
        this.source = source;
    }

    /**
     * Keeps id, dsId and the counter keys: counters are zeroed rather than removed, so they still
     * appear in toMap output. Listeners are not cleared.
     */
    public synchronized void reset() {
        startTimeMs = -1;
        endTimeMs = -1;
        tookMs = -1;
        exception = null;
        finished = false;
        source = null;
        setMessage(null);
        for (final AtomicLong c : counters.values()) {
            c.set(0);
        }
        setState(State.IDLE);
    }

    /**
     * Held in a HashSet, so adding an equal listener a second time registers it only once.
     */
    public synchronized void addFinishListener(FinishListener fl) {
        this.finishListeners.add(fl);
    }

    /**
     * A missing counter reads as 0 and is not created.
     */
    public long getCounter(String c) {
        AtomicLong cnt = counters.get(c);
        if (cnt == null) {
            return 0;
        }
        return cnt.get();
    }

    public Map<String, AtomicLong> getCounters() {
        return counters;
    }

    /**
     * The lock-free get serves the common case; the second get under the lock stops two threads
     * from each putting a fresh AtomicLong for the same key and losing one thread's value.
     */
    public void setCounter(String c, long val) {
        AtomicLong cnt = counters.get(c);
        if (cnt == null) {
            synchronized (counters) {
                cnt = counters.get(c);
                if (cnt == null) {
                    cnt = new AtomicLong();
                    counters.put(c, cnt);
                }
            }
        }
        cnt.set(val);
    }

    public long incrementCounter(String c) {
        return incrementCounter(c, 1);
    }

    /**
     * Returns the new value: a counter at 5 with val 3 returns 8. A negative val lowers it.
     */
    public long incrementCounter(String c, long val) {
        AtomicLong cnt = counters.get(c);
        if (cnt == null) {
            synchronized (counters) {
                cnt = counters.get(c);
                if (cnt == null) {
                    cnt = new AtomicLong();
                    counters.put(c, cnt);
                }
            }
        }
        return cnt.addAndGet(val);
    }

    /**
     * Starts a new run: reset() clears the previous run, including counters, and briefly sets IDLE
     * before STARTING.
     */
    public synchronized void starting() {
        reset();
        startTimeMs = System.currentTimeMillis();
        setState(State.STARTING);
    }

    /**
     * A repeated call only logs at debug level and sets STOPPING again.
     */
    public void stopping() {
        if (state == State.STOPPING) {
            log.debug("status already set to STOPPING");
        }
        setState(State.STOPPING);
    }

    /**
     * From any state but STARTING this goes through starting(), which zeroes counters and the
     * start time. Calling running() twice therefore resets the counters on the second call.
     */
    public void running() {
        if (state == State.RUNNING) {
            log.debug("status already set to RUNNING");
        }
        if (state != State.STARTING) {
            starting();
        }
        setState(State.RUNNING);
    }

    public boolean isRunning() {
        return this.state == State.RUNNING ||
                this.state == State.STARTING ||
                this.state == State.FINISHING ||
                this.state == State.ABORTING ||
                this.state == State.STOPPING;
    }

    /**
     * With no arguments the result is false.
     */
    public boolean isOneOf(State... states) {
        for (State s : states) {
            if (this.state == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * A second call logs an error but still goes on: it overwrites endTimeMs and fires the
     * listeners again.
     */
    public synchronized void end(State status) {
        if (finished) {
            log.error("Called end(" + status + ") but already called end(" + state + ")");
        }
        if (status == State.EXCEPTION) {
            log.warn("Job ended with exception", exception);
        }
        finished = true;
        final State oldState = state;
        // FINISHED does not overwrite ABORTED, EXCEPTION or STOPPED, so the reason the run ended
        // survives a later end(FINISHED); any other pair replaces the state.
        if (status == State.FINISHED &&
                (oldState == State.ABORTED ||
                        oldState == State.EXCEPTION ||
                        oldState == State.STOPPED)) {
            // keep the reason of the original state
        } else {
            state = status;
        }
        endTimeMs = System.currentTimeMillis();
        // A job that never started gets a duration of 0.
        if (startTimeMs == -1) {
            startTimeMs = endTimeMs;
        }
        final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        tookMs = endTimeMs - startTimeMs;
        // Example: tookMs 3,723,045 gives 1 hour, 123,045 / 60,000 = 2 minutes, 3,045 / 1000 = 3
        // seconds and 45 ms, printed as "01:02:03.045".
        final long tookHours = tookMs / (1000 * 60 * 60);
        final long tookMinutes = (tookMs % (1000 * 60 * 60)) / (1000 * 60);
        final long tookSeconds = (tookMs % (1000 * 60)) / 1000;
        final long tookMilliseconds = tookMs % 1000;
        final String took = ((tookHours < 10) ? "0" : "") + tookHours + ":" + ((tookMinutes < 10) ? "0" : "") + tookMinutes + ":" + ((tookSeconds < 10) ? "0" : "") + tookSeconds + "." + ((tookMilliseconds < 100) ? "0" : "") + ((tookMilliseconds < 10) ? "0" : "") + tookMilliseconds;
        // Logs the requested status, not the kept state, so end(FINISHED) after ABORTED logs
        // FINISHED.
        log.info("end job id: " + id +
                " took " + took +
                " counters: " + countersString() +
                " state: " + status.toString() +
                ((message != null) ? " message: " + message : "") +
                ((exception != null) ? " exception: " + exception.toString() : ""));
        // Done after logging, so the log shows only the exception while later readers get its text
        // as the message.
        if (message == null && exception != null) {
            message = exception.toString();
        }
        // Listeners run inside this synchronized method, while the instance lock is held.
        fireFinishListeners();
    }

    /**
     * The throwable is stored first so that end() includes it in its warning log.
     */
    public synchronized void failed(Throwable throwable) {
        this.exception = throwable;
        end(State.EXCEPTION);
    }

    @Override
    public String toString() {
        return "id=" + id + ",dsId=" + dsId + ",state=" + state + ",startTime=" + startTimeMs + ",endTime=" + endTimeMs + ",message=" + message + ",counters=" + counters;
    }

    public boolean getFinished() {
        return finished;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * The throwable is kept with the stack trace of where it was thrown.
     */
    public synchronized void setException(Throwable throwable) {
        this.exception = throwable;
    }

    public long getStartTime() {
        return startTimeMs;
    }

    public long getEndTime() {
        return endTimeMs;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getDataSourceId() {
        return dsId;
    }

    /**
     * The message key is always present, even when null. Counters are copied as plain long values.
     * The throwable's cause chain is flattened into one entry per throwable, each holding a
     * message and the stack lines as strings.
     */
    public synchronized HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        if (getId() != null) {
            map.put(CRAWL_JOB_ID, getId());
        }
        if (getDataSourceId() != null) {
            map.put(DATASOURCE_ID, getDataSourceId());
        }
        map.put(MESSAGE, message);
        Map<String, Object> m = new HashMap<>();
        map.put(COUNTERS, m);
        for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
            m.put(e.getKey().toString(), e.getValue().get());
        }
        map.put(CRAWL_STATE, getState().toString());
        if (startTimeMs > 0) {
            map.put(CRAWL_STARTED, StringUtils.formatDate(new Date(startTimeMs)));
        } else {
            map.put(CRAWL_STARTED, null);
        }
        if (endTimeMs > 0) {
            map.put(CRAWL_STOPPED, StringUtils.formatDate(new Date(endTimeMs)));
        } else {
            map.put(CRAWL_STOPPED, null);
        }
        // For example, a wrapper exception with one cause gives two entries, and the second
        // message starts with "Caused by: ".
        if (exception != null) {
            Throwable t = exception;
            List<Map<String, Object>> stack = new LinkedList<>();
            while (t != null) {
                Map<String, Object> tm = new HashMap<>();
                if (stack.size() > 0) {
                    tm.put("message", "Caused by: " + t.getMessage());
                } else {
                    tm.put("message", t.getMessage());
                }
                List<String> stm = new LinkedList<>();
                for (StackTraceElement ste : t.getStackTrace()) {
                    stm.add(ste.toString());
                }
                tm.put("stack", stm);
                stack.add(tm);
                t = t.getCause();
            }
            map.put(EXCEPTION, stack);
        }
        // Source is left out when null or empty, matching fromMap, which ignores an empty source.
        if (!Strings.isNullOrEmpty(source)) {
            map.put(SOURCE, source);
        }
        return map;
    }

    /**
     * Add stats from Pipeline to this JobStatus.
     *
     * @param pipelineStats the Pipeline stats
     * @return a reference to this object.
     */
    public JobStatus addPipelineStats(Map<String, Object> pipelineStats) {
        // Expects {"stats": {"stages": [{"stage": name, "counters": {...}}], "other": {group:
        // {name: value}}}}. Stage "parse" with counter "docs" = 10 becomes counter
        // "stage.parse.docs" = 10.
        if (pipelineStats == null) {
            log.warn("Empty pipeline stats");
            return this;
        }
        // get the pipeline counters object since all stage counters are in it
        Map<String, Object> stats = (Map<String, Object>) pipelineStats.get("stats");
        if (stats == null) {
            log.warn("Empty pipeline stats");
            return this;
        }
        // sort out the stage counters
        List<Map<String, Object>> stages = (List<Map<String, Object>>) stats.get("stages");
        if (stages == null) {
            log.warn("Empty pipeline stage counters");
            return this;
        }
        for (Map<String, Object> currentStage : stages) {
            String stageName = (String) currentStage.get("stage");
            // Stages without a name are skipped.
            if (Strings.isNullOrEmpty(stageName)) {
                continue;
            }
            String counterStageName = "stage." + stageName + ".";
            Map<String, Object> stageCounters = (Map<String, Object>) currentStage.get("counters");
            for (Map.Entry<String, Object> currentCounter : stageCounters.entrySet()) {
                String counterName = counterStageName + currentCounter.getKey();
                setCounter(counterName, currentCounter.getValue());
            }
        }
        // sort out the other counters
        Map<String, Map<String, Object>> otherCounters = (Map<String, Map<String, Object>>) stats.get("other");
        // Returns early, but stage counters set above are kept.
        if (otherCounters == null) {
            log.warn("Empty pipeline other counters");
            return this;
        }
        for (Map.Entry<String, Map<String, Object>> currentOtherCounter : otherCounters.entrySet()) {
            Map<String, Object> counter = currentOtherCounter.getValue();
            for (Map.Entry<String, Object> subCounter : counter.entrySet()) {
                // Group "errors" with key "timeout" becomes "other.errors.timeout".
                String counterName = "other." + currentOtherCounter.getKey() + "." + subCounter.getKey();
                setCounter(counterName, subCounter.getValue());
            }
        }
        return this;
    }

    /**
     * Joins entries as "key=value" pairs separated by ", ", in the map's iteration order.
     */
    private String countersString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey() + "=" + e.getValue());
        }
        return sb.toString();
    }

    /**
     * HashSet order; if a listener throws, the remaining listeners are not called and the
     * exception leaves end().
     */
    private void fireFinishListeners() {
        for (FinishListener fl : finishListeners) {
            fl.finished();
        }
    }

    /**
     * Only Long and Integer values are accepted; any other type, such as Double or String, is
     * logged and skipped.
     */
    private void setCounter(String counterName, Object counterValue) {
        if (counterValue instanceof Long) {
            this.setCounter(counterName, ((Long) counterValue).longValue());
        } else if (counterValue instanceof Integer) {
            this.setCounter(counterName, ((Integer) counterValue).longValue());
        } else {
            log.warn("Invalid counter value: {}", counterValue);
        }
    }

    /**
     * Missing ids become "?". The data source id goes through String.valueOf, so numeric ids are
     * accepted. The exception, finished flag and tookMs are not restored, so finished stays false.
     */
    public static JobStatus fromMap(Map<String, Object> map) {
        JobStatus res = new JobStatus();
        String id = (String) map.get(CRAWL_JOB_ID);
        if (id == null) {
            id = "?";
        }
        res.id = id;
        Object o = map.get(DATASOURCE_ID);
        if (o == null) {
            o = "?";
        }
        res.dsId = String.valueOf(o);
        res.message = (String) map.get(MESSAGE);
        Map<String, Object> m = (Map<String, Object>) map.get(COUNTERS);
        if (m != null) {
            for (Map.Entry<String, Object> e : m.entrySet()) {
                // Values pass through String.valueOf and Long.parseLong, so Integer 7 and "7" both
                // give 7; a non-numeric value throws NumberFormatException.
                res.counters.put(e.getKey(), new AtomicLong(Long.parseLong(String.valueOf(e.getValue()))));
            }
        }
        String state = (String) map.get(CRAWL_STATE);
        if (state != null) {
            try {
                // valueOf is case-sensitive: "running" fails, and the state stays IDLE.
                State s = State.valueOf(state);
                res.state = s;
            } catch (Exception e) {
                // ignore if invalid value
            }
        }
        String time = (String) map.get(CRAWL_STARTED);
        if (time != null) {
            try {
                // A date that cannot be parsed leaves the time at -1, the same as a missing one.
                Date d = StringUtils.parseDate(time);
                res.startTimeMs = d.getTime();
            } catch (Exception e) {
                res.startTimeMs = -1;
            }
        }
        time = (String) map.get(CRAWL_STOPPED);
        if (time != null) {
            try {
                Date d = StringUtils.parseDate(time);
                res.endTimeMs = d.getTime();
            } catch (Exception e) {
                res.endTimeMs = -1;
            }
        }
        String source = (String) map.get(SOURCE);
        if (!Strings.isNullOrEmpty(source)) {
            res.source = source;
        }
        return res;
    }
}
