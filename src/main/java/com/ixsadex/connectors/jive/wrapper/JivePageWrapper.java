/*
 * One page of a paged listing: its links map, the start index, the page size and the items, each a
 * generic map.
 */
package com.ixsadex.connectors.jive.wrapper;

import java.util.List;
import java.util.Map;

public class JivePageWrapper
{
    public Map<String,Object> links;

    public int startIndex;

    public int itemsPerPage;

    public List<Map<String,Object>> list;
}
