/*
 * Each checker tests whether an input, trimmed and compared ignoring case, looks like one kind of
 * data source. The checkers do not exclude one another, so one input can match several.
 */
package com.ixsadex.connectors.suggester;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Guesses which kind of data source an input (a path or a URL) names.
 */
public class Suggester {

  private Suggester() {
  }

  public enum DataSourceSuggestionChecker implements Predicate<String> {
    SOLRXML("^(?!https?://).*\\.xml$"),
    FTP("^s?ftp://.*"),
    S3("^s3n?://.*"),
    JDBC("^jdbc:.*"),
    FILEUPLOAD("^blob:.*"),
    PUSH("^\\d{1,5}$"),
    MONGODB("^mongodb://.*"),
    JIVE("^https?://.*jive.*"),
    TWITTER_SEARCH("^https?://(www\\.)?twitter\\.com/search.*"),
    TWITTER_STREAM("^https?://(www\\.)?twitter\\.com/(?!search).*"),
    SERVICENOW("^https?://[^/]*\\.service-now\\.com(/.*)?$"),
    SALESFORCE("^https?://[^/]*\\.(salesforce|force)\\.com(/.*)?$"),
    HADOOP("^(hdfs|maprfs|webhdfs)://.*"),
    /**
     * Besides a URL ending in /solr, this also takes host:port pairs with an optional path, such
     * as a:2181,b:2181/solr.
     */
    SOLR("^(https?://.*/solr/?|[^/:\\s]+:\\d+(,[^/:\\s]+:\\d+)*(/\\w+)?)$"),
    AZURE("^(https?://)?[^/]+\\.(blob|table)\\.core\\.windows\\.net(/.*)?$"),
    DROPBOX("^dropbox://.*"),
    CMIS("^(https?://)?[^/\\s]+/.*cmis/.*"),
    FILE("^(file:|/|~|[A-Za-z]:\\\\).*");

    private final Pattern pattern;

    DataSourceSuggestionChecker(String regex) {
      this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean test(String input) {
      // A null input never matches, and matches() requires the whole trimmed input to fit the
      // pattern.
      return input != null && pattern.matcher(input.trim()).matches();
    }
  }
}
