package com.ixsadex.connectors.utils;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.Error;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for running jobs using connector plugins
 */
public class ConnectorUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorUtils.class);

  /**
   * Crawl a data source as defined, wait for the crawl to start and return status
   */
  public static JobStatus crawl(final Connector connector, final DataSource ds, final @Nullable PipelineProcessor pipeline)
          throws Exception {
    final String crawlJobId = ds.getId();
    connector.startJob(ds.getId(), pipeline);

    // The status is read only after the job reports that it has started, so it is never the status
    // from before the start.
    waitJobStarted(connector, crawlJobId);
    return connector.getJobStatus(crawlJobId);
  }

  /**
   * Wait for all jobs of the specified collection to finish.
   *
   * @param ccr crawler registry.
   * @param crawler optional crawler name. If null, wait for jobs of all crawler types.
   * @param collection optional collection name. If null, wait for all jobs, otherwise wait only
   *                   for the collection-bound jobs.
   * @param timeLimit stop waiting after specified number of msec.
   * @return list of errors, including a time-out error if the wait timed out.
   */
  public static List<Error> waitAllJobs(ConnectorRegistry ccr, String crawler, String collection, long timeLimit) {
    List<Error> errors = new ArrayList<>();
    long currentTime = System.currentTimeMillis();
    long endTime = currentTime + timeLimit;
    List<String> jobs = new ArrayList<>();
    Collection<Connector> ccs;
    if (crawler != null) {
      Connector cc = ccr.get(crawler);
      if (cc == null) {
        errors.add(new Error(crawler, "error.not.found", "Crawler type '" + crawler + "' not found."));
        return errors;
      } else {
        ccs = Collections.singleton(cc);
      }
    } else {
      ccs = ccr.getConnectors().values();
    }
    // currentTime is refreshed on each pass so the timeout check after the loop sees the time at
    // which the loop ended.
    while ((currentTime = System.currentTimeMillis()) < endTime) {
      // The list is rebuilt every pass so that after the loop it names only the jobs still active
      // on the last check.
      jobs.clear();
      for (Connector cc : ccs) {
        List<JobStatus> stats;
        try {
          stats = cc.listJobs();
        } catch (Exception e) {
          errors.add(new Error(cc.getClass().getName(), "error.other.exception", "Error listing jobs for crawler " + cc.getClass().getName() + ": " + e.toString()));
          // A connector that fails to list its jobs is skipped for this pass, and the error is
          // added again on every later pass.
          continue;
        }
        for (JobStatus s : stats) {
          if (collection != null) {
            ConnectorJob job = cc.getConnectorJob(s.getId());
            if (job == null) {
              // Jobs with no ConnectorJob cannot be matched to a collection, so they are ignored
              // rather than waited on.
              continue;
            }
            DataSource ds = job.getDataSource();
            if (ds == null) {
              errors.add(new Error("id", "error.not.found", "can't find datasource for a job " + s));
              continue;
            }
            if (!collection.equals(ds.getCollection())) {
              continue;
            }
          }
          if (cc.jobIsActive(s.getId())) {
            jobs.add(s.getId());
          }
        }
      }
      if (jobs.isEmpty()) {
        break;
      } else {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          // restore the flag so the interruption is reported below
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    // Thread.interrupted() also clears the flag restored in the catch above, so the caller's
    // thread does not stay marked as interrupted.
    if (Thread.interrupted()) {
      errors.add(new Error("waitAllJobs", "error.other.exception", "Interrupted. Running jobs: " + jobs.toString()));
    }
    // Strictly greater, so a loop that exits with currentTime equal to endTime is not reported as
    // a timeout. An early break on empty jobs or interrupt leaves currentTime below endTime.
    if (currentTime > endTime) {
      errors.add(new Error("waitAllJobs", "error.timed.out", "Time out waiting for jobs to finish, running jobs: " + jobs.toString()));
    }
    return errors;
  }

  /**
   * Wait for all jobs of the specified collection to finish.
   *
   * @param cm crawler manager.
   * @param crawler optional crawler name. If null, wait for jobs of all crawler types.
   * @param timeLimit stop waiting after specified number of msec.
   * @return list of errors, including a time-out error if the wait timed out.
   */
  public static List<Error> waitAllJobs(ConnectorManager cm, String crawler, long timeLimit) throws Exception {
    List<Error> errors = new ArrayList<>();
    long currentTime = System.currentTimeMillis();
    long endTime = currentTime + timeLimit;
    List<String> jobs = new ArrayList<>();

    while ((currentTime = System.currentTimeMillis()) < endTime) {
      jobs.clear();
      List<Map<String, Object>> lst = null;
      try {
        lst = cm.listJobs(crawler);
      } catch (Exception e) {
        errors.add(new Error("listJobs", "error.other.exception", "Error listing jobs for crawler " + crawler + ": " + e.toString()));
        // Unlike the registry version, one listing failure ends the wait at once and returns
        // without a timeout error.
        return errors;
      }
      for (Map<String, Object> m : lst) {
        String state = (String) m.get("crawl_state");
        // Any of these states counts as not yet finished. Jobs with a missing or other crawl_state
        // are treated as done.
        if (
            JobStatus.State.IDLE.toString().equals(state) ||
                JobStatus.State.RUNNING.toString().equals(state) ||
                JobStatus.State.STARTING.toString().equals(state) ||
                JobStatus.State.FINISHING.toString().equals(state) ||
                JobStatus.State.ABORTING.toString().equals(state) ||
                JobStatus.State.STOPPING.toString().equals(state)
            ) {
          jobs.add((String) m.get("id"));
        }
      }
      if (jobs.isEmpty()) {
        break;
      } else {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          // restore the flag so the interruption is reported below
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    if (Thread.interrupted()) {
      errors.add(new Error("waitAllJobs", "error.other.exception", "Interrupted. Running jobs: " + jobs.toString()));
    }
    if (currentTime > endTime) {
      errors.add(new Error("waitAllJobs", "error.timed.out", "Time out waiting for jobs to finish, running jobs: " + jobs.toString()));
    }
    return errors;
  }

  /**
   * Stop or abort all jobs of a specified collection.
   *
   * @param ccr crawler registry.
   * @param crawler optional crawler name. If null, stop/abort jobs of all crawler types.
   * @param collection optional collection name. If null, stop/abort all jobs, otherwise stop/abort jobs
   *                   for the collection-bound jobs.
   * @param abort if true then abort the jobs, otherwise stop the jobs.
   * @param timeLimit if more than 0 then wait for the jobs to finish, up to specified
   *                  number of msec. Otherwise return immediately.
   * @return list of errors, if any, that occurred during run - OR timed out during waiting.
   */
  public static List<Error> finishAllJobs(ConnectorRegistry ccr, String crawler, String collection, boolean abort, long timeLimit) {
    List<Error> errors = new ArrayList<>();
    Collection<Connector> ccs;
    if (crawler != null) {
      Connector cc = ccr.get(crawler);
      if (cc == null) {
        errors.add(new Error(crawler, "error.not.found", "Crawler type '" + crawler + "' not found."));
        return errors;
      } else {
        ccs = Collections.singleton(cc);
      }
    } else {
      ccs = ccr.getConnectors().values();
    }
    for (Connector cc : ccs) {
      List<JobStatus> stats;
      try {
        stats = cc.listJobs();
      } catch (Exception e) {
        errors.add(new Error(cc.getClass().getName(), "error.other.exception", "Error listing jobs for crawler " + cc.getClass().getName() + ": " + e.toString()));
        continue;
      }
      for (JobStatus s : stats) {
        if (collection != null) {
          ConnectorJob job = cc.getConnectorJob(s.getId());
          if (job == null) {
            continue;
          }
          DataSource ds = job.getDataSource();
          if (ds == null) {
            errors.add(new Error("id", "error.not.found", "can't find datasource for a job " + s));
            continue;
          }
          if (!collection.equals(ds.getCollection())) {
            continue;
          }
        }
        if (cc.jobIsActive(s.getId())) {
          try {
            if (abort) {
              cc.abortJob(s.getId());
            } else {
              cc.stopJob(s.getId());
            }
          } catch (Exception e) {
            errors.add(new Error(s.getId(), "error.other.exception", "exception stopping job " + s.getId() + ": " + e.toString()));
            // A failed stop or abort does not halt the loop, so the other matching jobs are still
            // asked to finish.
            continue;
          }
        }
      }
    }
    // The wait only happens when every stop or abort request succeeded. Any error is returned at
    // once without waiting.
    if (timeLimit > 0 && errors.isEmpty()) {
      return waitAllJobs(ccr, crawler, collection, timeLimit);
    }
    return errors;
  }

  public static void waitJob(Connector cc, String id) throws Exception {
    // A time limit of -1 means no limit, so this waits until the job stops running.
    waitJob(cc, id, -1L, 500);
  }

  public static void waitJob(Connector cc, String id, long timeLimit) throws Exception {
    waitJob(cc, id, timeLimit, 500);
  }


  public static void waitJob(Connector cc, String id, long timeLimit, int sleepInterval) throws Exception {
    long startTimeLimit = 5000L;
    // The start wait is fixed at 5 seconds, whatever timeLimit is given.
    cc.waitJobStarted(id, startTimeLimit);
    JobStatus status = cc.getJobStatus(id);
    JobStatus.State jobState = status.getState();
    if (!status.isRunning()) {
      LOG.debug("Job already finished without waiting: " + id + " state: " + jobState);
      if (jobState == JobStatus.State.EXCEPTION) {
        String message = "Job aborted with exception: " + status.getException();
        LOG.error(message, status.getException());
      }
      return;
    }

    long startTime = System.currentTimeMillis();
    long currentTime = System.currentTimeMillis();
    long endTime = startTime + timeLimit;
    while (true) {
      // A timeLimit of zero or less disables this check. Otherwise the job is checked at least
      // once, one sleep after the limit is reached, before the exception is thrown.
      if (timeLimit > 0 && currentTime >= endTime) {
        String message = "Job " + id + " has timed out after " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
      }
      LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to complete");
      Thread.sleep(sleepInterval);
      currentTime = System.currentTimeMillis();
      // The same status object is read again on each pass, so this loop only ends if that object
      // reflects later state changes.
      jobState = status.getState();
      if (status.isRunning()) {
        LOG.debug("Job " + id + " state: " + jobState.toString());
      } else {
        LOG.debug("Job " + id + " completed with status " + jobState.toString());
        if (jobState == JobStatus.State.EXCEPTION) {
          String message = "Job aborted with exception: " + status.getException();
          LOG.error(message, status.getException());
        }
        break;
      }
    }

    // After the job stops, the thread sleeps for two more intervals, for example 1000 ms with the
    // default 500 ms interval.
    Thread.sleep(sleepInterval * 2L);
  }

  public static void waitJobStarted(Connector cc, String id) throws Exception {
    // The default start limit is 10 seconds.
    waitJobStarted(cc, id, 10000L);
  }

  public static void waitJobStarted(Connector cc, String id, long timeLimit) throws Exception {
    long startTime = System.currentTimeMillis();
    long currentTime = System.currentTimeMillis();
    long endTime = startTime + timeLimit;
    long sleepInterval = 10L;
    // A timeLimit of zero or less waits with no limit, polling every 10 ms.
    while (timeLimit <= 0 || currentTime < endTime) {
      if (cc.jobHasStarted(id)) return;
      else {
        LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to start");
        Thread.sleep(sleepInterval);
        currentTime = System.currentTimeMillis();
      }
    }
    String message = "Job " + id + " did not start within " + timeLimit + " ms";
    LOG.error(message);
    throw new Exception(message);
  }
}
