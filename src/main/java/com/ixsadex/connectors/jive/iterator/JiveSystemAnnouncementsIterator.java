/*
 * Pages through system announcements, inactive ones included, in batches of the context's batch
 * size. This class only defines the first query; fetching and pagination are left to
 * JiveAbstractIterator under the label "system_announcement".
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class JiveSystemAnnouncementsIterator extends JiveAbstractIterator
{
    public JiveSystemAnnouncementsIterator(final JiveClientHelper clientHelper,
                                           final JiveContext jiveContext,
                                           final String startQueryURL)
    {
        // The client helper is passed up so next() can fetch with this iterator.
        super("system_announcement", clientHelper, jiveContext, startQueryURL);
    }

    @Override
    public String buildFirstQuery()
    {
        final List<String> parameters = new ArrayList<>();

        parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
                               .replaceAll(Matcher.quoteReplacement("0")));
        parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__")
                               .replaceAll(Matcher.quoteReplacement("" + super.jiveContext.batchSize)));
        // Without this flag set to false the request would be limited to active announcements.
        parameters.add("activeOnly=false");
        return this.buildQuery("/api/core/v3/announcements",
                               parameters);
    }
}
