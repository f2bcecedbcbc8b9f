package com.ixsadex.connectors.smb2.client;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  Parses the remote path and is the unique key for the shared resource in the cache
 *  smb://host:port/SHARE/path/to/element -> /SHARE/path/to/element
 *                               FULL SHARE
 */

public class SmbJURL implements Comparable<SmbJURL> {
    private static final Logger logger = LoggerFactory.getLogger(SmbJURL.class);

    private static Pattern pattern = Pattern.compile("([^:]+)://([^:/]+):?(\\d*)/?(.*)");

    private final String host;
    private final int port;
    private final String share;
    private final String path;

    private SmbJURL(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.share = builder.share;
        this.path = builder.path;
    }

    public boolean onSameShare(SmbJURL other) {
        return this.onSameHost(other) && this.share.equals(other.getShare());
    }

    public boolean onSameHost(SmbJURL other) {
        return this.host.equals(other.getHost());
    }

    public String getHost() {
        return this.host;
    }

    public String getShare() {
        return this.share;
    }

    /**
     * Returns the last segment of the path. An empty path splits into a single empty string, so
     * the result is empty rather than an error.
     */
    public String getName() {
        String[] paths = path.split("/");
        return paths[paths.length - 1];
    }

    public String getFistName() {
        String[] paths = path.split("/");
        return paths[0];
    }

    public String getHostPort() {
        return String.format("%s:%s", this.host, this.port);
    }

    /**
     * Keeps the same host, port and share with an empty path, so every path on one share maps to
     * the same URL; the clients use its getUrl as the share cache key.
     */
    public SmbJURL getFullShare() {
        return SmbJURL.builder(this.host)
                .withPort(this.port)
                .withShare(this.share)
                .build();
    }

    private static Builder builder(String host) {
        // A host carrying a port, such as fs01:1445, is split on the colon; a later withPort call
        // can still replace the port taken here.
        if(!host.contains(":")) {
            return new Builder().withHost(host);
        }
        Iterator<String> iter = Splitter.on(':').trimResults().omitEmptyStrings().split(host).iterator();
        return new Builder().withHost(iter.next())
                .withPort(getPort(iter.next()));
    }

    /**
     * Empty ports fall back to 445, and unparseable ports do too, after a warning.
     */
    private static int getPort(String port) {
        if (Strings.isNullOrEmpty(port)) {
            return 445;
        }
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            logger.warn(String.format("Can't parse smb port [%s], using default [%s]", port, 445));
            return 445;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SmbJURL)) {
            return false;
        }
        // Equality goes through the canonical URL, so an explicit :445 and no port compare equal;
        // hashCode is derived from the same URL to match.
        return this.getUrl().equals(((SmbJURL) obj).getUrl());
    }

    @Override
    public int hashCode() {
        return this.getUrl().hashCode();
    }

    @Override
    public String toString() {
        return this.getUrl();
    }

    public String getUrl() {
        return String.format("smb://%s%s%s", host, port == 445 ? "" : (":" + port), getFullPath());
    }

    public String getFullPath() {
        String current = path;
        if (!Strings.isNullOrEmpty(current)) {
            current = "/" + current;
        }
        // A slash goes before the path only when the path is non-empty, so share data with an
        // empty path gives /data, and an empty share and path give /.
        return String.format("/%s%s", share, current);
    }

    /**
     * Keeps port, share and path and replaces only the host.
     */
    public SmbJURL switchHostName(String newHostname) {
        return SmbJURL.builder(newHostname)
                .withPort(this.getPort())
                .withPath(this.getPath())
                .withShare(this.getShare())
                .build();
    }

    public int getPort() {
        return this.port;
    }

    public String getPath() {
        return this.path;
    }

    public static String normalizeSmbUrl(String url) {
        try {
            return SmbJURL.parse(url).getUrl();
        } catch (MalformedURLException e) {
            logger.warn(String.format("Can't parse smb url '%s'", url));
            return "";
        }
    }

    public static SmbJURL parse(String url) throws MalformedURLException {
        // For example, \\fs01\data\a becomes host fs01 and /data/a/, which gives share data and
        // path a. \\fs01 alone becomes host fs01 with path /, and so has no share. The UNC branch
        // never checks a scheme.
        if (url.startsWith("\\\\")) {
            // Remove the leading backslashes of the UNC path
            String unc = url.substring(2);

            if (!unc.endsWith("\\")) {
                unc += "\\";
            }

            int slashIdx = unc.indexOf("\\");
            String host = unc.substring(0, slashIdx);
            String path = "/";
            if (slashIdx < unc.length() - 1) {
                path += unc.substring(slashIdx + 1);
            }

            return SmbJURL.builder(host)
                    .parsePath(path.replaceAll("\\\\", "/"))
                    .build();
        }

        Matcher matcher = SmbJURL.pattern.matcher(url);
        if (matcher.find()) {
            // withScheme runs after parsing, so a non-smb scheme throws IllegalArgumentException
            // rather than MalformedURLException.
            return SmbJURL.builder(matcher.group(2))
                    .withPort(getPort(matcher.group(3)))
                    .parsePath(matcher.group(4))
                    .withScheme(matcher.group(1))
                    .build();
        } else {
            throw new MalformedURLException("Cannot parse " + url);
        }
    }

    public static class Builder {
        private String host;
        private int port = 445;
        private String share = "";
        private String path =  "";

        private Builder withHost(String host) {
            this.host = host;
            return this;
        }
        private Builder withPort(int port) {
            // Treats -1 like an absent port, so it becomes 445.
            if (port == -1) {
                port = 445;
            }
            this.port = port;
            return this;
        }

        /**
         * The share is the first non-empty segment, and the path is what follows that share in the
         * slash-trimmed string. For example, /data/a/b/ gives share data and path a/b, and an
         * empty or all-slash string leaves both empty.
         */
        private Builder parsePath(String path) {
            String fullPath = normalize(path);
            Iterator<String> iter = Splitter.on('/').trimResults().omitEmptyStrings().split(path).iterator();
            if (iter.hasNext()) {
                String share = iter.next();
                return withShare(share).withPath(fullPath.substring(share.length(), fullPath.length()));
            }
            return this;
        }

        /**
         * Removes at most one trailing slash and then one leading slash, so /data/a/ becomes
         * data/a.
         */
        private static String normalize(String str) {
            if (Strings.isNullOrEmpty(str)) {
                return "";
            }
            if (str.charAt(str.length() - 1) == '/') {
                str = str.substring(0, str.length() - 1);
            }
            if (str.startsWith("/")) {
                str = str.substring(1, str.length());
            }
            return str;
        }

        private Builder withShare(String share) {
            this.share = share;
            return this;
        }

        private Builder withPath(String path) {
            this.path = normalize(path);
            return this;
        }

        private Builder withScheme(String scheme) {
            if (!"smb".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException(String.format("Invalid scheme: '%s'; use smb", scheme));
            }
            return this;
        }

        private SmbJURL build() {
              return new SmbJURL(this);
        }
    }

    @Override
    public int compareTo(@NotNull SmbJURL o) {
          // Orders by the canonical URL string, the same value equals compares.
          if(o == null) {
              return 1;
          }
          return this.getUrl().compareTo(o.getUrl());
    }
}
