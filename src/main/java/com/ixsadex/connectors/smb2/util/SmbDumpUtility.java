/*
 * Walks one or more SMB shares with a pool of worker threads and writes tab-separated listing rows
 * to CSV files in a dump directory. dump opens the incremental writer, createUnsortedDump opens
 * the SMB file system, and runParallelLoadDump seeds a shared queue with the start URLs and starts
 * numThreads workers running dumpJob. Each worker takes a queue entry, looks it up, writes rows
 * for files and puts child folders back on the queue. An isProcessing map keyed by thread index
 * tells idle workers whether more entries may still arrive. Once the pool ends, folder-mode output
 * is returned as written; other output is sorted and then diffed against the previous dump or
 * against a list of already crawled ids.
 */
package com.ixsadex.connectors.smb2.util;

import com.google.code.externalsorting.ExternalSort;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.ixsadex.connectors.smb2.client.DefaultSmbJFileSystem;
import com.ixsadex.connectors.smb2.client.SmbJClient;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.client.cache.LoadBalancerCache;
import com.ixsadex.connectors.smb2.crawler.SmbJFileAdapter;

import crawler.Crawler;
import crawler.common.LinkChecker;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smb dump utility for generating a dump file for a given network drive.
 */
public class SmbDumpUtility {
    /**
     * Uses the DefaultSmbJFileSystem logger, so this utility's messages are filed under that
     * class's logger name rather than SmbDumpUtility.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultSmbJFileSystem.class);

    /**
     * Raw rows in the order the workers finish entries; it is the final result in folder mode and
     * the input to the sort otherwise.
     */
    public static final String SMB_2_DUMP_UNSORTED_CSV = "smb2-dump-unsorted.csv";
    /**
     * Copy of the last sorted dump, taken at the start of an incremental run, compared with the
     * new sorted dump and then deleted.
     */
    public static final String SMB_2_DUMP_PREVIOUS_CSV = "smb2-dump-previous.csv";
    /**
     * Result of a full run when ids from a previous full crawl are given: the sorted dump filtered
     * by DiffTextFilesUtil.removeLines.
     */
    public static final String SMB_2_DUMP_MINUS_ALREADY_CRAWLED_CSV = "smb2-dump-minus-already-crawled.csv";
    /**
     * Sorted dump; it has to survive between runs, because an incremental run refuses to start
     * without it.
     */
    public static final String SMB_2_DUMP_CSV = "smb2-dump.csv";
    /**
     * Delta rows for an incremental run (UPDATE lines plus the lines removed since the previous
     * dump); removed again after a full run.
     */
    public static final String SMB_2_DUMP_INCREMENTAL_CSV = "smb2-dump-incremental.csv";
    /**
     * Subdirectory that receives copied file contents; each file lands under a path built from its
     * original URL.
     */
    public static final String FILE_DUMP = "file-dump";
    /**
     * Seeds; each is queued with its own URL as both absolute and original URL, and the list is
     * also handed to the file system.
     */
    final List<SmbJURL> startLinks;
    final String username;
    final String password;
    final String domain;
    /**
     * Size of the fixed thread pool and the number of dumpJob loops started.
     */
    final int numThreads;
    final String dumpDirectory;
    /**
     * May be null, in which case every folder and file counts as a legal link.
     */
    final LinkChecker linkChecker;
    /**
     * Connection timeout in seconds, passed to SmbConfig.withTimeout.
     */
    final long timeout;
    /**
     * Socket read timeout in seconds, passed to SmbConfig.withSoTimeout.
     */
    final long socketTimeout;
    /**
     * Byte limits where -1 turns a limit off; they only flag rows as excluded, and only for
     * dequeued files in folder mode.
     */
    final int minFileSizeBytes;
    final int maxFileSizeBytes;
    final boolean enableDfs;
    /**
     * Created by an overridable factory during field initialization, before the constructor body
     * runs, so an override cannot rely on its own subclass fields being set yet. The same instance
     * is shared by the file system and switchHostName.
     */
    private final LoadBalancerCache cache = createLoadBalancerCache();

