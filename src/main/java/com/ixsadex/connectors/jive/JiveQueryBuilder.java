/*
 * Builds a Jive REST query URL from a base URL, a sequence of path segments and a list of query
 * parameters, through chained calls that each return the same builder. Path segments are
 * normalized to one leading slash and no trailing slash as they are added, and parameters are
 * stored as finished "name=value" strings in call order. build() then concatenates the base, the
 * paths and the parameters without changing either list, so it can be called more than once.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.connectors.jive.util.JiveConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;

public class JiveQueryBuilder {

  /**
   * Used verbatim as the prefix of the URL, so it should not end with a slash, because each path
   * already starts with one.
   */
  private String baseURL;
  private List<String> parameters;
  private List<String> paths;

  public JiveQueryBuilder(String baseURL) {
    this.baseURL = baseURL;
    this.paths = new ArrayList<String>();
    this.parameters = new ArrayList<String>();
  }

  /**
   * Segments are appended in call order, for example withPath("api/core/v3/") then
   * withPath("places") gives "/api/core/v3/places".
   */
  public JiveQueryBuilder withPath(String path) {
    paths.add(normalize(path));
    return this;
  }

  /**
   * Name and value are joined verbatim with no URL encoding, so a caller must encode reserved
   * characters itself; repeated names are kept as separate entries.
   */
  public JiveQueryBuilder withParameter(String name, String value) {
    parameters.add(name + "=" + value);
    return this;
  }

  public JiveQueryBuilder withStartIndex(String startIndex) {
    // Every match of the constant pattern inside the template is replaced, and quoteReplacement
    // makes any "$" or "\" in the value literal instead of being read as group references.
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement(startIndex)));
    return this;
  }

  public JiveQueryBuilder withCount(int count) {
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(count + "")));
    return this;
  }

  public JiveQueryBuilder withSortCreatedDateAsc() {
    return withParameter("sort", "dateCreatedAsc");
  }

  public JiveQueryBuilder withSortCreatedDateDesc() {
    return withParameter("sort", "dateCreatedDesc");
  }

  public JiveQueryBuilder withSortEventDateAsc() {
    return withParameter("sort", "eventDateAsc");
  }

  public JiveQueryBuilder withTypeFilter(String type) {
    parameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)").replaceAll(Matcher.quoteReplacement(type)));
    return this;
  }

  public JiveQueryBuilder withAfterFilter(String date) {
    // This filter uses a plain literal replace rather than a regex pattern, so the date is
    // inserted exactly as given.
    parameters.add("filter=after(__after_date__)".replace("__after_date__", date));
    return this;
  }

  public JiveQueryBuilder withSearchAllFilter() {
    parameters.add("filter=search(*)");
    return this;
  }

  public JiveQueryBuilder withParentPlaceFilter(String parentPlaceURL) {
    parameters.add(JiveConstants.FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)").replaceAll(Matcher.quoteReplacement(parentPlaceURL)));
    return this;
  }

  public JiveQueryBuilder withSortUpdatedAsc() {
    return withParameter("sort", "updatedAsc");
  }

  public JiveQueryBuilder withSince(String sinceDate) {
    parameters.add(JiveConstants.FILTER_SINCE_PATTERN.matcher("filter=since(__since__)").replaceAll(Matcher.quoteReplacement(sinceDate)));
    return this;
  }

  public JiveQueryBuilder withUpdated(String startTime) {
    parameters.add(JiveConstants.FILTER_UPDATED_PATTERN.matcher("filter=updated(__updated__)").replaceAll(Matcher.quoteReplacement(startTime)));
    return this;
  }

  public JiveQueryBuilder withActiveOnly(boolean activeOnly) {
    return withParameter("activeOnly", activeOnly + "");
  }

  /**
   * With no arguments the joiner is empty and the parameter becomes "fields=".
   */
  public JiveQueryBuilder withFields(String... fields) {
    StringJoiner joiner = new StringJoiner(",");
    for (String fieldName : fields) {
      joiner.add(fieldName);
    }
    return withParameter("fields", joiner.toString());
  }



  public JiveQueryBuilder withDeactivatedUser(boolean fetchDeactivatedUsers) {
    // Produces "filter=include-disabled(true)" or "filter=include-disabled(false)".
    withParameter("filter",String.format("include-disabled(%s)",fetchDeactivatedUsers));
    return this;

  }

  public JiveQueryBuilder withDateJoinedAsc() {
    return withParameter("sort", "dateJoinedAsc");
  }

  /**
   * The "?" is always appended, so a builder with no parameters yields a URL ending in "?".
   */
  public String build() {
    StringBuilder query = new StringBuilder();
    query.append(baseURL);
    query.append(getPaths());
    query.append("?");
    query.append(getParameters());
    return query.toString();
  }

  /**
   * Only one trailing slash is removed, so "a//" becomes "/a/"; an empty string becomes "/".
   */
  private String normalize(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    return path;
  }

  private String getPaths() {
    StringBuilder builder = new StringBuilder();
    paths.forEach(path -> builder.append(path));

    return builder.toString();
  }

  private String getParameters() {
    StringJoiner joiner = new StringJoiner("&");
    parameters.forEach(parameter -> joiner.add(parameter));

    return joiner.toString();
  }
}
