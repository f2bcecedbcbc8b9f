/*
 * Serves Google Drive files by id through the Drive client that open builds from the credentials
 * and timeouts in the view. init turns the settings into the field list and the search clause used
 * by every later request, so it must run before open, and open must run before any lookup. Lookups
 * go through an LRU cache of File objects that listings also fill, so walking a folder and then
 * asking each child's name, type, size or date costs no extra call. Permissions and contents are
 * always fetched afresh.
 */
package crawler.common.filesystem.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.common.base.Strings;
import com.ixsadex.connectors.anda.type.GoogleDriveConfig;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.util.GoogleDriveUtil;
import crawler.common.util.LRUCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Google Drive as a read-only file system, on the Drive API v3 with the credentials of
 * {@link GoogleDriveUtil#getGoogleCredentials}. Paths are Drive file ids, "root" being the root
 * folder. A folder lists the files below it through Drive's search query, narrowed by the MIME type
 * includes (or else excludes), the trash setting and the additional item filters; a file's metadata
 * are its default fields and the extra ones, and its permissions as the ACL fields that
 * GoogleDriveSecurityFilter queries.
 */
public class GoogleDriveFS implements StreamableFS {

  public static final String SCHEME = "googledrive";
  public static final String ROOT = "root";
  public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
  /**
   * The fields asked of Drive for each file; each field Drive returns becomes a metadata entry in
   * getMetadata.
   */
  public static final String DEFAULT_FIELDS = "id,createdTime,modifiedTime,size,name,description,mimeType,owners,"
      + "permissions,webContentLink,webViewLink,fileExtension,trashed,parents";

  private static final String APPLICATION_NAME = "Ixsadex Fusion Google API";

  /**
   * The files by id, as the listing of their folder or their own lookup gave them, shared by the
   * fetch threads.
   */
  private final Map<String, File> files = Collections.synchronizedMap(new LRUCache<>(10000));
  private CrawlConfig.View config;
  private Drive drive;
  private String fields;
  /**
   * The search clause appended after the parent test of each listing; it is either empty or starts
   * with " and ".
   */
  private String conditions;
  /**
   * When true, trashed files are both listed and reported as existing.
   */
  private boolean indexTrash;
  private volatile boolean open;

  @Override
  public void init(CrawlConfig.View config) {
    this.config = config;
    String extraFields = config.getString(GoogleDriveConfig.EXTRA_FILE_FIELDS_TO_INDEX_PROP);
    // Spaces are dropped from the extra fields, so "starred, appProperties" appends
    // ",starred,appProperties".
    fields = DEFAULT_FIELDS + (Strings.isNullOrEmpty(extraFields) ? "" : "," + extraFields.replace(" ", ""));
    indexTrash = config.getBoolean(GoogleDriveConfig.INCLUDE_TRASH_PROP, false);
    // The clause starts empty when the trash is indexed, so every later part begins with " and "
    // to join onto the "in parents" test.
    StringBuilder query = new StringBuilder(indexTrash ? "" : " and trashed = false");
    String includes = config.getString(GoogleDriveConfig.MIME_TYPE_INCLUDES_PROP);
    String excludes = config.getString(GoogleDriveConfig.MIME_TYPE_EXCLUDES_PROP);
    // Includes win over excludes: with includes "application/pdf, text/plain" the clause gains "
    // and (mimeType = '<folder type>' or mimeType = 'application/pdf' or mimeType =
    // 'text/plain')", and the excludes are then ignored.
    if (!Strings.isNullOrEmpty(includes)) {
      // folders stay listed, so that the files below them are found
      query.append(" and (mimeType = '").append(FOLDER_MIME_TYPE).append('\'');
      for (String type : includes.split(",")) {
        query.append(" or mimeType = '").append(quote(type.trim())).append('\'');
      }
      query.append(')');
    } else if (!Strings.isNullOrEmpty(excludes)) {
      for (String type : excludes.split(",")) {
        // Each excluded type adds its own negated test, so "image/png,image/gif" adds two "and
        // mimeType !=" terms.
        query.append(" and mimeType != '").append(quote(type.trim())).append('\'');
      }
    }
    String filters = config.getString(GoogleDriveConfig.ADDITIONAL_ITEM_FILTERS_PROP);
    if (!Strings.isNullOrEmpty(filters)) {
      // The filters go into the query as written, not quoted, and folders again pass regardless so
      // that descent continues.
      query.append(" and (mimeType = '").append(FOLDER_MIME_TYPE).append("' or (").append(filters).append("))");
    }
    conditions = query.toString();
  }

  private static String quote(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again: it's becomes it\'s.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  @Override
  public void shutdown() {
    close();
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // opening the file system tries the credentials
  }

  /**
   * Builds the Drive client and looks up the first start link, which tries the credentials.
   */
  @Override
  public void open() throws FSException {
    try {
      GoogleCredential credential = GoogleDriveUtil.getGoogleCredentials(
          config.getString(GoogleDriveConfig.SERVICE_ACCOUNT_ID_PROP),
          config.getString(GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_PROP),
          config.getString(GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PROP),
          config.getString(GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_PROP),
          config.getString(GoogleDriveConfig.CLIENT_ID_PROP),
          config.getString(GoogleDriveConfig.CLIENT_SECRET_PROP),
          config.getString(GoogleDriveConfig.REFRESH_TOKEN_PROP));
      int connectTimeout = config.getInteger(GoogleDriveConfig.CONNECT_TIMEOUT_PROP,
          Integer.valueOf(GoogleDriveConfig.CONNECT_TIMEOUT_DEF));
      int readTimeout = config.getInteger(GoogleDriveConfig.READ_TIMEOUT_PROP, Integer.valueOf(GoogleDriveConfig.READ_TIMEOUT_DEF));
      // The initializer runs for each request, attaching the credential and the timeouts to it.
      drive = new Drive.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY, request -> {
        credential.initialize(request);
        request.setConnectTimeout(connectTimeout).setReadTimeout(readTimeout);
      }).setApplicationName(APPLICATION_NAME).setRootUrl(GoogleDriveUtil.getRootUrl()).build();
    } catch (IOException e) {
      throw new FSException("Failed to set up the Google Drive client", e);
    }
    // Looks up the first start link, "root" when none is set; a 404 only yields false, but any
    // other failure throws and leaves open false.
    exists(config.getGlobalStringArray("startLinks", new String[] {ROOT})[0]);
    open = true;
  }

  @Override
  public void close() {
    open = false;
    // Emptying the cache makes a reopened file system fetch files afresh.
    files.clear();
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public String getFileSeparator() {
    return "/";
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }

  @Override
  public String getAbsolutePath(String path) {
    return path;
  }

  /**
   * The file of the id, null when Drive has none.
   */
  private File getFile(String path) throws FSException {
    File file = files.get(path);
    if (null == file) {
      try {
        // Asks only for the configured fields, the same ones listings request, so cached Files
        // hold exactly what getMetadata reports.
        file = drive.files().get(path).setFields(fields).execute();
      } catch (GoogleJsonResponseException e) {
        // A 404 means no such id and gives null without caching anything; other errors throw.
        if (e.getStatusCode() == 404) {
          return null;
        }
        throw new FSException("Failed to retrieve '" + path + "' from Google Drive", e);
      } catch (IOException e) {
        throw new FSException("Failed to retrieve '" + path + "' from Google Drive", e);
      }
      files.put(path, file);
    }
    return file;
  }

  private File getExistingFile(String path) throws FSException {
    File file = getFile(path);
    if (null == file) {
      throw new FSException("'" + path + "' does not exist");
    }
    return file;
  }

  /**
   * Whether Drive has the file, out of the trash unless the trash is indexed.
   */
  @Override
  public boolean exists(String path) throws FSException {
    File file = getFile(path);
    // A cached trashed file counts as missing unless the trash is indexed; a null trashed flag
    // counts as not trashed.
    return null != file && (indexTrash || !Boolean.TRUE.equals(file.getTrashed()));
  }

  @Override
  public String getName(String path) throws FSException {
    return getExistingFile(path).getName();
  }

  @Override
  public String getParent(String path) throws FSException {
    List<String> parents = getExistingFile(path).getParents();
    // Drive may list several parents; only the first is taken, and null is returned when there is
    // none.
    return null == parents || parents.isEmpty() ? null : parents.get(0);
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    return FOLDER_MIME_TYPE.equals(getExistingFile(path).getMimeType());
  }

  /**
   * The ids of the files in the folder that the search query admits, page by page.
   */
  @Override
  public String[] getDirectoryListing(String path) throws FSException {
    List<String> ids = new ArrayList<>();
    String pageToken = null;
    try {
      do {
        // The query is the quoted id followed by "in parents" and then the conditions built in
        // init.
        FileList page = drive.files().list().setQ("'" + quote(path) + "' in parents" + conditions)
            .setFields("nextPageToken, files(" + fields + ")")
            .setPageSize(config.getInteger(GoogleDriveConfig.BATCH_PAGE_SIZE_PROP, GoogleDriveConfig.BATCH_PAGE_SIZE_DEF_INT))
            .setPageToken(pageToken).execute();
        for (File file : page.getFiles()) {
          // Caching each listed file here lets later calls on that child skip a lookup.
          files.put(file.getId(), file);
          ids.add(file.getId());
        }
        pageToken = page.getNextPageToken();
      } while (null != pageToken);
    } catch (IOException e) {
      throw new FSException("Failed to list the folder '" + path + "' of Google Drive", e);
    }
    return ids.toArray(new String[0]);
  }

  @Override
  public long getLastModified(String path) throws FSException {
    DateTime modified = getExistingFile(path).getModifiedTime();
    // A missing modified time gives 0.
    return null == modified ? 0L : modified.getValue();
  }

  @Override
  public int getLength(String path) throws FSException {
    Long size = getExistingFile(path).getSize();
    // A file for which Drive gives no size reports 0.
    return null == size ? 0 : size.intValue();
  }

  /**
   * The file's fields (its id aside, which is the document's) and the users, groups and domains
   * that its permissions name.
   */
  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
    for (Map.Entry<String, Object> field : getExistingFile(path).entrySet()) {
      if (!"id".equals(field.getKey())) {
        Object value = getValue(field.getValue());
        // Each value is converted first, so the stored type is the converted class, such as Date
        // for modifiedTime.
        metadata.put(field.getKey(), new FS.Metadata(value, value.getClass()));
      }
    }
    Set<String> users = new TreeSet<>();
    Set<String> groups = new TreeSet<>();
    Set<String> domains = new TreeSet<>();
    // Users are kept by email, groups by display name and domains by domain; permissions of any
    // other type are left out. TreeSets sort the names and drop repeats.
    for (Permission permission : getPermissions(path)) {
      if ("user".equals(permission.getType())) {
        users.add(permission.getEmailAddress());
      } else if ("group".equals(permission.getType())) {
        groups.add(permission.getDisplayName());
      } else if ("domain".equals(permission.getType())) {
        domains.add(permission.getDomain());
      }
    }
    // All three ACL keys are always put, as empty sets when no permission of that kind exists.
    metadata.put(GoogleDriveConfig.GOOGLE_DRIVE_ACL_USER, new FS.Metadata(users, Set.class));
    metadata.put(GoogleDriveConfig.GOOGLE_DRIVE_ACL_GROUP, new FS.Metadata(groups, Set.class));
    metadata.put(GoogleDriveConfig.GOOGLE_DRIVE_ACL_DOMAIN, new FS.Metadata(domains, Set.class));
    return metadata;
  }

  /**
   * A field's value as a document takes it: times as dates, objects as their JSON, lists of them
   * element by element.
   */
  private static Object getValue(Object value) {
    if (value instanceof DateTime) {
      return new Date(((DateTime) value).getValue());
    } else if (value instanceof GenericJson) {
      return value.toString();
    } else if (value instanceof List) {
      List<Object> values = new ArrayList<>();
      for (Object element : (List<?>) value) {
        // Recursion handles lists, so each owner in the owners list becomes its GenericJson
        // string.
        values.add(getValue(element));
      }
      return values;
    }
    return value;
  }

  private List<Permission> getPermissions(String path) throws FSException {
    List<Permission> permissions = new ArrayList<>();
    String pageToken = null;
    try {
      do {
        // Permissions are listed page by page until no token is left, asking only for the fields
        // read above.
        PermissionList page = drive.permissions().list(path)
            .setFields("nextPageToken, permissions(type,emailAddress,domain,displayName,role)")
            .setPageToken(pageToken).execute();
        permissions.addAll(page.getPermissions());
        pageToken = page.getNextPageToken();
      } while (null != pageToken);
    } catch (IOException e) {
      throw new FSException("Failed to list the permissions of '" + path + "' in Google Drive", e);
    }
    return permissions;
  }

  @Override
  public InputStream getInputStream(String path) throws FSException {
    try {
      // Downloads the contents; the caller owns the stream and must close it, as the read methods
      // of StreamableFS do.
      return drive.files().get(path).executeMediaAsInputStream();
    } catch (IOException e) {
      throw new FSException("Failed to download '" + path + "' from Google Drive", e);
    }
  }

  @Override
  public OutputStream getOutputStream(String path) throws FSException {
    // Writing is refused for every path.
    throw new FSException("Google Drive is read only: " + path);
  }
}
