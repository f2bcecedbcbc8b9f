/*
 * Daemon thread that runs one ConnectorJob with a JobContext built from that job, named after the
 * job's class and id. runWithContext starts the job and records a ConnectorException as a failed
 * status. interrupt also aborts the job if it is still running.
 */
package com.ixsadex.connectors.job;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.logging.ContextAwareThread;
import com.ixsadex.connectors.utils.JobContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnableJob extends ContextAwareThread {

    private static transient Logger LOG = LoggerFactory.getLogger(RunnableJob.class);


    private ConnectorJob job;

    public RunnableJob(ConnectorJob job) {
        super(JobContext.builder()
                .withConnectorJob(job)
                .build());
        this.job = job;
        setName(job.getClass().getName() + ", id=" + job.getId());
        setDaemon(true);
    }

    public void runWithContext() {
        LOG.debug("run job " + job.getId());

        // start may return once the fetcher is started; the thread does not wait for the job to
        // finish.
        try {
            job.start();
        } catch (ConnectorException e) {
            LOG.error("Exception on startJob", e);
            job.getJobStatus().failed(e);
        }
    }

    public ConnectorJob getJob() {
        return job;
    }

    /**
     * The thread is interrupted first; the job is aborted only if its status reports it as
     * running, and abort failures are logged.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        try {
            if (job.getJobStatus().isRunning()) {
                job.abort();
            }
        } catch (ConnectorException e) {
            LOG.warn("Exception aborting job id=" + job.getId(), e);
        }
    }
}
