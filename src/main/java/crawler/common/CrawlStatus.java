/*
 * Immutable snapshot of one crawl's progress: the constructor stores an id, a controller status,
 * start and end times and a counters map, and each of the three is-methods compares that status
 * with one constant of the controller's Status enum.
 */
package crawler.common;

import crawler.control.CrawlController;

import java.util.Map;

/**
 * The state of a crawl at one moment: its status, start and end times, and its counters.
 */
public class CrawlStatus {

  private final String id;
  private final CrawlController.Status status;
  private final long startTime;
  private final long endTime;
  /**
   * The map is kept as given, not copied, so later changes by whoever owns it show through
   * getCounts and toString.
   */
  private final Map<String, Object> counts;

  public CrawlStatus(String id, CrawlController.Status status, long startTime, long endTime, Map<String, Object> counts) {
    this.id = id;
    this.status = status;
    this.startTime = startTime;
    this.endTime = endTime;
    this.counts = counts;
  }

  public String getID() {
    return id;
  }

  public CrawlController.Status getStatus() {
    return status;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * Only FINISHED counts here; STOPPED and ERROR each have their own check, so a stopped crawl is
   * not finished.
   */
  public boolean isFinished() {
    return status == CrawlController.Status.FINISHED;
  }

  public boolean isStopped() {
    return status == CrawlController.Status.STOPPED;
  }

  public boolean isError() {
    return status == CrawlController.Status.ERROR;
  }

  public Map<String, Object> getCounts() {
    return counts;
  }

  @Override
  public String toString() {
    return id + " " + status + " " + counts;
  }
}
