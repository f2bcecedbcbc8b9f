/*
 * Manages a per-data-source container directory on disk in response to data source events. The
 * event is first passed to the parent listener. Then an OK ADD event creates the directory from
 * AndaUtils.getContainerPath, and an OK REMOVE event deletes it recursively. Any other status or
 * type leaves the disk untouched.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebConnectorListener extends AndaConnectorListener {

    private static final Logger LOG = LoggerFactory.getLogger(WebConnectorListener.class);

    public WebConnectorListener() {
        LOG.info("Creating Anda WebConnectorListener");
    }

    @Override
    public void filteredEvent(DataSourceEvent event) {
        super.filteredEvent(event);
        DataSource ds = event.getDataSource();
        // The status is compared as a string against the enum's name, so any status other than OK
        // skips all disk work.
        if(DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
            // Enum valueOf throws IllegalArgumentException for a type string with no matching
            // constant; matching constants other than ADD and REMOVE fall through the switch with
            // no effect.
            switch (DataSourceEvent.Type.valueOf(event.getType())) {
                case ADD:
                    File containerPath = AndaUtils.getContainerPath(ds);
                    // mkdirs returns false when the directory already exists, so the warning is
                    // logged only if the directory is still missing afterwards.
                    if (containerPath.mkdirs()) {
                        LOG.info("Created the container directory: {}", containerPath.getAbsolutePath());
                    } else if (!containerPath.exists()) { // might have been already created or check the failure reason
                        LOG.warn("Failed to create the container directory: {}", containerPath.getAbsolutePath());
                    }
                    break;
                case REMOVE:
                    try {
                        // FileUtils.deleteDirectory returns quietly when the directory does not
                        // exist, so removing a never-created container is harmless.
                        FileUtils.deleteDirectory(AndaUtils.getContainerPath(ds));
                    } catch (IOException e) {
                        LOG.warn("Failed to remove the container directory", e);
                    }
                    break;
            }
        }
    }

}
