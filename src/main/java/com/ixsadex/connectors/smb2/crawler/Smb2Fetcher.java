/*
 * A crawler fetcher for SMB2 shares that turns crawl IDs into Content. init must run first: it
 * reads size limits and flags, takes the SMB properties and the datasource from the component
 * property maps, builds an optional LinkChecker, parses the start links and builds the
 * DefaultSmbJFileSystem. fetch then sorts each ID in a fixed order: delete requests, dump-import
 * links, start links, links without a signature, filtered links, then files. A file can end as
 * unmodified, too large, too small, filtered, a split container or full content. The first start
 * link triggers a dump of all start links to a file and emits an import link. shutdown closes the
 * file system.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.smb2.client.DefaultSmbJFileSystem;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.client.cache.LoadBalancerCache;
import com.ixsadex.connectors.smb2.util.SmbDumpOptions;
import com.ixsadex.connectors.smb2.util.SmbDumpUtility;
import com.ixsadex.connectors.smb2.util.SmbDumpUtilityBuilder;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;
import crawler.common.splitter.Splitter;
import crawler.common.util.FieldNameUtil;
import crawler.emit.ConnectorsEmitter;
import crawler.fetch.impl.fs.FSFetcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Smb2Fetcher extends FSFetcher {

  private static Logger logger = LoggerFactory.getLogger(Smb2Fetcher.class);

  /**
   * getMetadata adds this field to every fetched file's properties, holding the URL taken from the
   * signature.
   */
  public static String FIELD_ORIGINAL_URL = "_lw_original_url_s";

  ObjectMapper mapper = new ObjectMapper();

  /**
   * Zero or negative means no upper limit, because the size check also requires maxSizeBytes > 0.
   */
  private int maxSizeBytes;
  /**
   * Compared directly to the length, so zero or a negative value lets every size through.
   */
  private int minSizeBytes;
  private boolean addFileMetadata;
  /**
   * Set from whether the global key exists at all, whatever its value.
   */
  private boolean securityTrimming;

  private Splitter splitter;
  private CrawlConfig config;

  /**
   * Order matters: only the first entry triggers a dump in fetch, and the other start links return
   * a skip message.
   */
  private List<SmbJURL> startLinks= Lists.newArrayList();;

  /**
   * Raw properties of the SmbJFS component. init reads enable_dfs, timeout, socket_timeout and the
   * credentials from it, and fetchStartLinks reads prefetch_thread_count as well.
   */
  private Map smbProps;

  private DataSource datasource;

  Smb2SignatureEnabledFS signatureEnabledFS;

  DefaultSmbJFileSystem defaultSmbJFileSystem;

  /**
   * Shared with the DefaultSmbJFileSystem built in init.
   */
  private final LoadBalancerCache cache = new LoadBalancerCache();

  private SearchClusterComponent searchClusterComponent;

  private boolean enableDfs = true;

  /**
   * Stays null when the datasource defines no include or exclude lists; fetch then skips link
   * checking.
   */
  private LinkChecker linkChecker;

  @Override
  public void init(CrawlConfig.View configView) throws ComponentInitException {
    super.init(configView);
    // If 0 or negative, no limit
    maxSizeBytes = configView.getInteger("maxSizeBytes");
    minSizeBytes = configView.getInteger("minSizeBytes");
    addFileMetadata = configView.getBoolean("addFileMetadata");
    // Any non-null value turns trimming on, so a global value of false still enables it.
    securityTrimming = configView.getGlobal("enable_security_trimming") != null;
    config = configView.getFullConfig();
    // The configured file system must implement Smb2SignatureEnabledFS, or init fails with a
    // ClassCastException.
    signatureEnabledFS = (Smb2SignatureEnabledFS) fs;


    Map<CrawlConfig.Key, Map> propertiesMap = configView.getPropertiesMap();
    // Both the SmbJFS and the ConnectorsEmitter entries must be present, since the lines after the
    // loop dereference smbProps and datasource. If a class appears twice, the last key iterated
    // wins.
    for (CrawlConfig.Key key : propertiesMap.keySet()) {
      if (key.getComponentClass().equals(SmbJFS.class)) {
        smbProps = propertiesMap.get(key);
      } else if (key.getComponentClass().equals(ConnectorsEmitter.class)) {
        Map emitterProps = propertiesMap.get(key);
        ConnectorJob job = (ConnectorJob) emitterProps.get("connector_job");
        datasource = job.getDataSource();
      }
    }

    // ext filter property fetch
    List<String> includeRegexes = (List<String>) datasource.getProperties().get("includeRegexes");
    List<String> excludeRegexes = (List<String>) datasource.getProperties().get("excludeRegexes");
    List<String> includeExtensions = (List<String>) datasource.getProperties().get("includeExtensions");
    List<String> excludeExtensions = (List<String>) datasource.getProperties().get("excludeExtensions");

    // A checker is built only when at least one of the four lists is present, and each list is
    // added only if present.
    if (excludeExtensions != null || includeExtensions != null || excludeRegexes != null|| includeRegexes != null) {
      linkChecker = new LinkChecker(10000, false);

      if (excludeExtensions != null) {
        // Extension lists are turned into regexes first; the include and exclude calls pass
        // different flags to makeExtRegexes.
        linkChecker.addExcludeExtRegexes(linkChecker.makeExtRegexes(excludeExtensions.toArray(new String[0]), false));
      }
      if (includeExtensions != null) {
        linkChecker.addIncludeExtRegexes(linkChecker.makeExtRegexes(includeExtensions.toArray(new String[0]), true));
      }
      if (excludeRegexes != null) {
        linkChecker.addExcludeRegexes(excludeRegexes.toArray(new String[0]));
      }
      if (includeRegexes != null) {
        linkChecker.addIncludeRegexes(includeRegexes.toArray(new String[0]));
      }
      // Compiled once, after every pattern has been added, before isLegalLink is used.
      linkChecker.compile();
    }

    // The startLinks property is required: a missing list fails on iteration, and one malformed
    // link aborts init.
    List<String> startLinkStrs = (List<String>) datasource.getProperties().get("startLinks");
    for (String startLinkStr : startLinkStrs) {
      try {
        startLinks.add(SmbJURL.parse(startLinkStr));
      } catch (MalformedURLException e) {
        throw new ComponentInitException("Invalid start links", e);
      }
    }

    // Splitting is enabled only when the config defines a splitter and the file system can stream.
    if (config.hasSplitter() && fs instanceof StreamableFS) {
      splitter = configView.getSplitter();
    }

    // These casts require enable_dfs to be a Boolean and both timeouts to be Integers, read as
    // seconds.
    enableDfs = (boolean) smbProps.get("enable_dfs");
    SmbConfig smbConfig = SmbConfig.builder()
            .withDfsEnabled(enableDfs)
            .withMultiProtocolNegotiate(true)
            .withTimeout((int)smbProps.get("timeout"), TimeUnit.SECONDS)
            .withSoTimeout((int)smbProps.get("socket_timeout"), TimeUnit.SECONDS)
            .build();

    // A missing password fails here, because toCharArray is called on the value directly.
    AuthenticationContext authenticationContext = new AuthenticationContext((String) smbProps.get("username"), ((String) smbProps.get("password")).toCharArray(), (String) smbProps.get("domain"));
    //smb client config
    defaultSmbJFileSystem = new DefaultSmbJFileSystem(smbConfig,authenticationContext, startLinks, cache);

    Injector injector = config.getInjector();
    // searchClusterComponent stays null when the config has no injector.
    if (injector != null) {
      searchClusterComponent = (SearchClusterComponent) injector.getInstance(SearchClusterComponent.class);
    }
  }

  public Content fetch(String origID, long lastModified, String signature) throws Exception {

    // The signature is JSON; a null signature becomes an empty map, so the deleteUrl check below
    // is safe.
    Map signatureMap = signature == null ?  Collections.emptyMap() : mapper.readValue(signature, Map.class);

    if (signatureMap.containsKey("deleteUrl")) {
      // Returns a delete request for the URL in the signature, using zero as the time and null
      // content.
      Content deleteFolderContent = new Content((String)signatureMap.get("deleteUrl"), 0, (byte[]) null);
      // this treats the id value as the key for delete operations
      deleteFolderContent.setDeleteByField("id");
      return deleteFolderContent;
    }

    // fetchStartLinks emits links starting with "_lw_dump_full_import=" or
    // "_lw_dump_incremental_import=", and both share this prefix. When those links come back here
    // they are skipped.
    if (origID.startsWith("_lw_dump_")) {
      // Skip dump import links
      return new Content(origID, 0, "Ignore dump import link");
    }

    // A non-URL ID throws MalformedURLException out of fetch, and an empty start-link list fails
    // on get(0).
    SmbJURL origIDSmbjUrl = SmbJURL.parse(origID);
    SmbJURL firstStartLink = startLinks.get(0);
    if (startLinks.contains(origIDSmbjUrl)) {
      if (firstStartLink.equals(origIDSmbjUrl)) {
        return fetchStartLinks(origID, lastModified);
      } else {
        return new Content(origID, 0, "Non-first start link");
      }
    }

    // Runs after the start-link check, so start links are handled even without a signature.
    if(signature == null) {
      return new Content(origID, 0, "Discard bulk import links");
    }

    if (linkChecker != null) {
      if (!linkChecker.isLegalLink(origID)) {
        return new Content(origID, 0, signature, "Link excluded by ext or regex");
      }
    }

    SmbJFileAdapter fileAdapter;
    try {
      // A lookup failure becomes an unchecked IllegalArgumentException carrying the URL.
      fileAdapter = defaultSmbJFileSystem.getEntry(origIDSmbjUrl);
    } catch (FSException e) {
      throw new IllegalArgumentException("File " + origIDSmbjUrl + " could not be fetched", e);
    }

    String absolutePath = fileAdapter.getAbsolutePath();
    String originalUrl = signature == null ? absolutePath : (String)signatureMap.get("originalUrl");

    long newLastModified = fileAdapter.getLastModified();

    // A zero timestamp from the server always forces a refetch. For example, stored 1000 and
    // server 1000 give Unmodified, while server 0 gives a full fetch. A changed path also forces a
    // full fetch.
    if (absolutePath.equals(origID) && newLastModified != 0 && lastModified == newLastModified) {
      return new Content(absolutePath, lastModified, signature, "Unmodified");
    }

    long length = fileAdapter.getLength();
    // With maxSizeBytes 1000, a 1500-byte file is Too large; with 0, nothing is rejected here.
    if (length > maxSizeBytes && maxSizeBytes > 0) {
      return new Content(absolutePath, 0, signature, "Too large");
    }

    if (length < minSizeBytes) {
      return new Content(absolutePath, 0, signature, "Too small");
    }

    // filter is inherited from FSFetcher and is applied only after the size checks.
    if (filter(absolutePath)) {
      return new Content(absolutePath, 0, signature, "Filtered");
    }

    Map<String, Object> properties = getMetadata(fileAdapter, originalUrl);

    Content content;
    // Split files become a Container whose embedded content comes from the splitter, with the
    // signature added to the properties passed to it.
    if (splitter != null && splitter.shouldSplit(absolutePath, null)) {
      content = new Content(absolutePath, newLastModified, signature, "Container");
      properties.put("contentSignature", signature);
      content.setEmbeddedContent(splitter.split(absolutePath, null, getSplitterInputStreamCallable(fileAdapter), config, properties));
    } else {
      // The whole file is read into memory as a byte array; the stream is closed after reading.
      try (InputStream inputStream = fileAdapter.getInputStream()) {
        content = new Content(absolutePath, newLastModified, signature, IOUtils.toByteArray(inputStream));
      }
    }

    // Each property is stored as a one-element array, on both the split and the normal path.
    properties.forEach((key, value) -> content.set(key, new Object[] { value }));
    return content;
  }

  /**
   * Runs the SMB dump for all start links and returns one Content that points to the dump file. It
   * throws if the crawl data directory is missing, and returns INTERRUPTED if dump returns null.
   */
  @NotNull
  private Content fetchStartLinks(String origID, long lastModified) {
    // The dump goes beside the crawl database, in crawldb/<connector>/<datasource id> under the
    // connectors data directory; that directory has to exist already.
    File dataDir = AndaUtils.getCrawlDBPath(datasource);
    if (!dataDir.exists()) {
      throw new RuntimeException("Data directory does not exist: " + dataDir.getAbsolutePath());
    }

    // The dump uses the same credentials, filters, size limits, timeouts and DFS setting as the
    // fetcher. prefetch_thread_count must be an Integer, and the timeouts are widened to long.
    SmbDumpUtility smbDumpUtility = new SmbDumpUtilityBuilder()
        .setStartLinks(new ArrayList<>(startLinks))
        .setUsername((String) smbProps.get("username"))
        .setPassword((String) smbProps.get("password"))
        .setDomain((String) smbProps.get("domain"))
        .setNumThreads((Integer) smbProps.get("prefetch_thread_count"))
        .setDumpDirectory(dataDir.getAbsolutePath())
        .setLinkChecker(linkChecker)
        .setTimeout(((Integer) smbProps.get("timeout")).longValue())
        .setSocketTimeout(((Integer) smbProps.get("socket_timeout")).longValue())
        .setMinFileSizeBytes(minSizeBytes)
        .setMaxFileSizeBytes(maxSizeBytes)
        .setEnableDfs(enableDfs)
        .createSmbDumpUtility();
    File dumpFile = smbDumpUtility.dump(new SmbDumpOptions().setDsId(datasource.getId()).setOldLastModified(lastModified));
    if (dumpFile == null) {
      return Content.INTERRUPTED;
    }
    Content dumpContent = new Content(origID, System.currentTimeMillis(), "Dump completed and saved to " + dumpFile.getAbsolutePath());
    // Zero or negative gives a full-import link, and a positive value gives an incremental one;
    // for example, 0 yields "_lw_dump_full_import=<dump path>".
    if (lastModified <= 0) {
      dumpContent.addLink("_lw_dump_full_import=" + dumpFile.getAbsolutePath());
    } else {
      dumpContent.addLink("_lw_dump_incremental_import=" + dumpFile.getAbsolutePath());
    }
    return dumpContent;
  }

  /**
   * File metadata is copied only when security trimming or addFileMetadata is on, with keys
   * normalized. The original URL is always added.
   */
  private Map<String, Object> getMetadata(SmbJFileAdapter fileAdapter, String originalUrl) throws IOException {
    Map<String, Object> properties = new HashMap<>();

    if (securityTrimming || addFileMetadata) {
      for (Map.Entry<String, FS.Metadata> mme : fileAdapter.getMetadata().entrySet()) {
        properties.put(FieldNameUtil.normalize(mme.getKey()), mme.getValue().getValue());
      }
    }

    properties.put(FIELD_ORIGINAL_URL, originalUrl);

    return properties;
  }

  private Callable<InputStream> getSplitterInputStreamCallable(SmbJFileAdapter fileAdapter) {
    // Each call opens a new stream, so the splitter decides when and how often to read.
    return () -> fileAdapter.getInputStream();
  }

  public void shutdown() {
    // Releases the SMB file system built in init.
    defaultSmbJFileSystem.close();
  }
}
