package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.base.Preconditions;
import org.spark_project.guava.base.Strings;

/**
 * Generates security terms for search query filtering and
 * implemented with intent to supply filtered content
 * as defined by security rules.
 */
public class SecuritySearchFilterGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SecuritySearchFilterGenerator.class);
    private static final String ALLOW_TERM = "+{!terms f=\"%s\" v=\"%s\"}";
    private static final String DENY_TERM = "-{!terms f=\"%s\" v=\"%s\"}";
    private final String aclField;
    private final Map<String, Terms> termsMap;

    /**
     * Constructor to create SecuritySearchFilterGenerator object with given ACL field.
     *
     * @param aclField ACL field
     */
    public SecuritySearchFilterGenerator(String aclField) {
        this.aclField = aclField;
        this.termsMap = new TreeMap<>();
    }

    /**
     * Adds allow,deny terms to the default ACL field.
     *
     * @param allowTerm Allow Term or empty String
     * @param denyTerm  Deny Term or empty String
     */
    public void addTerms(String allowTerm, String denyTerm) {
        addTerms(aclField, allowTerm, denyTerm);
    }

    /**
     * Adds allow,deny terms to the given ACL field.
     *
     * @param aclPrefix  ACL field
     * @param allowTerm  Allow Term or empty String
     * @param denyTerm   Deny Term or empty String
     */
    public void addTerms(String  aclPrefix, String allowTerm, String denyTerm) {
        // Creates an entry even when both terms are empty, which counts toward the map size used
        // for parentheses.
        Terms terms = termsMap.computeIfAbsent(aclPrefix, t -> new Terms());
        if (!Strings.isNullOrEmpty(allowTerm)) {
            terms.allowedList.add(allowTerm);
        }
        if (!Strings.isNullOrEmpty(denyTerm)) {
            terms.deniedList.add(denyTerm);
        }
    }

    /**
     * Constructs the Search Filter from the terms defined via addTerms method.
     *
     * @return the security filter
     */
    public SecurityFilter buildSearchFilter() {
        return new SecurityFilter(constructCompositeTerms());
    }


    private String constructCompositeTerms() {
        StringBuilder compositeTerms = new StringBuilder();

        // The TreeMap and TreeSets keep fields and terms sorted, so the same terms always produce
        // the same filter string.
        termsMap.keySet().stream().forEach(aclPrefix -> {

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
            // With no terms at all the filter matches no document.
            compositeTerms.append("-*:*");
        }

        return compositeTerms.toString().trim();
    }

    private String constructFilter(String aclPrefix, Set<String> termsList, boolean isAllow) {
        try {
            Preconditions.checkNotNull(aclPrefix, "Acl Field can not be null");
            Preconditions.checkArgument(!aclPrefix.isEmpty(), "Acl Field can not be empty string");
            // A field whose list is empty yields an empty string, so that side is left out of the
            // composite filter.
            Preconditions.checkArgument(!termsList.isEmpty(), "At least one term is required");
        } catch (IllegalArgumentException | NullPointerException e) {
            if (e instanceof IllegalArgumentException)
                logger.warn("Filter requires non empty Field Name and at least one term");
            if (e instanceof NullPointerException)
                logger.warn("Filter requires non null Field Name");
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // With more than one ACL field each filter is wrapped in parentheses, so the joined
        // clauses stay grouped, and a deny group is excluded as a whole; with a single field no
        // parentheses are added.
        stringBuilder.append(termsMap.size() > 1 ? (isAllow ? "(" : "-(") : "");
        String termTemplate = isAllow || termsMap.size() > 1 ? ALLOW_TERM : DENY_TERM;
        StringBuilder termBuilder = new StringBuilder();
        termsList.stream().forEach(term -> termBuilder.append(term).append(","));
        termBuilder.trimToSize();
        // Removes the trailing comma; the check above guarantees at least one term, so the builder
        // is never empty here. Terms {"a","b"} on field acl give +{!terms f="acl" v="a,b"}.
        termBuilder.deleteCharAt(termBuilder.length() - 1);
        String terms = stringBuilder.append(String.format(termTemplate, aclPrefix, termBuilder.toString())).toString();

        if (!terms.isEmpty()) {
            terms += termsMap.size() > 1 ? ")" : "";
        }
        return terms;
    }

    public Set<String> getAllowed(String aclField) {
        // Throws NullPointerException for a field that never had terms added.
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
     * Empties the term sets but keeps the field keys, so the map size, and therefore the
     * parenthesis rule, is unchanged.
     */
    public void clearTerm() {
        termsMap.keySet().stream().forEach(aclPrefix -> {
            termsMap.get(aclPrefix).allowedList.clear();
            termsMap.get(aclPrefix).deniedList.clear();
        });
    }

    class Terms {
        private final Set<String> allowedList = new TreeSet<>();
        private final Set<String> deniedList = new TreeSet<>();
    }

}