    /**
     * Usage of dump utility:
     * <p>
     * SmbDumpUtility args: [smb start urls comma separated] [username] [domain] [numberOfThreads] [directory to store the dump file]
     * [fetch file metadata? true fetch metadata (slow!), false to not] [fetch file contents? true fetch files (slow!), false to not]
     * [get changes since timestamp (specify 0 for all changes)] [password (optional, will prompt otherwise which is recommended)]
     *
     * @param args - run SmbDumpUtility for usage details
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the usage line is printed and the JVM exits with status 0.
        if (args.length == 0) {
            System.out.println("SmbDumpUtility args: [smb start urls comma separated] [username] [domain] [numberOfThreads]" +
                    " [directory to store the dump file] [fetch file metadata? true fetch metadata (slow!), false to not]" +
                    " [fetch file contents? true fetch files (slow!), false to not] [get changes since timestamp (specify 0 for all changes)] " +
                    "[password (optional, will prompt otherwise which is recommended)]");
            System.exit(0);
        }

        // System.console() is null without an interactive terminal, so the prompt needs one;
        // passing the ninth argument avoids the prompt.
        Console console = System.console();
        String password;
        if (args.length > 8) {
            password = args[8];
        } else {
            password = new String(console.readPassword("Enter the smb password: "));
        }

        List<SmbJURL> smbJURLS = Lists.newArrayList();
        // Start URLs are split on commas, so a URL that itself holds a comma cannot be given here.
        for (String startLink : args[0].split(",")) {
            smbJURLS.add(SmbJURL.parse(startLink));
        }

        // Fixed settings: no link checker, 120 second timeout, socket timeout 0, both size limits
        // off and DFS on.
        SmbDumpUtility smbDumpUtility = new SmbDumpUtilityBuilder()
                .setStartLinks(smbJURLS)

                .setUsername(args[1])
                .setPassword(password)
                .setDomain(args[2])
                .setNumThreads(Integer.parseInt(args[3]))
                .setDumpDirectory(args[4])
                .setLinkChecker(null)
                .setTimeout(120)
                .setSocketTimeout(0)
                .setMinFileSizeBytes(-1)
                .setMaxFileSizeBytes(-1)
                .setEnableDfs(true)
                .createSmbDumpUtility();

        // Folder, error and excluded-file rows are always on here. args[5] and args[6] go through
        // Boolean.parseBoolean, so anything but true in any letter case means false; args[7] is an
        // epoch millisecond timestamp where 0 asks for a full dump.
        File result = smbDumpUtility.dump(new SmbDumpOptions()
                .setDumpFolders(true)
                .setDumpErrors(true)
                .setDumpExcludedFiles(true)
                .setDumpFileMetadata(Boolean.parseBoolean(args[5]))
                .setDumpFileContents(Boolean.parseBoolean(args[6]))
                .setOldLastModified(Long.parseLong(args[7])));

        // With args[7] at 0 this is smb2-dump-unsorted.csv, since folder dumping skips the sort
        // and diff; with a positive value it is smb2-dump-incremental.csv.
        logger.info("Smb dump file \"{}\" saved successfully.", result.getAbsolutePath());
    }

    /**
     * Copies every setting from the builder; the cache field has already been created by its
     * initializer at this point.
     */
    public SmbDumpUtility(SmbDumpUtilityBuilder smbDumpUtilityBuilder) {
        this.startLinks = smbDumpUtilityBuilder.startLinks;
        this.username = smbDumpUtilityBuilder.username;
        this.password = smbDumpUtilityBuilder.password;
        this.domain = smbDumpUtilityBuilder.domain;
        this.numThreads = smbDumpUtilityBuilder.numThreads;
        this.dumpDirectory = smbDumpUtilityBuilder.dumpDirectory;
        this.linkChecker = smbDumpUtilityBuilder.linkChecker;
        this.timeout = smbDumpUtilityBuilder.timeout;
        this.socketTimeout = smbDumpUtilityBuilder.socketTimeout;
        this.minFileSizeBytes = smbDumpUtilityBuilder.minFileSizeBytes;
        this.maxFileSizeBytes = smbDumpUtilityBuilder.maxFileSizeBytes;
        this.enableDfs = smbDumpUtilityBuilder.enableDfs;
    }

