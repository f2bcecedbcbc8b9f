package com.ixsadex.mongodb;

import com.ixsadex.mongodb.exceptions.InitialSyncInterruptedException;
import com.ixsadex.mongodb.outputs.ConnectorOutput;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bson.types.BSONTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class for the Mongo DB connector. To use the connector, follow the following steps:
 * 
 * 1. Set Mongo and Solr properties (connection settings, replica set settings and instance names, Solr mapping schema) and other options (performing full resync, using a persistent or in memory timestamp) of the MongoDBSolrProcessor.
 * 2. Instantiate it, also passing the properties file above.
 * 3. Add status listeners 
 * 4. Call run() from some thread  
 * 5. Periodically check the state and if the problem persists or needed call stop() or abort() 
 */
public class MongodbConnector {
  /**
   * Each run() resets state to READY, and the final state depends on that reset.
   */
  private final Logger logger = LoggerFactory.getLogger(MongodbConnector.class);
  
  protected ConnectorProperties properties;
  protected MongoDBSolrProcessor processor = new MongoDBSolrProcessor();
  protected TimestampStore timestampStore;
  protected State state;
  protected Runnable readerRunnable;
  protected Runnable indexerRunnable;
  
  /**
   * A HashSet ignores adding the same listener twice and notifies listeners in no fixed order.
   */
  protected Set<ConnectorStatusListener> statusListeners = new HashSet<ConnectorStatusListener>();
  
  public static interface ConnectorStatusListener {
    void started();
    void connected();
    void initialSyncFinished();
    void exceptionThrown(Throwable t);
    void finished(State state);
  }
    
  public static enum State {
    READY, RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION
  }

  public MongodbConnector() {
    // A reader failure stops the processor with true and then reports the exception, which moves
    // state to EXCEPTION.
    readerRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          processor.runReader();
        } catch(Exception e) {
          processor.stop(true);
          fireExceptionThrown(e);
        }
      } 
    };
    
    // An indexer failure stops the processor with false before reporting, unlike the reader.
    indexerRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          processor.runIndexer();
        } catch(Exception e) {
          processor.stop(false);
          fireExceptionThrown(e);
        }
      } 
    };    
  }
  
  public MongodbConnector(ConnectorProperties properties) {
    this();
    setProperties(properties);
  }

  public void setProperties(ConnectorProperties properties) {
    this.properties = properties;
    processor.setProperties(properties);
  }

  public void setConnectorOutput(ConnectorOutput connectorOutput) {
    processor.setConnectorOutput(connectorOutput);
  }

  public void setTimestampStore(TimestampStore timestampStore) {
    this.timestampStore = timestampStore;
  }

  /**
   * Runs the connector
   */  
  public void run() {
    state = State.READY;
    
    try {
      fireStartedStatus();      
      processor.init();
      fireConnectedStatus();
       
      // A null timestamp means no position is stored, so a full initial sync runs and its start
      // time becomes the position.
      BSONTimestamp timestamp = timestampStore.readTimestamp();      
      
      // 1. Retrieve timestamp
      if(timestamp != null) {
        processor.setStartTimestamp(timestamp);
      } else {           
        // 2. Do a full resync of the DB where it retrieves the current timestamp
        Date startTime = processor.doInitialSync();
        logger.info("StartTime: {}", startTime);
        
        fireInitialSyncFinished();                 
        
        // Milliseconds are truncated to whole seconds for the BSONTimestamp, e.g. 1700000000123 ms
        // gives 1700000000, with increment 1.
        int seconds = (int)(startTime.getTime() / 1000);
        BSONTimestamp newTimestamp = new BSONTimestamp(seconds, 1);
        processor.setStartTimestamp(newTimestamp);
        // 3. Save timestamp
        timestampStore.saveTimestamp(newTimestamp);
        
        logger.info("Saved timestampStore with " + newTimestamp);
      }
      
      // When oplog processing is off, run() ends right after the timestamp step.
      if(properties.getProcessOplog()) {
        Thread readerThread = new Thread(readerRunnable);
        Thread indexerThread = new Thread(indexerRunnable);
        
        readerThread.start();
        indexerThread.start();
        
        // Joining both threads keeps the finally block from closing the connection while they
        // still run.
        readerThread.join();
        indexerThread.join();
      }
      
      // Only READY becomes FINISHED, so STOPPED, ABORTED or EXCEPTION set during the threads is
      // kept.
      if (state == State.READY) {
        state = State.FINISHED;
      }
    } catch(InitialSyncInterruptedException e) {
    	// The return still runs the finally block, so the connection is closed and listeners get
    	// finished(STOPPED).
    	state = State.STOPPED;
    	logger.info("Initial sync interrupted");
    	return;
    } catch(Throwable t) {
      // Any other failure, including one from the timestamp store or a listener, ends with state
      // EXCEPTION.
      fireExceptionThrown(t);
    } finally {
      processor.closeMongoConnection();
      fireFinished();
    }
  }

  /**
   * Orderly stops the connector. Stops reading the oplog. 
   */
  public void stop() {    
    // stop() passes true and abort() passes false, the same flags the reader and indexer use on
    // failure.
    processor.stop(true);
    state = State.STOPPED;
  }

  /**
   * Aborts reading the oplog immediately. 
   */
  public void abort() {
    processor.stop(false);
    state = State.ABORTED;
  }
  
  /**
   * Returns the current state of the connector.
   */
  public State getState() {
    return state;
  }

  /**
   * Adds a status listener which will be notified when a connector operation changes status.
   */
  public void addStatusListener(ConnectorStatusListener listener) {
    statusListeners.add(listener);
  }  
  
  public void fireStartedStatus() {    
    for(ConnectorStatusListener listener : statusListeners) {
      listener.started();
    }
  }

  public void fireConnectedStatus() {    
    for(ConnectorStatusListener listener : statusListeners) {
      listener.connected();
    }
  }

  public void fireInitialSyncFinished() {
    for(ConnectorStatusListener listener : statusListeners) {
      listener.initialSyncFinished();
    }
  }

  /**
   * Listeners are called before state changes, so getState() inside exceptionThrown still shows
   * the previous state.
   */
  public void fireExceptionThrown(Throwable t) {
    for(ConnectorStatusListener listener : statusListeners) {
      listener.exceptionThrown(t);
    }
    state = State.EXCEPTION;
  }

  public void fireFinished() {
    for(ConnectorStatusListener listener : statusListeners) {
      listener.finished(state);
    }
  }
}
