/*
 * Holds the parts of a parsed crawl link: repository id, object id and paths, which default to an
 * empty list; toString leaves the paths out.
 */
package com.ixsadex.connectors.anda.cmis.impl;

import java.util.Collections;
import java.util.List;

class LinkStructure {
    String repoId;
    List<String> paths = Collections.emptyList();
    String objectId;

    @Override
    public String toString() {
        return "LinkStructure{" +
                "repoName='" + repoId + '\'' +
                ", objId='" + objectId + '\'' +
                '}';
    }
}