    /**
     * Returns the incremental file when getOldLastModified() is positive, otherwise whatever
     * createUnsortedDump returned. Example: oldLastModified 0, folders off and no previous ids
     * gives smb2-dump.csv.
     */
    public File dump(SmbDumpOptions smbDumpOptions) {
        boolean isIncremental = smbDumpOptions.getOldLastModified() > 0;

        // Start time in epoch milliseconds, used only to log how long the walk took.
        long milli = Instant.now().toEpochMilli();

        SmbConfig smbConfig = SmbConfig
                .builder()
                .withDfsEnabled(enableDfs)
                .withMultiProtocolNegotiate(true)
                .withTimeout(timeout, TimeUnit.SECONDS)
                .withSoTimeout(socketTimeout, TimeUnit.SECONDS).build();

        AuthenticationContext authenticationContext = new AuthenticationContext(username, password.toCharArray(), domain);

        File fileDumpCsvFileSorted = new File(dumpDirectory, SMB_2_DUMP_CSV);
        File fileDumpCsvFileIncremental = new File(dumpDirectory, SMB_2_DUMP_INCREMENTAL_CSV);
        File fileContentsDir = new File(dumpDirectory, FILE_DUMP);
        // mkdirs returns true only when the directory was created now, so the log line is not
        // repeated on later runs.
        if (fileContentsDir.mkdirs()) {
            logger.info("Created file dump directory: {}", fileContentsDir.getAbsolutePath());
        }
        FileUtils.deleteQuietly(fileDumpCsvFileIncremental);

        // The incremental writer stays open through the walk and the later diff, because
        // runFileDumpDiff writes removed lines through it; it is flushed and closed only after
        // createUnsortedDump returns.
        try (
                FileWriter fileWriterIncremental = new FileWriter(fileDumpCsvFileIncremental);
                BufferedWriter bufferedWriterIncremental = new BufferedWriter(fileWriterIncremental);
        ) {
            // The returned file replaces the sorted path, since folder mode hands back the
            // unsorted file and a run with previous ids hands back the minus-already-crawled file.
            fileDumpCsvFileSorted = createUnsortedDump(smbDumpOptions, isIncremental, milli, smbConfig, authenticationContext, fileDumpCsvFileSorted, fileContentsDir, bufferedWriterIncremental);
        } catch (IOException e) {
            throw new SmbJClient.SmbJException("Failed to run SMB dump", e);
        }

        if (isIncremental) {
            return fileDumpCsvFileIncremental;
        } else {
            // A full run writes nothing to the incremental file, since every write to it checks
            // isIncremental or a positive oldLastModified, so it is removed.
            FileUtils.deleteQuietly(fileDumpCsvFileIncremental);

            return fileDumpCsvFileSorted;
        }
    }

    /**
     * Keeps the SMB file system open for the walk, prepares the baseline copy, runs the workers
     * and then chooses the output file. In folder mode the unsorted file is returned directly;
     * otherwise it is sorted into the sorted path and passed through runFileDumpDiff.
     */
    @Nullable
    private File createUnsortedDump(SmbDumpOptions smbDumpOptions, boolean isIncremental, long milli, SmbConfig smbConfig, AuthenticationContext authenticationContext, File fileDumpCsvFileSorted, File fileContentsDir, BufferedWriter bufferedWriterIncremental) {
        // The file system is closed when this method ends, after the sort and diff, which do not
        // use it.
        try (DefaultSmbJFileSystem defaultSmbJFileSystem = createDefaultSmbJFileSystem(smbConfig, authenticationContext)) {
            File fileDumpCsvFileUnsorted = new File(dumpDirectory, SMB_2_DUMP_UNSORTED_CSV);
            File fileDumpCsvFilePrevious = new File(dumpDirectory, SMB_2_DUMP_PREVIOUS_CSV);

            // The copy must be made before the sorted file is deleted below, since the sorted file
            // from the last run is the only baseline for finding removed lines.
            if (smbDumpOptions.getOldLastModified() > 0) {
                if (!fileDumpCsvFileSorted.exists()) {
                    throw new SmbJClient.SmbJException("Previous dump file missing. Please clear the crawlDB and run a full crawl.");
                }
                FileUtils.copyFile(fileDumpCsvFileSorted, fileDumpCsvFilePrevious);
            }

            // Deleting it here means that if sorting fails, no sorted file from an earlier run is
            // left at that path.
            FileUtils.deleteQuietly(fileDumpCsvFileSorted);

            runParallelLoadDump(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, fileDumpCsvFileUnsorted);

            // Elapsed walk time in milliseconds, measured from the start timestamp taken in dump.
            long endTime = System.currentTimeMillis() - milli;
            logger.info("Took {} ms", endTime);

            // Folder-mode output mixes folder, file and error rows in the order workers wrote them
            // and is neither sorted nor diffed.
            if (!smbDumpOptions.isDumpFolders()) {
                sortDumpFile(fileDumpCsvFileUnsorted, fileDumpCsvFileSorted);
                fileDumpCsvFileSorted = runFileDumpDiff(smbDumpOptions, fileDumpCsvFileSorted, bufferedWriterIncremental, fileDumpCsvFilePrevious);
                return fileDumpCsvFileSorted;
            }
            return fileDumpCsvFileUnsorted;
        } catch (IOException e) {
            throw new SmbJClient.SmbJException("Failed to run SMB dump", e);
        }
    }

