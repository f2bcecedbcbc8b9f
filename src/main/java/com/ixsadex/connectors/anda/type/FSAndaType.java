package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.AndaType;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.LocalFS;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A data source type that crawls a file system through {@link FSFetcher}: the fetcher learns the
 * file system class from the static fetcher property "fs.class", and the type's file system
 * properties are passed on under "fs.".
 */
public abstract class FSAndaType extends AndaType {

  /**
   * Subclasses pass the category, type description and title straight to AndaType. For example,
   * GoogleDriveAndaType uses the constants from GoogleDriveConfig.
   */
  protected FSAndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
  }

  /**
   * The class named here is sent to the fetcher by name. If it is LocalFS or a subclass of it,
   * validateStartLink also checks each start link against the local disk.
   */
  public abstract Class<? extends FS> getFSClass();

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    // Every file-system type uses the same fetcher. Only the FS class and its prefixed properties
    // differ from one type to another.
    return FSFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList first. Without
    // the copy, the add calls below would throw UnsupportedOperationException.
    List<String> properties = new ArrayList<>(Arrays.asList("maxSizeBytes", "minSizeBytes", "addFileMetadata"));
    for (String fsProperty : getFSProperties()) {
      // File-system properties get FS_PREFIX. This keeps them apart from the three fetcher
      // properties above, even when a name is the same.
      properties.add(FS_PREFIX + fsProperty);
    }
    // An empty array argument makes toArray allocate an array of exactly the list's size.
    return properties.toArray(new String[0]);
  }

  @Override
  public Map<String, Object> getFetcherStaticProperties() {
    // This map is immutable and has one entry. getName gives the binary name, so a nested FS class
    // would appear with '$' in it.
    return Collections.singletonMap(FS_PREFIX + "class", getFSClass().getName());
  }

  /**
   * A start link on the local file system must exist.
   */
  @Override
  protected String validateStartLink(String startLink, List<ValidationError> errors) {
    // The base result must not be null, because isEmpty is called on it directly. An empty result
    // from the base check is passed on without the disk check.
    String link = super.validateStartLink(startLink, errors);
    // isAssignableFrom also accepts subclasses of LocalFS. File systems of any other kind never
    // get this existence check. A new LocalFS is created on every call.
    if (!link.isEmpty() && LocalFS.class.isAssignableFrom(getFSClass()) && !new LocalFS().exists(link)) {
      // The error reports startLink as the caller gave it, while the existence check used the link
      // that the base check returned.
      errors.add(new ValidationError("startLinks", startLink, "value.not.allowed",
          new Exception("Start link '" + startLink + "' does not exist")));
      // An empty string is the rejected-link result, the same one the base check returns.
      return "";
    }
    return link;
  }
}
