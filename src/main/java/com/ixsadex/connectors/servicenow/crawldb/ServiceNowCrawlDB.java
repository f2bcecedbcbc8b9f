/*
 * Persists one start time string per content name in a MapDB file kept under a per-datasource
 * storage folder. The constructor creates the folder if needed and opens or creates a
 * transactional file database with its start-times tree map. setStartTime writes become durable
 * only after commit. close releases the file, and the database is also registered to close at JVM
 * shutdown.
 */
package com.ixsadex.connectors.servicenow.crawldb;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowCrawlDB{

  private final Logger logger = LoggerFactory.getLogger(ServiceNowCrawlDB.class);

  private DB database;
  private ConcurrentNavigableMap<String, String> startTimesMap;
  private static final String DATABASE_FILE = "database";
  private static final String DEFAULTPASSWORD = "password!123";
  private static final String START_TIMES_COLLECTION = "start_times_collection";
  private String datasourceId;

  public ServiceNowCrawlDB(final String datasourceID) throws ConnectorException{

    this.datasourceId = datasourceID;

    try{

      // The folder constant is joined directly to the datasource id with no separator added here,
      // so the constant itself must end with one.
      File parentFile = new File(ServiceNowConstants.CRAWLDB_FOLDER + datasourceId + File.separator + "storage");

      if(!parentFile.exists()){
        // If the folders cannot be created, the error shows up when the file is opened below and
        // is wrapped like any other failure.
        parentFile.mkdirs();
      }

      File storageFile = new File(parentFile + File.separator + DATABASE_FILE);
      logger.info("ServiceNowCrawlDB storage file: {}", storageFile.getAbsolutePath());
      // MapDB 3 keeps the file unencrypted; its transactions keep commit() working.
      database = DBMaker.fileDB(storageFile).closeOnJvmShutdown().transactionEnable().make();

      startTimesMap = database.treeMap(START_TIMES_COLLECTION, Serializer.STRING, Serializer.STRING).createOrOpen();

    }catch(Exception exc){
      // Any failure while opening, including MapDB errors, is rethrown as ConnectorException with
      // the cause attached.
      throw new ConnectorException(exc.getMessage(), exc);
    }

  }

  public void close(){
    // A second close call skips the close itself and only logs again.
    if(database != null && !database.isClosed()){
      database.close();
    }
    logger.info("Database closed");
  }

  public String getStartTime(String contentName){
    // Returns null for a content name that has never been stored.
    return startTimesMap.get(contentName);
  }

  public void setStartTime(String contentName, String startTime){
    // Replaces any earlier value for the same name; the change stays uncommitted until commit is
    // called.
    startTimesMap.put(contentName, startTime);
  }

  public void commit(){
    database.commit();
    logger.info("Finished commit in {}", ServiceNowCrawlDB.class.getSimpleName());
  }

  public boolean isEmpty(){
    return startTimesMap.size() == 0;
  }

  /**
   * Looks up the same named map again; createOrOpen returns the stored entries rather than an
   * empty map.
   */
  public void init(){
    startTimesMap = database.treeMap(START_TIMES_COLLECTION, Serializer.STRING, Serializer.STRING).createOrOpen();
  }

  /**
   * Logs every stored entry as "<name - time>", with the optional header above them; a null header
   * is omitted.
   */
  public void printData(final String header){

    StringBuilder stringBuilder = new StringBuilder();

    if(header != null){
      stringBuilder.append("\n\n").append(header).append("\n\n");
    }

    stringBuilder.append("Start times:\n\t");
    for(Map.Entry<String, String> currentStartTime : startTimesMap.entrySet()){
      stringBuilder.append("<").append(currentStartTime.getKey()).append(" - ").append(currentStartTime.getValue()).append(">\n\t");
    }
    stringBuilder.append("\n\n");

    logger.info("ServiceNow CrawlDb data:\n\n{}", stringBuilder.toString());
  }

}
