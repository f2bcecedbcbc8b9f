/*
 * Pages through applied-entitlement results, starting from the URL given to the constructor and
 * passing the label "appliedEntitlements" to the base iterator. The constructor stores that URL
 * and sets the first request to it with startIndex 0 and count equal to the context's batch size.
 * After each page, checkPagination either ends the iteration or lets updateRequestURL move it on
 * using the page's links.
 */
package com.ixsadex.connectors.jive.iterator;

import com.google.common.base.Strings;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.Objects;
import java.util.regex.Matcher;

public class JiveSpaceAppliedEntitlementsIterator extends JiveAbstractIterator
{
    /**
     * Holds the bare base URL; buildFirstQuery joins the parameters to it with a leading "?", so
     * it is expected to carry no query string of its own.
     */
    private String firstQuery;

    public JiveSpaceAppliedEntitlementsIterator(final JiveClientHelper clientHelper,
                                                final JiveContext jiveContext,
                                                final String queryURL)
    {
        super("appliedEntitlements", clientHelper, jiveContext, queryURL);
        this.firstQuery = queryURL;
        // Must come after firstQuery is assigned, because buildFirstQuery reads it; in the other
        // order the query would start with "null?".
        this.setNextQueryURL(this.buildFirstQuery());
    }

    @Override
    public String buildFirstQuery()
    {
        // Build the first query
        final StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append(this.firstQuery);
        queryBuilder.append("?");
        // quoteReplacement keeps any '$' or '\' in the value literal; with a batch size of 50 and
        // both placeholders replaced, the result reads base?startIndex=0&count=50.
        queryBuilder.append(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
                                  .replaceAll(Matcher.quoteReplacement("0")));
        queryBuilder.append("&");
        queryBuilder.append(JiveConstants.COUNT_PATTERN.matcher("count=__count__")
                                  .replaceAll(Matcher.quoteReplacement("" + super.jiveContext.batchSize)));
        return queryBuilder.toString();
    }

    @Override
    protected void checkPagination(final JivePageWrapper pageWrapper) throws JiveException
    {
        final boolean hasLinks = Objects.nonNull(pageWrapper.links);
        // A null links map becomes "", so the next check treats it as the last page; a non-String
        // "next" value would throw ClassCastException here.
        final String nextLinkString = (hasLinks ? (String) pageWrapper.links.get("next") : "");

        // A missing links map or a null or empty next link ends the iteration and clears the next
        // URL.
        if (Objects.isNull(pageWrapper.links) ||
            Strings.isNullOrEmpty(nextLinkString))
        {
            this.hasNext = false;
            this.nextQueryURL = null;
        }
        else
        {
            // There is something more to retrieve
            this.updateRequestURL(pageWrapper.links);
            // Set only after updateRequestURL returns; if it throws JiveException, hasNext keeps
            // its earlier value.
            this.hasNext = true;
        }
    }
}