    /**
     * Runs the worker pool over the shared queue while every listing row goes to the unsorted
     * file. Exceptions are logged and not rethrown, so the caller moves on to sorting with
     * whatever rows were written.
     */
    private void runParallelLoadDump(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, File fileDumpCsvFileUnsorted) {
        try (
                FileWriter fileWriterFiles = new FileWriter(fileDumpCsvFileUnsorted);
                BufferedWriter bufferedWriterFiles = new BufferedWriter(fileWriterFiles);
        ) {
            ExecutorService service = Executors.newFixedThreadPool(numThreads);

            List<Future> futures = new ArrayList<>();

            BlockingQueue<String> blockingQueue = new LinkedBlockingQueue<>();

            // add all the seeds to the queue
            for (SmbJURL startLink : startLinks) {
                blockingQueue.add(startLink.getUrl() + "\t" + startLink.getUrl());
            }

            // Shared by all workers; used only to log progress every 10000 folders.
            AtomicInteger folderCount = new AtomicInteger();

            // todo: add min/max file size limits
            Map<Integer, Boolean> isProcessing = new ConcurrentHashMap<>();
            // isProcessing maps each thread index to whether that worker is in the middle of an
            // entry; an idle worker keeps polling while any entry is in progress, because that
            // entry may still add children to the queue.
            runThreadsAndWaitForCompletion(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, bufferedWriterFiles, service, futures, blockingQueue, folderCount, isProcessing);

            // shutdown only blocks new submissions; the workers already submitted run until their
            // own loops end.
            service.shutdown();

            // Counts one-minute waits that saw an empty queue while no worker was processing.
            // These need not be consecutive.
            // After five of them the method stops waiting and closes the writers, even if the pool
            // has not terminated.
            int blockingQueueSizeIsZeroCount = 0;
            // awaitTermination returns true as soon as every worker has returned, which ends the
            // wait before the one-minute period is up.
            while (!service.awaitTermination(1, TimeUnit.MINUTES) && blockingQueueSizeIsZeroCount < 5) {
                int bqs = blockingQueue.size();
                if (bqs == 0 && !isProcessing.containsValue(true)) {
                    blockingQueueSizeIsZeroCount++;
                }
                logger.info("Still waiting for dump to complete. Work queue size {}", bqs);
            }
            logger.info("Thread pool terminated.");
        } catch (Exception e) {
            logger.error("Error during smb dump", e);
        }
    }

    /**
     * Submits numThreads copies of dumpJob, each with its own index from 0 to numThreads-1 that
     * serves as its key in isProcessing.
     */
    private void runThreadsAndWaitForCompletion(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, BufferedWriter bufferedWriterFiles, ExecutorService service, List<Future> futures, BlockingQueue<String> blockingQueue, AtomicInteger folderCount, Map<Integer, Boolean> isProcessing) {
        for (int i = 0; i < numThreads; i++) {
            // A lambda can only capture effectively final locals, so the loop counter is copied.
            int threadIdx = i;

            futures.add(
                    service.submit(() -> {
                        dumpJob(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, bufferedWriterFiles, blockingQueue, folderCount, isProcessing, threadIdx);
                    })
            );
        }
    }

