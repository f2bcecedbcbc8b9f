/*
 * Checks that a running SDK version is at least a required minimum, comparing semantic versions on
 * major.minor.patch only; a too-old or unparsable version raises IllegalArgumentException.
 */
package com.ixsadex.connectors.components;

import com.github.zafarkhaja.semver.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersionChecker {
  private static final Logger logger = LoggerFactory.getLogger(SDKVersionChecker.class);

  private SDKVersionChecker() {
    // avoid init
  }

  public static void validateSDKVersion(String minVersionAllowed, String version) {
    // Both strings are normalized first, so pre-release tags don't count: minimum "2.3.0" and
    // current "2.3.0-SNAPSHOT" both become 2.3.0 and pass, while "2.2.9" fails.
    Version sdkVersion = versionParser(version);
    Version minVersion = versionParser(minVersionAllowed);
    if (isSDKVersionValid(minVersion, sdkVersion)) {
      logger.info("Connectors SDK version={} is valid", sdkVersion);
    } else {
      String msg = String.format("Box connector incompatible version of the sdk. (minimal version=%s, current version=%s)", minVersion, sdkVersion);
      throw new IllegalArgumentException(msg);
    }
  }

  private static boolean isSDKVersionValid(Version minVersion, Version sdkVersion) {
    return sdkVersion.greaterThanOrEqualTo(minVersion);
  }

  private static Version versionParser(String version) {
    try {
      Version real = Version.valueOf(version);
      // keep only major.minor.patch, dropping pre-release and build metadata
      return Version.valueOf(real.getNormalVersion());
    } catch (Exception ex) {
      String msg = String.format("Can't parse the version=%s", version);
      throw new IllegalArgumentException(msg);
    }
  }
}
