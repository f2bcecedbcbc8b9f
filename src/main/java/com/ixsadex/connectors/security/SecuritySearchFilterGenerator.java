/*
 * Collects allow and deny terms per ACL field and renders them as a Solr filter built from
 * terms-parser clauses. Callers add terms with addTerms, then read the result through
 * buildSearchFilter or toString, and both rebuild the string from the current state on each call.
 * Fields are kept in a TreeMap and terms in TreeSets, so the output is sorted and duplicate terms
 * collapse. clearTerm empties the sets but keeps the field keys.
 */
package com.ixsadex.connectors.security;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to construct a filter string based on permissions of a user
 */
public class SecuritySearchFilterGenerator {
  private static final Logger logger = LoggerFactory.getLogger(SecuritySearchFilterGenerator.class);
  /**
   * The two %s slots take the escaped field name and the comma-joined escaped terms, e.g. f="acl"
   * v="g1,u1".
   */
  private static final String ALLOW_TERM = "+{!terms f=\"%s\" v=\"%s\"}";
  private static final String DENY_TERM = "-{!terms f=\"%s\" v=\"%s\"}";
  private final String aclField;
  private final Map<String, Terms> termsMap;

  public SecuritySearchFilterGenerator(String aclField) {
    this.aclField = aclField;
    termsMap = new TreeMap<>();
  }

  public void addTerms(String allowTerm, String denyTerm) {
    addTerms(aclField, allowTerm, denyTerm);
  }

  public void addTerms(String aclPrefix, String allowTerm, String denyTerm) {
    // The field entry is created even when both terms are null or empty, so it still counts toward
    // the field total that decides bracketing.
    Terms terms = termsMap.computeIfAbsent(aclPrefix, t -> new Terms());
    if (!Strings.isNullOrEmpty(allowTerm)) {
      terms.allowedList.add(allowTerm);
    }
    if (!Strings.isNullOrEmpty(denyTerm)) {
      terms.deniedList.add(denyTerm);
    }
  }

  /**
   * Build query filter based on terms
   *
   * @return - filter string for querying Solr
   */
  public SecurityFilter buildSearchFilter() {
    return new SecurityFilter(constructCompositeTerms());
  }

  /**
   * Each field contributes its allow clause and then its deny clause, separated by spaces; e.g.
   * field acl with allow {u1,g1} and deny {g2} gives +{!terms f="acl" v="g1,u1"} -{!terms f="acl"
   * v="g2"}.
   */
  private String constructCompositeTerms() {
    StringBuilder compositeTerms = new StringBuilder();
    termsMap.keySet().stream().forEach((aclPrefix) -> {
      Terms terms = termsMap.get(aclPrefix);
      String allowedTerm = constructFilter(aclPrefix, terms.allowedList, true);
      String deniedTerm = constructFilter(aclPrefix, terms.deniedList, false);

      if (!allowedTerm.isEmpty() && !deniedTerm.isEmpty()) {
        compositeTerms.append(allowedTerm).append(" ").append(deniedTerm).append(" ");
      } else if (!allowedTerm.isEmpty() && deniedTerm.isEmpty()) {
        compositeTerms.append(allowedTerm).append(" ");
      } else if (allowedTerm.isEmpty() && !deniedTerm.isEmpty()) {
        compositeTerms.append(deniedTerm).append(" ");
      }

    });
    if (compositeTerms.length() == 0) {
      // No terms at all: match nothing
      compositeTerms.append("-*:*");
    }
    // trim drops the trailing space left after the last appended clause.
    return compositeTerms.toString().trim();
  }

  /**
   * Returns an empty string, after a warning, when the field name is empty or the set has no
   * terms, so that side is left out of the composite.
   */
  private String constructFilter(final String aclPrefix, final Set<String> termsList, boolean isAllow) {
    try {
      Preconditions.checkNotNull(aclPrefix, "Acl Field can not be null");
      Preconditions.checkArgument(!aclPrefix.isEmpty(), "Acl Field can not be empty string");
      Preconditions.checkArgument(!termsList.isEmpty(), "At least one term is required");
    } catch (IllegalArgumentException | NullPointerException e) {
      if (e instanceof IllegalArgumentException) {
        logger.warn("Filter requires non empty Field Name and at least one term");
      }
      if (e instanceof NullPointerException) {
        logger.warn("Filter requires non null Field Name");
      }
      return ("");
    }
    StringBuilder stringBuilder = new StringBuilder();
    // With more than one field, each clause is bracketed and a deny uses the allow template inside
    // -( ), e.g. -(+{!terms f="f2" v="x"}); with one field, clauses are unbracketed and a deny
    // uses the minus template.
    stringBuilder.append(termsMap.size() > 1 ? (isAllow ? "(" : "-(") : "");
    final String termTemplate = isAllow || termsMap.size() > 1 ? ALLOW_TERM : DENY_TERM;
    StringBuilder termBuilder = new StringBuilder();
    termsList.stream().forEach((term) -> termBuilder.append(escapeLocalParamValue(term)).append(","));
    termBuilder.trimToSize();
    // Removes the trailing comma; the set is known to be non-empty here, and trimToSize only
    // shrinks capacity without changing the content.
    termBuilder.deleteCharAt(termBuilder.length() - 1);
    String terms = stringBuilder.append(String.format(termTemplate, escapeLocalParamValue(aclPrefix), termBuilder.toString())).toString();
    if (!terms.isEmpty()) {
      terms += termsMap.size() > 1 ? ")" : "";
    }
    return terms;
  }

  /**
   * Backslashes are doubled before quotes are escaped, so a"b becomes a\"b; with quotes first, the
   * newly added backslash would itself be doubled.
   */
  private static String escapeLocalParamValue(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * The field must already have had addTerms called for it; otherwise the map lookup yields null
   * and this throws NullPointerException.
   */
  public Set<String> getAllowed(String aclField) {
    return Collections.unmodifiableSet(termsMap.get(aclField).allowedList);
  }

  public Set<String> getDenied(String aclField) {
    return Collections.unmodifiableSet(termsMap.get(aclField).deniedList);
  }

  @Override
  public String toString() {
    return constructCompositeTerms().toString();
  }

  /**
   * After clearing, the filter renders as -*:* until new terms arrive, but the old field keys
   * still count toward bracketing.
   */
  public void clearTerm() {
    termsMap.keySet().stream().forEach((aclPrefix) -> {
      termsMap.get(aclPrefix).allowedList.clear();
      termsMap.get(aclPrefix).deniedList.clear();
    });
  }

  /**
   * TreeSets keep terms sorted and unique, so the rendered order does not depend on insertion
   * order.
   */
  class Terms {
    private final Set<String> allowedList = new TreeSet<>();
    private final Set<String> deniedList = new TreeSet<>();
  }
}