    /**
     * Takes entries until the data source is stopped, or until the queue stays empty for 3 seconds
     * while no worker is processing. A failure on one entry is logged and the loop goes on; any
     * other exception ends this worker only.
     */
    private void dumpJob(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, BufferedWriter bufferedWriterFiles, BlockingQueue<String> blockingQueue, AtomicInteger folderCount, Map<Integer, Boolean> isProcessing, int threadIdx) {
        try {
            String nextCombinedPath;
            // A null dsId disables the stop check; otherwise the loop ends once
            // Crawler.STOPPED_DATASOURCES holds the id, checked before each poll.
            while ((smbDumpOptions.getDsId() == null || !Crawler.STOPPED_DATASOURCES.contains(smbDumpOptions.getDsId()))
                    && ( /* blocks for 3 seconds to see if it can get a link */
                    ((nextCombinedPath = blockingQueue.poll(3000, TimeUnit.MILLISECONDS)) != null)
                            /* if it 3+ seconds with no link, see if we are still processing something */
                            || isProcessing.values().contains(true))) {
                /* if it 3+ seconds with no link and we are not processing anything, then we are done */

                if (nextCombinedPath == null) continue;
                String absoluteUrl = nextCombinedPath.substring(0, nextCombinedPath.indexOf("\t"));
                String originalUrl = nextCombinedPath.substring(nextCombinedPath.indexOf("\t") + 1);

                // Parsing runs before the processing flag is set and outside the per-entry
                // handler, so a parse failure reaches the outer handler and ends this worker.
                SmbJURL smbJURL = SmbJURL.parse(absoluteUrl);

                // mark this thread as processing
                isProcessing.put(threadIdx, true);
                try {
                    // dumpSmbFile resets this thread's processing flag in its finally block, so
                    // the flag is false again before the next poll.
                    if (dumpSmbFile(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, bufferedWriterFiles, blockingQueue, folderCount, isProcessing, threadIdx, absoluteUrl, originalUrl, smbJURL))
                        continue;
                } catch (Exception e) {
                    logger.error("Could not dump entry {}", absoluteUrl, e);
                }
            }
            logger.info("Thread index {} is finished.", threadIdx);
        } catch (Exception e) {
            logger.error("Error during smb dump process thread", e);
        }
    }

    /**
     * Looks up one dequeued entry and routes it to the directory or file handler. Returns true
     * when the lookup failed (an error row may be written) and false otherwise; either way the
     * flag for threadIdx is set back to false.
     */
    private boolean dumpSmbFile(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, BufferedWriter bufferedWriterFiles, BlockingQueue<String> blockingQueue, AtomicInteger folderCount, Map<Integer, Boolean> isProcessing, int threadIdx, String absoluteUrl, String originalUrl, SmbJURL smbJURL) throws IOException {
        try {
            SmbJFileAdapter fileAdapter;
            try {
                // A null entry is turned into an exception so it takes the same error path as a
                // failed lookup.
                fileAdapter = defaultSmbJFileSystem.getEntry(smbJURL);
                if (fileAdapter == null) {
                    throw new SmbJClient.SmbJException("Could not find file " + smbJURL.getUrl());
                }
            } catch (Exception e) {
                handleBadSmbjEntry(smbDumpOptions, bufferedWriterFiles, absoluteUrl, e);
                // a red flag means we don't process any more child-file records, so just return
                return true;
            }

            // switch host to lowest common denominator
            String absolutePath = switchHostName(smbJURL);
            // Starts true and is changed only inside the handlers, and only when a link checker is
            // set.
            boolean isLegalLink = true;
            if (fileAdapter.isDirectory()) {
                dumpSmbDirectory(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, bufferedWriterFiles, blockingQueue, folderCount, originalUrl, fileAdapter, absolutePath, isLegalLink);
            } else {
                dumpSmbFile(smbDumpOptions, isIncremental, bufferedWriterIncremental, bufferedWriterFiles, fileAdapter, absolutePath, isLegalLink);
            }
        } finally {
            // mark thread as no longer processing
            isProcessing.put(threadIdx, false);
        }
        return false;
    }

