package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Iterates global system announcements, inactive ones included.
 */
public class JiveSystemAnnouncementsIterator extends JiveAbstractIterator
{
    public JiveSystemAnnouncementsIterator(final JiveService jiveService,
                                           final JiveContext jiveContext,
                                           final String startQueryURL)
    {
        // No client helper is passed on here, and the JiveService argument is never used.
        super("system_announcement", null, jiveContext, startQueryURL);
    }

    @Override
    public String buildFirstQuery()
    {
        final List<String> parameters = new ArrayList<>();

        parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
                               .replaceAll(Matcher.quoteReplacement("0")));
        parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__")
                               .replaceAll(Matcher.quoteReplacement("" + super.jiveContext.batchSize)));
        // activeOnly=false also returns expired or inactive announcements, not only the current
        // ones.
        parameters.add("activeOnly=false");
        return this.buildQuery("/api/core/v3/announcements",
                               parameters);
    }
}
