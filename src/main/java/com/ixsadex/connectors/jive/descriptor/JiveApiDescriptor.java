/*
 * Picks and describes the capabilities of the Jive API that a server reports. getApiDescriptor
 * walks the reported core versions in order. It returns a subclass instance for the first entry
 * whose major version is 3 or higher and whose revision is 11, 14 or 15, and falls back to the
 * default descriptor otherwise. Subclass constructors fill the protected version and capability
 * fields, which the canFind methods read back and getApiVersion prints.
 */
package com.ixsadex.connectors.jive.descriptor;

import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JiveApiDescriptor {

  private static final Logger logger = LoggerFactory.getLogger(JiveApiDescriptor.class);

  protected int majorVersion;
  protected int minorVersion;
  protected boolean findNewObjects;
  protected boolean findModifiedObjects;
  protected boolean findDeletedObjects;


  public abstract String getDescriptorName();

  /**
   * Example: a Jive3_14ApiDescriptor yields "Descriptor
   * [com.ixsadex.connectors.jive.descriptor.Jive3_14ApiDescriptor] Jive API version: [3],
   * revision: [14]".
   */
  public String getApiVersion() {
    StringBuilder builder = new StringBuilder();
    builder.append("Descriptor [");
    builder.append(getDescriptorName());
    builder.append("] ");
    builder.append("Jive API version: [");
    builder.append(this.majorVersion);
    builder.append("], revision: [");
    builder.append(this.minorVersion);
    builder.append("]");
    return builder.toString();
  }

  public static JiveApiDescriptor getApiDescriptor(JiveApiVersionWrapper versionData) {

    for (Map<String, Object> coreVersion : versionData.jiveCoreVersions) {
      // Numbers in the version data are read as Double and truncated to int, so 3.0 becomes 3.
      int majorVersion = ((Double) coreVersion.get("version")).intValue();
      int minorVersion = ((Double) coreVersion.get("revision")).intValue();

      // Versions older than 3 are skipped
      if (majorVersion < 3) {
        continue;
      }

      // Only the revision picks the descriptor once the major version is 3 or more; an unknown
      // revision moves on to the next reported entry.
      switch (minorVersion) {
        case 11:
          return new Jive3_11ApiDescriptor();
        case 14:
          return new Jive3_14ApiDescriptor();
        case 15:
          return new Jive3_15ApiDescriptor();

        default:
          continue;
      }
    }

    // None of the reported versions has a specific descriptor, return the default descriptor
    return new JiveDefaultApiDescriptor();
  }

  public boolean canFindNewContents() {
    return findNewObjects;
  }

  public boolean canFindModifiedContents() {
    return findModifiedObjects;
  }

  public boolean canFindDeletedContents() {
    return findDeletedObjects;
  }

}