    /**
     * Writes rows for a dequeued entry that is a file: a seed pointing at a file, or a child
     * queued by the fallback path in dumpSmbDirectory. Children listed with directory information
     * are written by handleInnerSmbFile instead.
     */
    private void dumpSmbFile(SmbDumpOptions smbDumpOptions, boolean isIncremental, BufferedWriter bufferedWriterIncremental, BufferedWriter bufferedWriterFiles, SmbJFileAdapter fileAdapter, String absolutePath, boolean isLegalLink) throws IOException {
        if (linkChecker != null) {
            isLegalLink = linkChecker.isLegalLink(absolutePath);
        }
        if (smbDumpOptions.isDumpFolders()) {
            // A limit of -1 is off; otherwise both bounds are inclusive. Example: with
            // maxFileSizeBytes 1000 a 1000-byte file is excluded, and with minFileSizeBytes 10 a
            // 10-byte file is excluded too.
            boolean excludeByFileSize = (maxFileSizeBytes != -1 && fileAdapter.getLength() >= maxFileSizeBytes) || (minFileSizeBytes != -1 && fileAdapter.getLength() <= minFileSizeBytes);
            // write it to the file output stream for all inner files
            bufferedWriterFiles.write(String.format("file\t%s\t%d\t%b\t%b%n", absolutePath, fileAdapter.getLastModified(), isLegalLink, excludeByFileSize));
        } else {
            // if folder and file list is not requested then generate delta file too
            if (isIncremental && fileAdapter.getLastModified() > smbDumpOptions.getOldLastModified()) {
                // Only a last modified time strictly after oldLastModified counts as a change; an
                // equal time writes no UPDATE row.
                bufferedWriterIncremental.write(String.format("%s\tUPDATE\t%s%n", absolutePath, absolutePath));
            }
            // write it to the file output stream for all inner files
            bufferedWriterFiles.write(String.format("%s\tADD\t%s%n", absolutePath, absolutePath));
        }
    }

