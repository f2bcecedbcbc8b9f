/*
 * Holds the RunnableJob threads in a concurrent map keyed by their job's id. Adding a job whose id
 * is taken fails while the old job runs; otherwise the old job is closed, interrupted and
 * replaced.
 */
package com.ixsadex.connectors.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobManager {

    protected Map<String, RunnableJob> jobs = new ConcurrentHashMap<>();

    public ConnectorJob get(String id) {
        RunnableJob j = jobs.get(id);
        if (j != null) {
            return j.getJob();
        } else {
            return null;
        }
    }

    public RunnableJob getRunnableJob(String id) {
        return jobs.get(id);
    }

    public List<ConnectorJob> getJobStates() {
        ArrayList<ConnectorJob> res = new ArrayList<>();
        for (RunnableJob job : jobs.values()) {
            res.add(job.getJob());
        }
        return res;
    }

    /**
     * A non-running job with the same id is closed and its thread interrupted before the new entry
     * replaces it.
     */
    public void add(RunnableJob state) throws Exception {
        RunnableJob s = jobs.get(state.getJob().getId());
        if (s != null) {
            if (s.getJob().getJobStatus().isRunning()) {
                throw new Exception("State with job id " + state.getId() + " already exists");
            }
            s.getJob().close();
            s.interrupt();
        }
        jobs.put(state.getJob().getId(), state);
    }

    /**
     * Only drops the entry; the job and its thread are not stopped.
     */
    public boolean delete(String jobId) {
        return jobs.remove(jobId) != null;
    }

    public void clear() throws Exception {
        jobs.clear();
    }

    /**
     * Closes and interrupts every job, then empties the map; it does not wait for the threads to
     * end.
     */
    public void shutdown() throws Exception {
        for (RunnableJob jobState : jobs.values()) {
            jobState.getJob().close();
            jobState.interrupt();
        }
        clear();
    }
}
