package com.ixsadex.mongodb;

import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.job.ConnectorJob;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bson.types.BSONTimestamp;

/**
 * CheckpointTimestampStore stores and reads a timestamp using the job checkpoint
 *
 */
public class CheckpointTimestampStore implements TimestampStore {

    private Logger logger = Logger.getLogger(CheckpointTimestampStore.class);
    /**
     * These two keys must match between saving and reading; renaming either makes older
     * checkpoints unreadable, which triggers a full re-crawl.
     */
    private static final String TIME_CHECKPOINT = "mongodb_time_checkpoint";
    private static final String INC_CHECKPOINT = "mongodb_inc_checkpoint";
    private ConnectorJob job;
    private Checkpoint checkpoint;

    public CheckpointTimestampStore(ConnectorJob job, Checkpoint checkpoint) {
        this.job = job;
        this.checkpoint = checkpoint;
    }

    /**
     * Reads a Mongo TimeStamp object (ts field) from the checkpoint params
     * @return BSONTimestamp object, or null when there is no valid checkpoint
     */
    @Override public BSONTimestamp readTimestamp() {
        if (checkpoint == null) {
            return null;
        }
        // Get checkpoint as Time and Inc again
        try {
            Integer time = (Integer)checkpoint.getParams().get(TIME_CHECKPOINT);
            Integer inc = (Integer)checkpoint.getParams().get(INC_CHECKPOINT);
            logger.info(String.format("checkpoint time: [%1$d/%2$d]", time, inc));
            return new BSONTimestamp(time, inc);
        } catch (Exception ex) {
            // Expected when the data is invalid or missing
            logger.warn("Invalid Checkpoint; doing a full re-crawl", ex);
            return null;
        }
    }

    /**
     * Stores a timestamp as the job checkpoint
     * @param timestamp A Mongo ts field in a BSON format
     * @return always true
     */
    @Override public boolean saveTimestamp(BSONTimestamp timestamp) {
        // Store checkpoint as Time and Inc as 2 integer values
        Integer time = timestamp.getTime();
        Integer inc = timestamp.getInc();
        Map<String,Object> params = new HashMap<>();
        params.put(TIME_CHECKPOINT, time);
        params.put(INC_CHECKPOINT, inc);
        logger.debug(String.format("Updating checkpoint time: [%1$d/%2$d]", time, inc));
        job.setCheckpoint(params);
        return true;
    }
}
