package com.ixsadex.connectors.salesforce.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query's records, keyed by their Id, with the URL of the next page; the URLs of the
 * next pages of the queries merged into it are kept beside.
 */
public class SalesforceQueryPageDTO extends SalesforceBaseDTO {

  private int totalSize;
  private boolean done;
  private String nextRecordsUrl;
  private SalesforceRecordsDTO records;
  /**
   * transient makes Gson skip this list, and the no-argument constructor lets the initializer run,
   * so it is never null after parsing.
   */
  private transient List<String> nextRecordsURLsList = new ArrayList<>();

  public SalesforceQueryPageDTO() {
  }

  public int getTotalSize() {
    return totalSize;
  }

  public SalesforceRecordsDTO getRecords() {
    return records;
  }

  public String getNextRecordsUrl() {
    return nextRecordsUrl;
  }

  public void setNextRecordsUrl(String nextRecordsUrl) {
    this.nextRecordsUrl = nextRecordsUrl;
  }

  /**
   * Returns the list itself, so callers' changes show up here.
   */
  public List<String> getNextRecordsURLsList() {
    return nextRecordsURLsList;
  }

  public void addNextRecordsURLsList(String nextRecordsURL) {
    nextRecordsURLsList.add(nextRecordsURL);
  }

  @Override
  public String toString() {
    return "page of " + totalSize + (done ? " (done)" : ", next " + nextRecordsUrl);
  }
}
