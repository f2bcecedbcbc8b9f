/*
 * Checks JobStatus counters, its running flag and finish listener, its conversion to a map and
 * back, and that a later FINISHED does not replace an ABORTED end.
 */
package com.ixsadex.connectors.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class JobStatusTest {

  @Test
  public void countersAndTimesOfARunSurviveTheHistoryForm() {
    JobStatus status = new JobStatus("job", "ds");
    AtomicInteger finished = new AtomicInteger();
    status.addFinishListener(finished::incrementAndGet);
    // A counter incremented before running() is reset: the map later shows stale as 0 while
    // keeping the key.
    status.incrementCounter("stale");
    status.running();
    assertTrue(status.isRunning());
    status.incrementCounter("new", 3);
    status.incrementCounter("deleted");
    // end calls the finish listener exactly once and clears the running flag.
    status.end(JobStatus.State.FINISHED);

    assertFalse(status.isRunning());
    assertEquals(1, finished.get());
    Map<String, Object> map = status.toMap();
    // Counter values come out of the map as Long.
    assertEquals(Map.of("stale", 0L, "new", 3L, "deleted", 1L), map.get(JobStatus.COUNTERS));

    JobStatus copy = JobStatus.fromMap(map);
    assertEquals(JobStatus.State.FINISHED, copy.getState());
    assertEquals(3, copy.getCounter("new"));
    // Start and end times carry over through toMap and fromMap unchanged.
    assertEquals(status.getStartTime(), copy.getStartTime());
    assertEquals(status.getEndTime(), copy.getEndTime());
  }

  @Test
  public void finishedAfterAnAbortKeepsTheAbort() {
    JobStatus status = new JobStatus("job", "ds");
    status.running();
    status.end(JobStatus.State.ABORTED);
    // The job has already ended as ABORTED, so this second end must leave that state in place.
    status.end(JobStatus.State.FINISHED);
    assertEquals(JobStatus.State.ABORTED, status.getState());
  }
}
