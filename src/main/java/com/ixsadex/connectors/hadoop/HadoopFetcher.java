/*
 * Runs an ingest job on a Hadoop cluster by launching the hadoop command-line tool as a child
 * process and following it until it exits. start builds the command line, which also locates the
 * hadoop executable and may write a temporary password file. It then optionally runs kinit,
 * executes the process and blocks until the process ends, while every output line is scanned for a
 * job id. Each id found starts a daemon MonitorThread that polls "hadoop job -status" and copies
 * document counters into the job status. stop and abort destroy the process, interrupt the monitor
 * and kill the cluster job, and the flags they set decide which state start ends with.
 */
package com.ixsadex.connectors.hadoop;

import com.google.common.xml.XmlEscapers;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.hadoop.utils.BufferedLog;
import com.ixsadex.connectors.hadoop.utils.Endpoint;
import com.ixsadex.connectors.hadoop.utils.Mapper;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopFetcher extends Fetcher {
    private static final Logger LOG = LoggerFactory.getLogger(HadoopFetcher.class);
    private DataSource datasource;
    /**
     * Set by abort and read at the end of start to pick the ABORTED end state; cleared when start
     * begins and when finishJob finds the job not running.
     */
    private boolean aborted = false;
    /**
     * Set by stop and read the same way as aborted, but checked first, so it wins if both are set.
     */
    private boolean stopped = false;
    /**
     * Watchdog of the main job process; finishJob calls destroyProcess on it to end the process
     * that start is waiting on. It stays null until the first start.
     */
    private ExecuteWatchdog watchdog = null;
    /**
     * Monitor for the most recent job id seen in the process output; it is replaced each time a
     * new id appears, and finishJob reads the id to kill from it.
     */
    private MonitorThread monitor = null;
    /**
     * Absolute path of bin/hadoop, set by getHadoopJobJar while the start command line is built;
     * the kill and status commands reuse it, so that step must have run before them.
     */
    private String hadoopUtility = null;
    /**
     * Set when the data source asks for reducers; check then needs both map and reduce completion
     * of 1.0 to finish, instead of map completion alone.
     */
    private boolean isJobUsingReducers = false;
    private Context pipelineContext;
    /**
     * Environment handed to the job and kill processes; it is never cleared, so entries added in
     * earlier runs stay in it.
     */
    private Map<String, String> environmentMap = new HashMap<>();
    private boolean passEnvironmentVariables = false;
    private boolean runKinit = false;
    /**
     * Collects the monitorMap of every MonitorThread that has run, each holding its job id,
     * completion values and live counters map.
     */
    private List<Map<String, Object>> jobCounters = new ArrayList<>();
    /**
     * Temporary XML file holding the password, created by writePasswordConf and deleted once the
     * job process has returned in start.
     */
    private File passwordConf = null;

    /**
     * Environment pass-through is on unless the system property is set to anything other than the
     * exact string true, so values such as TRUE or yes turn it off.
     */
    @Override
    public void init(ConnectorJob job) throws ConnectorException {
        super.init(job);
        this.datasource = job.getDataSource();
        this.pipelineContext = job.getPipelineContext();
        String passEnvironmentVariablesValue = System.getProperty("lucid.hadoop.job.pass-env-vars", "true");
        passEnvironmentVariables = "true".equals(passEnvironmentVariablesValue);
        runKinit = datasource.getBoolean("run_kinit");
    }

    public void start(Checkpoint lastCheckpoint) throws ConnectorException {
        job.getJobStatus().starting();
        job.getJobStatus().setCounter("new", 0L);
        job.getJobStatus().setCounter("failed", 0L);
        job.getJobStatus().setCounter("input", 0L);
        stopped = false;
        aborted = false;
        isJobUsingReducers = false;
        // Building the command line also sets hadoopUtility and isJobUsingReducers and may write
        // the password file, so it must happen before the executor runs.
        CommandLine commandLine = createStartJobCommandLine();

        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler() {
            @Override
            public void onProcessComplete(int exitValue) {
                LOG.info("{} completed with exit value of {}", "com.ixsadex.hadoop.ingest.IngestJob", exitValue);
                super.onProcessComplete(exitValue);
            }

            @Override
            public void onProcessFailed(ExecuteException e) {
                super.onProcessFailed(e);
                // An exit value of 143 is not reported as a failure, so in that case the end state
                // comes only from the stopped and aborted flags; any other non-zero exit marks the
                // job failed.
                if (e.getExitValue() != 143) {
                    LOG.error("com.ixsadex.hadoop.ingest.IngestJob failed with exception", e);
                    job.getJobStatus().failed(e);
                }
            }
        };
        job.getJobStatus().running();

        // No timeout: the process runs until it exits or until finishJob calls destroyProcess on
        // this watchdog.
        watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        Executor executor = new DefaultExecutor();
        executor.setExitValue(0);
        executor.setWatchdog(watchdog);
        // Both output streams go through UpdateStatusLog, which logs each line and looks for a job
        // id to start the monitor.
        executor.setStreamHandler(new PumpStreamHandler(new UpdateStatusLog(), new UpdateStatusLog()));
        // kinit also puts KRB5CCNAME into environmentMap, and the same value is set again below
        // from the same cache setting.
        runKinitIfNeeded();
        try {
            if (passEnvironmentVariables)
                environmentMap.putAll(EnvironmentUtils.getProcEnvironment());
            if (runKinit)
                environmentMap.put("KRB5CCNAME", datasource.getString("kinit_cache"));
            if(LOG.isDebugEnabled()) {
                LOG.debug("Environment variables send to the job: " + environmentMap);
            }
            // execute with a result handler runs the process asynchronously, and waitFor blocks
            // until it ends, so the finally block removes the password file only after the job no
            // longer needs it.
            executor.execute(commandLine, environmentMap, resultHandler);
            resultHandler.waitFor();
        } catch (Exception e1) {
            throw new ConnectorException(e1);
        } finally {
            if (passwordConf != null) {
                passwordConf.delete();
            }
        }

        // Once the process has ended, the monitor gets up to ten checks six seconds apart, about a
        // minute in all, to finish its last poll before it is interrupted; with no monitor there
        // is nothing to wait for.
        boolean isMonitorFinished = false;
        // give sufficient time to the monitor thread to complete, if still running abort it.
        if( monitor != null ) {
            for( int counter = 0; counter < 10; counter++ ) {
                if(!monitor.isAlive()) {
                    isMonitorFinished = true;
                    break;
                }

                if(monitor.isInterrupted()) {
                    isMonitorFinished = true;
                    break;
                }

                LOG.info("Waiting finish of thread monitor ...");
                try{
                    Thread.sleep(6000);
                }catch(Exception ex) {
                    LOG.error("error waiting thread", ex);
                }
            }// sleep and let the monitor thread naturally get aborted
        }else{
            isMonitorFinished = true;
        }

        if( !isMonitorFinished ) {
            LOG.warn("Last monitor thread still running,trying to interrupt it");
            monitor.interrupt();
        }

        // stopped is checked before aborted, and with neither set the run ends FINISHED.
        if (this.stopped) {
            job.getJobStatus().end(JobStatus.State.STOPPED);
        } else if (this.aborted) {
            job.getJobStatus().end(JobStatus.State.ABORTED);
        } else {
            job.getJobStatus().end(JobStatus.State.FINISHED);
        }
    }

    /**
     * Produces /bin/bash <hadoop> jar <job jar> <ingest class>, then the -D properties, then the
     * tool's own options; it throws if the hadoop executable or the job jar is missing.
     */
    protected CommandLine createStartJobCommandLine() throws ConnectorException {
        File jobJarFile = getHadoopJobJar();

        CommandLine commandLine = new CommandLine("/bin/bash")
                .addArgument(hadoopUtility)
                .addArgument("jar")
                .addArgument(jobJarFile.getAbsolutePath());

        // Class Name
        commandLine.addArgument("com.ixsadex.hadoop.ingest.IngestJob");
        // These options name the data source, its connector/type, its pipeline and the batch; a
        // context without batch_id gets the placeholder __unknown__.
        String dataSourceArgument = "-Ddatasource=" + job.getJobStatus().getDataSourceId();
        String dataSourceType = "-Ddatasource.type=" + datasource.getConnector() + "/" + datasource.getType();
        String dataSourcePipeline = "-Ddatasource.pipeline=" + datasource.getPipeline();
        String batchIdArgument = "-Dbatchid=" + pipelineContext.getString("batch_id", "__unknown__");

        commandLine
                .addArgument(dataSourcePipeline)
                .addArgument(batchIdArgument)
                .addArgument(dataSourceArgument).addArgument(dataSourceType);

        String fusionUser = "-Dfusion.user=" + datasource.getString("fusion_user");
        String endpoints = "-Dfusion.endpoints=" + Endpoint.createEndpoints(
                (List) datasource.getProperty("fusion_endpoints"),
                datasource.getCollection(),
                datasource.getPipeline(),
                null);

        // Password or Kerberos App
        String fusionPassword = null;
        String password = datasource.getString("fusion_password");
        if( password != null && !password.isEmpty()) {
            // Given in a configuration file that only this user may read (-conf), as the job's
            // arguments are seen by every local user
            fusionPassword = writePasswordConf(password).getAbsolutePath();
        }
        String fusionAuthLogin = null;
        String authLogin = datasource.getString("fusion_login_config");
        if( authLogin != null && !authLogin.isEmpty()) {
            // App Kerberos
            fusionAuthLogin =  "-Djava.security.auth.login.config=" + authLogin;
        }

        String fusionAppName = "-Dfusion.jaas.appname=" + datasource.getString("fusion_login_app_name");

        commandLine.addArgument(fusionUser)
                .addArgument(endpoints);

        // A password takes precedence: it goes in the temp file passed with -conf, and the login
        // config and app name are added only when there is no password. With neither set, no
        // credential option is added.
        if(fusionPassword != null ) {
            commandLine.addArgument("-conf").addArgument(fusionPassword);
        } else if( fusionAuthLogin != null ){
            commandLine.addArgument(fusionAuthLogin)
                    .addArgument(fusionAppName);
        }

        // Defaults when the data source leaves these unset: fail-on-error false, batch size 500,
        // buffer timeout 1000 ms.
        String failOnError = "-Dfusion.fail.on.error=" + String.valueOf(datasource.getBoolean("fusion_fail_on_error", false));
        commandLine.addArgument(failOnError);

        String batchSize = "-Dfusion.batchSize=" + String.valueOf(datasource.getInt("fusion_batchsize", 500));
        commandLine.addArgument(batchSize);
        String bufferTimeoutsms = "-Dfusion.buffer.timeoutms=" + String.valueOf(datasource.getLong("fusion_buffer_timeoutms", 1000L));
        commandLine.addArgument(bufferTimeoutsms);

        // Zero or a negative count passes no reducer option, and isJobUsingReducers keeps the
        // false value it was reset to in start.
        int reducers = datasource.getInt("reducers", 0);
        if( reducers > 0 ) {
            isJobUsingReducers = true;
            commandLine.addArgument("-ur").addArgument(Integer.toString(reducers));
            LOG.info("Is job with reducers: "+ isJobUsingReducers);
        }

        commandLine.addArgument("-c").addArgument(datasource.getCollection());
        commandLine.addArgument("-of").addArgument("com.ixsadex.hadoop.io.FusionOutputFormat");
        commandLine.addArgument("-i").addArgument(datasource.getString("hadoop_input"));
        // The mapper setting is resolved by name through Mapper.valueOf and replaced by its mapper
        // class.
        commandLine.addArgument("-cls").addArgument(Mapper.valueOf(datasource.getString("hadoop_mapper")).getMapperClass());
        commandLine.addArgument("--quiet");

        // All mapper arguments travel as one -con value, which is left out when it is empty or
        // only whitespace.
        String mapperArgs = mapperArgsToString((List) datasource.getProperty("mapper_args"));
        if(!mapperArgs.trim().isEmpty()) {
            commandLine.addArgument("-con").addArgument(mapperArgs);
        }

        return commandLine;
    }

    /**
     * Writes a minimal configuration with a single password property. The password is XML-escaped,
     * so characters such as < or & keep the file well formed, and the file is kept in passwordConf
     * so start can delete it.
     */
    private File writePasswordConf(String password) throws ConnectorException {
        try {
            passwordConf = Files.createTempFile("fusion-pass", ".xml").toFile();
            Files.writeString(passwordConf.toPath(), "<configuration><property><name>fusion.pass</name><value>"
                    + XmlEscapers.xmlContentEscaper().escape(password) + "</value></property></configuration>");
            return passwordConf;
        } catch (IOException e) {
            throw new ConnectorException("Could not write the password's configuration file", e);
        }
    }

    /**
     * Requires <hadoop_home>/bin/hadoop to be an existing regular file and records its absolute
     * path in hadoopUtility before checking job_jar_path; for example, hadoop_home /opt/hadoop
     * gives /opt/hadoop/bin/hadoop.
     */
    private File getHadoopJobJar() throws ConnectorException {
        File jobJar;
        String hadoopHome = datasource.getString("hadoop_home");
        File mapred = new File(hadoopHome + File.separator + "bin" + File.separator + "hadoop");
        if (mapred.exists() && mapred.isFile()) {
            hadoopUtility = mapred.getAbsolutePath();
            String jobJarPath = datasource.getString("job_jar_path");
            jobJar = new File(jobJarPath);
            if (jobJar.exists()) {
                return jobJar;
            } else {
                LOG.warn("Job jar not available in app/hadoop; trying the absolute path");
                throw new ConnectorException("Job jar " + jobJar.getAbsolutePath() + " is invalid.");
            }
        } else {
            throw new ConnectorException("Hadoop home " + mapred.getAbsolutePath() + " is invalid.");
        }
    }

    /**
     * Setup Kerberos only it is enabled in the data source
     *
     * @throws ConnectorException if kinit fails to run
     */
    private void runKinitIfNeeded() throws ConnectorException {
        // Runs kinit -c <cache> -k -t <keytab> <principal> synchronously under a 20 s watchdog. A
        // non-zero exit, a timeout kill or a launch failure becomes a ConnectorException, and
        // KRB5CCNAME is set first so later processes use the same cache.
        if (!runKinit) return;
        final String kinitKeyTab = datasource.getString("kinit_keytab");
        final String kinitCmd = datasource.getString("kinit_cmd");
        final String kinitUser = datasource.getString("kinit_principal");
        final String kinitCache = datasource.getString("kinit_cache");
        LOG.debug("Running kinit CMD with the keytab {} and cache {}", kinitKeyTab, kinitCache);
        environmentMap.put("KRB5CCNAME", kinitCache);
        final ExecuteWatchdog killer = new ExecuteWatchdog(20000);
        final DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);
        executor.setWatchdog(killer);
        CommandLine kerberos = new CommandLine(kinitCmd).addArgument("-c").addArgument(kinitCache).addArgument("-k")
                .addArgument("-t").addArgument(kinitKeyTab).addArgument(kinitUser);
        try {
            int exit = executor.execute(kerberos);
            LOG.info("Authenticated with the keytab: [{} {}]", kinitKeyTab, exit);
        } catch (IOException e) {
            throw new ConnectorException("Failed to run 'kinit'", e);
        }
    }

    /**
     * Joins each entry as name[value]; for example, arg_name depth with arg_value 2 gives
     * depth[2];. A null or empty list yields the empty string, which makes the caller omit -con.
     */
    private String mapperArgsToString(List<Map<String, Object>> mapperArgs) {
        if (mapperArgs == null || mapperArgs.isEmpty()) {
            return "";
        }
        String argumentsAsString = "";
        for (Map<String, Object> arg : mapperArgs) {
            String name = (String) arg.get("arg_name");
            String value = (String) arg.get("arg_value");
            argumentsAsString += name + "[" + value + "];";
        }
        return argumentsAsString;
    }

    // Logs the job output and starts a monitor once a hadoop job id appears in it
    private void updateStatus(String line, int level, boolean stdout) {
        // Called for every line of either stream. The line is split on whitespace and the first
        // token starting with job_ is taken as the id; for example, "Running job: job_1_2" gives
        // Running, job: and job_1_2, and job: is passed over because its fourth character is a
        // colon.
        LOG.info((stdout ? "STDOUT" : "STDERR") + ": " + level + " " + line);
        String[] fields = line.split("\\s+");
        String jobId = null;
        for (String field : fields) {
            if (field.startsWith("job_")) {
                jobId = field;
                break;
            }
        }
        if (jobId == null) {
            return;
        }
        this.job.getJobStatus().setMessage("Running job " + jobId);
        // A new id arriving while an older monitor is still alive interrupts the older one, so
        // only the latest job is polled.
        if (monitor != null && monitor.isAlive()) {
            LOG.warn("Monitor for previous job " + monitor.getJobId() + " was not completed! Aborting it now ...");
            monitor.interrupt();
        }
        LOG.info("Starting monitoring counters of job: "+jobId);
        monitor = new MonitorThread(jobId);
        monitor.start();
    }

    /**
     * The flag is set before finishJob so that start, which may return as soon as the process is
     * destroyed, ends in STOPPED; abort works the same way with ABORTED.
     */
    public void stop() {
        stopped = true;
        finishJob(JobStatus.State.STOPPING, JobStatus.State.STOPPED);
    }

    public void abort() {
        aborted = true;
        finishJob(JobStatus.State.ABORTING, JobStatus.State.ABORTED);
    }

    /**
     * If the job is not running, the flags are cleared and nothing is killed. Otherwise the local
     * process is destroyed first, which lets start resume, and then the cluster job is killed by
     * the id the monitor holds. A kill error only changes the status message, and the job ends in
     * finalState either way.
     */
    private void finishJob(JobStatus.State intermediate, JobStatus.State finalState) {
        if (!this.job.getJobStatus().isRunning()) {
            this.stopped = false;
            this.aborted = false;
            return;
        }

        if (this.watchdog != null) {
            this.watchdog.destroyProcess();
            this.job.getJobStatus().setState(intermediate);
        }        // Try to kill job by jobId
        // Without a monitor no job id was ever printed, so there is no cluster job to kill.
        if (this.monitor == null) {
            String message = "No job to kill, crawl " + finalState.toString().toLowerCase();
            LOG.warn(message);
            this.job.getJobStatus().setMessage(message);
            this.job.getJobStatus().end(finalState);
            return;
        } else {
            // The monitor is interrupted before the kill so it stops polling a job that is being
            // removed.
            if (monitor.isAlive()) {
                monitor.interrupt();
            }
        }
        String jobId = monitor.getJobId();
        LOG.info(intermediate.toString().toLowerCase() + " hadoop job id [{}]", jobId);
        String message;
        try {
            killJob(jobId);
            message = finalState.toString().toLowerCase() + " job " + jobId;
        } catch (IOException | InterruptedException | ConnectorException e) {
            message = "Error killing job, please check the job [" + jobId + "] in your hadoop ecosystem.";
            LOG.error(message, e);
        }
        this.job.getJobStatus().setMessage(message);
        this.job.getJobStatus().end(finalState);
    }

    /**
     * Refreshes the Kerberos ticket if that is configured, then runs hadoop job -kill <id> with
     * the job's environment under a 20 s watchdog and waits for it; a null or empty id does
     * nothing.
     */
    private void killJob(String jobId) throws IOException, InterruptedException, ConnectorException {
        if (null == jobId || jobId.isEmpty()) {
            return;
        }
        runKinitIfNeeded();
        CommandLine commandLine = new CommandLine("/bin/bash").addArgument(hadoopUtility)
                .addArgument("job")
                .addArgument("-kill")
                .addArgument(jobId);

        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler() {
            @Override
            public void onProcessComplete(int exitValue) {
                super.onProcessComplete(exitValue);
                LOG.info("killing job process completed");
            }

            @Override
            public void onProcessFailed(ExecuteException e) {
                LOG.error("killing job process uncompleted, cause: " + e.getCause() + " exit value: " + e.getExitValue(), e);
                super.onProcessFailed(e);
                // A failed kill command also marks the job status failed, besides being logged.
                job.getJobStatus().failed(e);
            }
        };

        ExecuteWatchdog killer = new ExecuteWatchdog(20000);

        Executor executor = new DefaultExecutor();
        executor.setExitValue(0);
        executor.setWatchdog(killer);
        executor.execute(commandLine, environmentMap, resultHandler);
        resultHandler.waitFor();
    }

    /**
     * Adapts the process streams to updateStatus, one call for each output line.
     */
    private class UpdateStatusLog extends LogOutputStream {
        protected void processLine(String line, int level) {
            updateStatus(line, level, false);
        }
    }

    /**
     * Monitor the status of the job, counters, reduce and map completion
     * map() completion: 1.0
     * reduce() completion: 1.0
     * ...
     * Job: job_1479255955593_2831
     * Uber job : false
     * Number of maps: 1
     * Number of reduces: 1
     * map() completion: 1.0
     * reduce() completion: 1.0
     * Job state: SUCCEEDED
     * Retired: false
     * Reason for failure:
     * Counters: 49
     * File System Counters
     * FILE: Number of bytes read=35
     * FILE: Number of bytes written=158345
     * FILE: Number of read operations=0
     * FILE: Number of large read operations=0
     * FILE: Number of write operations=0
     * HDFS: Number of bytes read=2047
     * HDFS: Number of bytes written=45
     * HDFS: Number of read operations=6
     * HDFS: Number of large read operations=0
     * HDFS: Number of write operations=2
     * Job Counters
     * Killed reduce tasks=1
     * Launched map tasks=1
     * Launched reduce tasks=1
     * Other local map tasks=1
     * Total time spent by all maps in occupied slots (ms)=5910
     * Total time spent by all reduces in occupied slots (ms)=7952
     * Total time spent by all map tasks (ms)=5910
     * Total time spent by all reduce tasks (ms)=7952
     * Total vcore-milliseconds taken by all map tasks=5910
     * Total vcore-milliseconds taken by all reduce tasks=7952
     * Total megabyte-milliseconds taken by all map tasks=6050640
     * Total megabyte-milliseconds taken by all reduce tasks=8142848
     * Map-Reduce Framework
     * Map input records=3
     * Map output records=3
     * Map output bytes=170
     * Map output materialized bytes=29
     * Input split bytes=160
     * Combine input records=0
     * Combine output records=0
     * Reduce input groups=2
     * Reduce shuffle bytes=29
     * Reduce input records=3
     * Reduce output records=2
     * Spilled Records=6
     * Shuffled Maps =1
     * Failed Shuffles=0
     * Merged Map outputs=1
     * GC time elapsed (ms)=145
     * CPU time spent (ms)=2080
     * Physical memory (bytes) snapshot=567631872
     * Virtual memory (bytes) snapshot=5635661824
     * Total committed heap usage (bytes)=529600512
     * Shuffle Errors
     * BAD_ID=0
     * CONNECTION=0
     * IO_ERROR=0
     * WRONG_LENGTH=0
     * WRONG_MAP=0
     * WRONG_REDUCE=0
     * [com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters]
     * DOCS_ATTEMPTED=3
     * DOCS_ADDED=3
     * File Input Format Counters
     * Bytes Read=547
     * File Output Format Counters
     * Bytes Written=100
     */
    private class MonitorThread extends Thread {
        /**
         * Counter values keyed as [group][name], written by check and read by run; they are also
         * reachable from outside the thread through monitorMap in jobCounters.
         */
        Map<String, Long> counters = new ConcurrentHashMap<>();
        Map<String, Object> monitorMap = new ConcurrentHashMap<>();
        String jobId;
        /**
         * Set by check once completion reaches 1.0; run then publishes the counters one last time
         * and exits.
         */
        boolean finished = false;

        MonitorThread(String jobId) {
            // A daemon thread, so a lingering monitor does not keep the JVM alive.
            this.setDaemon(true);
            this.jobId = jobId;
            this.setName("Monitor for job " + jobId);
            monitorMap.put("jobId", jobId);
            monitorMap.put("counters", counters);
        }

        private String getJobId() {
            return this.jobId;
        }

        /**
         * Polls every 10 s until check returns false, the job finishes or the thread is
         * interrupted. Input is recomputed each round as added plus convert-failed documents; for
         * example, DOCS_ADDED=3 and DOCS_CONVERT_FAILED=1 set new and output to 3, failed to 1 and
         * input to 4.
         */
        @Override
        public void run() {
            jobCounters.add(monitorMap);
            while (!isInterrupted()) {
                if (finished || !check()) {
                    break;
                }
                LOG.info("Job status: " + monitor);
                job.getJobStatus().setCounter("input", 0L);
                if (counters.keySet().contains("[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_ADDED]")) {
                    long newDocs = counters.get("[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_ADDED]");
                    job.getJobStatus().setCounter("new", newDocs);
                    job.getJobStatus().setCounter("output", newDocs);
                    job.getJobStatus().incrementCounter("input", newDocs);
                }
                if (counters.keySet().contains("[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_CONVERT_FAILED]")) {
                    long failedDocs = counters.get("[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_CONVERT_FAILED]");
                    job.getJobStatus().setCounter("failed", failedDocs);
                    job.getJobStatus().incrementCounter("input", failedDocs);
                }

                // finished was set by this round's check, so the counters just published are the
                // final ones.
                if (finished) {
                    LOG.info("Job " + jobId + " completed.");
                    break;
                } else {
                    try {
                        sleep(10000);
                    } catch (InterruptedException e) {
                        LOG.debug("MonitorThread Interrupted");
                        break;
                    }
                }
            }
        }

        // true - continue to monitor false - stop monitoring
        boolean check() {
            // Runs hadoop job -status <id> and reads its stdout in one forward pass: the Job:
            // line, then the completion lines, then everything after Counters:. A launch failure,
            // non-zero exit, wrong id or missing completion value returns false, which stops the
            // monitor.
            CommandLine cl = new CommandLine("/bin/bash")
                    .addArgument(hadoopUtility)
                    .addArgument("job")
                    .addArgument("-status")
                    .addArgument(jobId);

            // The watchdog kills the status command after 20 s, while the wait below allows up to
            // 60 s.
            ExecuteWatchdog killer = new ExecuteWatchdog(20000);
            DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
            DefaultExecutor exec = new DefaultExecutor();

            BufferedLog stdout = new BufferedLog();
            BufferedLog stderr = new BufferedLog();
            PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
            exec.setStreamHandler(pump);
            exec.setExitValue(0);
            exec.setWatchdog(killer);
            try {
                exec.execute(cl, resultHandler);
            } catch (ExecuteException e) {
                LOG.warn("Error checking job status", e);
                return false;
            } catch (IOException e) {
                LOG.warn("Error checking job status", e);
                return false;
            }
            try {
                resultHandler.waitFor(60000);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted waiting for job status check.");
                return false;
            }
            if (resultHandler.getExitValue() != 0) {
                LOG.warn("Exit value from job status check was " + resultHandler.getExitValue() + ", skipping.");
                return false;
            }
            ExecuteException e = resultHandler.getException();
            if (e != null) {
                LOG.warn("Exception when checking job status", e);
                return false;
            }
            // One iterator is shared by all the loops below, so each section must appear after the
            // previous one in the output.
            Iterator<String> it = stdout.getLines().iterator();
            String id = null;
            while (it.hasNext()) {
                String line = it.next();
                if (line.startsWith("Job:")) {
                    final String[] fields = line.split("\\s+");
                    if (fields.length >= 2) {
                        id = fields[1];
                        break;
                    }
                }
            }
            // This also fails when no Job: line was found, because id is then null.
            if (!jobId.equals(id)) {
                LOG.warn("Wrong job id, expected " + jobId + " but was " + id + ", stopping the monitor.");
                return false;
            }
            String mapCompletion = null;
            String reduceCompletion = null;
            while (it.hasNext()) {
                String line = it.next();
                // "map() completion: 1.0" splits into map(), completion: and 1.0, so fields[2] is
                // the value; the reduce line must come directly after it, or reduceCompletion
                // stays null.
                if (line.startsWith("map() completion: ")) {
                    String[] fields = line.split("\\s+");
                    mapCompletion = fields[2];
                    if (it.hasNext()) {
                        line = it.next();
                        if (line.startsWith("reduce() completion: ")) {
                            fields = line.split("\\s+");
                            reduceCompletion = fields[2];
                        }
                    }
                    break;
                }
            }
            if (mapCompletion == null || reduceCompletion == null) {
                LOG.warn("Invalid values, map() completion: " + mapCompletion + ", reduce() completion: " + reduceCompletion);
                return false;
            }
            monitorMap.put("mapCompletion", mapCompletion);
            monitorMap.put("reduceCompletion", reduceCompletion);

            // Skips ahead to the Counters: header; if that header never appears, the counter loop
            // gets no lines.
            while (it.hasNext()) {
                String line = it.next();
                if (line.startsWith("Counters: ")) {
                    break;
                }
            }
            // Lines containing = are counters of the current group, and any other line starts a
            // new group. For example, after Job Counters, "Launched map tasks=1" stores [Job
            // Counters][Launched map tasks] = 1; lines with more than one = or a non-numeric value
            // are skipped.
            String currentGroup = "";
            while (it.hasNext()) {
                String line = it.next();
                if (line.contains("=")) {
                    line = line.trim();
                    String[] fields = line.split("=");
                    if (fields.length != 2) {
                        LOG.warn("Invalid counters line, skipping: " + line);
                        continue;
                    }
                    long cnt;
                    try {
                        cnt = Long.parseLong(fields[1]);
                    } catch (Exception ne) {
                        LOG.warn("Invalid counters line, skipping: " + line);
                        continue;
                    }
                    counters.put("[" + currentGroup + "]" + "[" + fields[0] + "]", cnt);
                } else {
                    currentGroup = line.trim();
                }
            }
            // Completion is compared as the exact string 1.0. Without reducers, map completion
            // alone ends monitoring; with reducers, both values must be 1.0.
            if (!isJobUsingReducers) {
                if (mapCompletion.equals("1.0")) {
                    this.finished = true;
                }
            } else if (mapCompletion.equals("1.0") && reduceCompletion.equals("1.0")) {
                this.finished = true;
            }
            return true;
        }
    }
}
