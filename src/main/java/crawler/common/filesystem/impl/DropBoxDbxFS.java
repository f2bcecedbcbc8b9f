/*
 * Gives the crawler read access to Dropbox through the SDK's DbxClient. init must run first: it
 * stores the config and builds the client, and open then checks reachability through the first
 * start link. Metadata lookups go through getMD and land in a shared per-path cache that directory
 * listings also fill, so later isDirectory, getLength and getLastModified calls on listed entries,
 * asked for by the same unprefixed path, can skip an API call; close empties that cache. Paths may
 * carry the DropboxFS scheme prefix, which is removed before each API call.
 */
package crawler.common.filesystem.impl;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.ixsadex.apollo.component.ConfigurationComponent;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.util.LRUCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class DropBoxDbxFS implements DropBoxMinimumFS {

  private DbxClient dbxClient;
  /**
   * A synchronized wrapper lets threads sharing this instance read and fill the cache
   * concurrently; keys are paths exactly as passed in or, for listed children, as Dropbox reports
   * them.
   */
  private Map<String, DbxEntry> entryCache = Collections.synchronizedMap(new LRUCache<>(10000));
  private CrawlConfig.View config;

  @Override
  public void init(CrawlConfig.View config) {
    this.config = config;
    // The timeouts (ms) apply to every connection; the setting of the Dropbox host, when given,
    // serves the API, its content and its web pages.
    String host = System.getProperty(ConfigurationComponent.DROPBOX_HOST);
    dbxClient = new DbxClient(new DbxRequestConfig("Ixsadex-Anda/1.0", Locale.getDefault().toString(),
        new DropboxHttpRequestor(config.getInteger("connect_timeout", 60000), config.getInteger("read_timeout", 60000))),
        config.getString("oAuthAccessToken"), null == host ? DbxHost.Default : new DbxHost(host, host, host));
  }

  /**
   * With mayNotExist false a missing entry throws FSException; with true, null is returned so that
   * exists can report false. Every DbxException is wrapped as FSException.
   */
  private DbxEntry getMD(String aPath, boolean mayNotExist) throws FSException {
    DbxEntry metadata = entryCache.get(aPath);
    if (null == metadata) {
      try {
        if (null == (metadata = dbxClient.getMetadata(FSUtils.removeScheme(aPath, DropboxFS.SCHEME))) && !mayNotExist) {
          throw new FSException("'" + aPath + "' does not exist");
        }
        entryCache.put(aPath, metadata);
      } catch (DbxException e) {
        throw new FSException("Failed to retrieve '" + aPath + "' from Dropbox", e);
      }
    }
    return metadata;
  }

  /**
   * A missing first start link is not an error here; only a DbxException from the request throws,
   * wrapped as FSException.
   */
  @Override
  public void open() throws FSException {
    // Verify that we can connect.
    getMD(config.getGlobalStringArray("startLinks")[0], true);
  }

  @Override
  public boolean exists(String path) throws FSException {
    return null != getMD(path, true);
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    return getMD(path, false).isFolder();
  }

  @Override
  public String[] getDirectoryListing(String aPath) throws FSException {
    DbxEntry.WithChildren listing;
    try {
      listing = dbxClient.getMetadataWithChildren(FSUtils.removeScheme(aPath, DropboxFS.SCHEME));
    } catch (DbxException e) {
      throw new FSException("Failed to fetch directory-listing for '" + aPath + "'", e);
    }

    // Children keep the caller's form: for SCHEME + "://" + "/Docs", a child "/Docs/a.txt" comes
    // back as SCHEME + "://" + "/Docs/a.txt", and for plain "/Docs" simply as "/Docs/a.txt".
    boolean hasScheme = aPath.startsWith(DropboxFS.SCHEME + "://");
    String[] paths = new String[listing.children.size()];
    for (int i=0; i<listing.children.size(); i++) {
      DbxEntry child = listing.children.get(i);
      entryCache.put(child.path, child);
      paths[i] = (hasScheme ? DropboxFS.SCHEME + "://" : "") + child.path;
    }
    return paths;
  }

  /**
   * Folders have no file timestamp, so they report 0.
   */
  @Override
  public long getLastModified(String path) throws FSException {
    DbxEntry md = getMD(path, false);
    return md.isFolder() ? 0 : md.asFile().lastModified.getTime();
  }

  @Override
  public int getLength(String path) throws FSException {
    DbxEntry md = getMD(path, false);
    return md.isFolder() ? 0 : Long.valueOf(md.asFile().numBytes).intValue();
  }

  @Override
  public void close() {
    if (null != entryCache) {
      entryCache.clear();
    }
  }

  @Override
  public InputStream getInputStream(String aPath) throws FSException {
    ByteArrayOutputStream collector = new ByteArrayOutputStream();
    try {
      DbxClient.Downloader result = dbxClient.startGetFile(FSUtils.removeScheme(aPath, DropboxFS.SCHEME), null);
      if (null == result) {
        throw new FSException("'" + aPath + "' does not exist");
      }
      return result.body;
    } catch (DbxException e) {
      throw new FSException(String.format("Problem opening file: %s", aPath), e);
    }
  }

}