    /**
     * Counts the folder, may write a folder row and, when the folder is legal, lists it and either
     * queues or directly writes each child. An illegal folder is never listed, so nothing beneath
     * it is visited.
     */
    private void dumpSmbDirectory(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, BufferedWriter bufferedWriterFiles, BlockingQueue<String> blockingQueue, AtomicInteger folderCount, String originalUrl, SmbJFileAdapter fileAdapter, String absolutePath, boolean isLegalLink) throws IOException {
        if (linkChecker != null) {
            isLegalLink = linkChecker.isLegalLink(absolutePath);
        }

        // incrementAndGet gives each folder a distinct count across threads, so exactly one worker
        // logs at 10000, 20000 and so on.
        int folderCountSoFar = folderCount.incrementAndGet();
        if (folderCountSoFar % 10000 == 0) {
            logger.info("Smb dump visited {} folders so far...", folderCount);
        }

        // Illegal folders still get a row when excluded files are requested, with false in the
        // legal column.
        if (smbDumpOptions.isDumpFolders() && (smbDumpOptions.isDumpExcludedFiles() || isLegalLink)) {
            bufferedWriterFiles.write(String.format("folder\t%s\t%b%n", absolutePath, isLegalLink));
        }

        if (isLegalLink) {
            // The loop below reads fileNames[idx] as the URL of the idx-th directory-information
            // record, so both listings must be in the same order and fileNames at least as long.
            List<FileIdBothDirectoryInformation> fileIdBothDirectoryInformationList = fileAdapter.listFileIdBothDirectoryInformation();
            String[] fileNames = fileAdapter.listFiles();
            if (fileIdBothDirectoryInformationList != null) {
                for (int idx = 0; idx < fileIdBothDirectoryInformationList.size(); idx++) {
                    FileIdBothDirectoryInformation fileIdBothDirectoryInformation = fileIdBothDirectoryInformationList.get(idx);
                    String childFileAbsolutePath = switchHostName(SmbJURL.parse(fileNames[idx]));
                    // todo add check for unc and whether it is child to current root link since 127.0.0.1 messes up the matching
                    // while that is technically correct from a file normalization standpoint. Convert it to the root url from seeds?

                    String childOriginalUrl = originalUrl + "/" + fileIdBothDirectoryInformation.getFileName();
                    if (EnumWithValue.EnumUtils.isSet(fileIdBothDirectoryInformation.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {

                        blockingQueue.add(childFileAbsolutePath + "\t" + childOriginalUrl);
                    } else {
                        handleInnerSmbFile(smbDumpOptions, isIncremental, fileContentsDir, bufferedWriterIncremental, defaultSmbJFileSystem, bufferedWriterFiles, fileIdBothDirectoryInformation, childFileAbsolutePath, childOriginalUrl);
                    }
                }
            } else {
                // Without directory information every child is queued, folders and files alike,
                // carrying the parent's original URL unchanged; each is looked up again when
                // dequeued.
                for (String childFilePath : fileNames) {
                    logger.info("Folder {} has child file {}", absolutePath, childFilePath);
                    blockingQueue.add(childFilePath + "\t" + originalUrl);
                }
            }
        }
    }

    /**
     * Writes the rows for one file found in a folder listing, from the listing's own timestamps
     * unless metadata or contents are requested, which need a fresh lookup of the child. Legality
     * is checked on the original URL, not the host-switched path.
     */
    private void handleInnerSmbFile(SmbDumpOptions smbDumpOptions, boolean isIncremental, File fileContentsDir, BufferedWriter bufferedWriterIncremental, DefaultSmbJFileSystem defaultSmbJFileSystem, BufferedWriter bufferedWriterFiles, FileIdBothDirectoryInformation fileIdBothDirectoryInformation, String childFileAbsolutePath, String childOriginalUrl) throws IOException {
        // The newest of change, write and creation time counts as last modified. Example: change
        // 100, write 250, creation 50 gives 250.
        long lastModified = NumberUtils.max(
                fileIdBothDirectoryInformation.getChangeTime().toEpochMillis(),
                fileIdBothDirectoryInformation.getLastWriteTime().toEpochMillis(),
                fileIdBothDirectoryInformation.getCreationTime().toEpochMillis()
        );

        boolean isChildLinkLegal = true;
        if (linkChecker != null) {
            isChildLinkLegal = linkChecker.isLegalLink(childOriginalUrl);
        }

        // Illegal children are skipped entirely unless excluded files are requested.
        if (smbDumpOptions.isDumpExcludedFiles() || isChildLinkLegal) {
            // When metadata or contents are requested, no folder-mode file row and no ADD or
            // UPDATE row is written for this child.
            if (smbDumpOptions.isDumpFileMetadata() || smbDumpOptions.isDumpFileContents()) {
                SmbJFileAdapter childFileAdapter = defaultSmbJFileSystem.getEntry(SmbJURL.parse(childFileAbsolutePath));
                if (smbDumpOptions.isDumpFileMetadata()) {
                    // Columns: path, legal flag, length, last modified, ACLs, then the unc and
                    // isHidden metadata values.
                    bufferedWriterFiles.write(String.format("file\t%s\t%b\t%d\t%d\t%s\t%s\t%b%n",
                            childFileAbsolutePath,
                            isChildLinkLegal,
                            childFileAdapter.getLength(), childFileAdapter.getLastModified(),
                            childFileAdapter.getFileSystemACLs().toString(),
                            childFileAdapter.getMetadata().get("unc"),
                            childFileAdapter.getMetadata().get("isHidden")));
                }

                if (smbDumpOptions.isDumpFileContents()) {
                    File outFile = new File(fileContentsDir.getAbsolutePath() + File.separator + childOriginalUrl.replace("smb://", ""));
                    // Names holding .. could resolve outside the contents directory, so such files
                    // are skipped with a warning.
                    if (isInsideDirectory(fileContentsDir, outFile)) {
                        outFile.getParentFile().mkdirs();
                        try (InputStream inputStream = childFileAdapter.getInputStream()) {
                            // copyToFile overwrites an existing local file, and the try block
                            // closes the remote stream.
                            FileUtils.copyToFile(inputStream, outFile);
                        }
                    } else {
                        logger.warn("Skipping file contents of {} because its local path is outside of {}", childOriginalUrl, fileContentsDir.getAbsolutePath());
                    }
                }
            } else if (smbDumpOptions.isDumpFolders()) {
                // Folder-mode row from listing data: path, last modified and legal flag, with no
                // size-exclusion column.
                bufferedWriterFiles.write(String.format("file\t%s\t%d\t%b%n", childFileAbsolutePath, lastModified, isChildLinkLegal));
            } else {
                // generate delta as well
                if (isIncremental && lastModified > smbDumpOptions.getOldLastModified()) {
                    // Rows for listed children carry the original URL in the third column, unlike
                    // rows for dequeued files, which repeat the switched path.
                    bufferedWriterIncremental.write(String.format("%s\tUPDATE\t%s%n", childFileAbsolutePath, childOriginalUrl));
                }
                // write it to the file output stream for all inner files
                bufferedWriterFiles.write(String.format("%s\tADD\t%s%n", childFileAbsolutePath, childOriginalUrl));
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The separator suffix keeps a
     * sibling such as /d/file-dump2/x from matching /d/file-dump, and /d/file-dump/../x becomes
     * /d/x and is rejected.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Logs a failed lookup and, when errors are requested, writes a row with the dequeued URL (not
     * host-switched) and the exception message; a null message is printed as the text null by %s.
     */
    private void handleBadSmbjEntry(SmbDumpOptions smbDumpOptions, BufferedWriter bufferedWriterFiles, String absoluteUrl, Exception e) throws IOException {
        logger.error("Could not get entry {}", absoluteUrl, e);
        // mark this in the output folder file list csv as an error
        if (smbDumpOptions.isDumpErrors()) {
            bufferedWriterFiles.write(String.format("error\t%s\t%s%n", absoluteUrl, e.getMessage()));
        }
    }

    /**
     * Returns the URL string from the cache's switchHostName, given InetAddress::getHostName as
     * its resolver. File, folder, ADD and UPDATE rows and queued child folders all take their
     * paths from here.
     */
    protected String switchHostName(SmbJURL url) {
        return cache.switchHostName(url, InetAddress::getHostName).getUrl();
    }

    /**
     * For an incremental run, writes the lines removed since the previous dump into the
     * incremental writer, deletes the baseline copy and returns the sorted file. For a full run
     * with previous ids, returns a new file filtered by DiffTextFilesUtil.removeLines and deletes
     * the ids file; otherwise the sorted file is returned as is.
     */
    private File runFileDumpDiff(SmbDumpOptions smbDumpOptions, File fileDumpCsvFileSorted, BufferedWriter bufferedWriterIncremental, File fileDumpCsvFilePrevious) throws IOException {
        if (smbDumpOptions.getOldLastModified() > 0) {
            // if doing incremental then lines removed since the previous dump are written to the incremental file
            DiffTextFilesUtil.getRemovedLines(fileDumpCsvFilePrevious, fileDumpCsvFileSorted, bufferedWriterIncremental);
            FileUtils.deleteQuietly(fileDumpCsvFilePrevious);
        } else {
            if (smbDumpOptions.getIdsFromPreviousFullCrawl() != null) {
                // remove records that were already previously crawled
                File fileDumpCsvMinusOnesAlreadyCrawled = new File(dumpDirectory, SMB_2_DUMP_MINUS_ALREADY_CRAWLED_CSV);
                // Any leftover file from an earlier run is removed before writing.
                FileUtils.deleteQuietly(fileDumpCsvMinusOnesAlreadyCrawled);
                try (
                        FileWriter fw = new FileWriter(fileDumpCsvMinusOnesAlreadyCrawled);
                        BufferedWriter bw = new BufferedWriter(fw)
                ) {
                    DiffTextFilesUtil.removeLines(fileDumpCsvFileSorted, smbDumpOptions.getIdsFromPreviousFullCrawl(), bw);
                    // The ids file is deleted only after removeLines returns without an exception.
                    FileUtils.deleteQuietly(smbDumpOptions.getIdsFromPreviousFullCrawl());
                }
                fileDumpCsvFileSorted = fileDumpCsvMinusOnesAlreadyCrawled;
            }
        }
        return fileDumpCsvFileSorted;
    }

    /**
     * Sorts the lines with ExternalSort, which uses temporary files so a large dump need not fit
     * in memory. The unsorted file is deleted only on success; an IOException is just logged, so
     * the caller still goes on to the diff.
     */
    private void sortDumpFile(File fileDumpCsvFileUnsorted, File fileDumpCsvFileSorted) {
        Stopwatch sortSw = Stopwatch.createStarted();
        logger.info("Sorting the dump file \"{}\"", fileDumpCsvFileUnsorted.getAbsolutePath());
        try {
            ExternalSort.sort(fileDumpCsvFileUnsorted, fileDumpCsvFileSorted);
            FileUtils.deleteQuietly(fileDumpCsvFileUnsorted);
            logger.info("Sort complete and stored at \"{}\". Took {} ms", fileDumpCsvFileSorted.getAbsolutePath(), sortSw.elapsed(TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            logger.error("Could not sort dump file", e);
        }
    }

    /**
     * Factory hook for the SMB file system; it receives the start links and the shared cache, so
     * the file system and switchHostName use the same cache instance.
     */
    @NotNull
    protected DefaultSmbJFileSystem createDefaultSmbJFileSystem(SmbConfig smbConfig, AuthenticationContext authenticationContext) {
        return new DefaultSmbJFileSystem(smbConfig, authenticationContext, startLinks, cache);
    }

    /**
     * Factory hook for the cache, called once per instance from the cache field initializer.
     */
    @NotNull
    protected LoadBalancerCache createLoadBalancerCache() {
        return new LoadBalancerCache();
    }
}
