package crawler.common;

/**
 * The version of the crawler's stored items; items are read back by the same major version.
 */
public class Version {

  /**
   * Its major version is EmbeddedFetchItem's serialVersionUID, so raising it makes stored items of
   * the old major version unreadable.
   */
  public static final Version CURRENT = new Version(4, 0);

  private final long majorVersion;
  private final long minorVersion;

  public Version(long majorVersion, long minorVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  public long getMajorVersion() {
    return majorVersion;
  }

  @Override
  public String toString() {
    return majorVersion + "." + minorVersion;
  }
}
