/*
 * Builds and parses the crawl link ids the fetcher uses, shaped "|repoId|path1:::path2|objectId",
 * and hashes ACL lists into signatures. createLink output is later read back by unfurlLink, so the
 * two must keep the same format.
 */
package com.ixsadex.connectors.anda.cmis.impl;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;

public class CMISHelper {

    public static final String LINK_SEPARATOR = "|";
    public static final String PATH_SEPARATOR = ":::";
    private static final Pattern PATH_REGEX = Pattern.compile(PATH_SEPARATOR);

    /**
     * For example repo "r1", paths ["/b", "/a"] and id "x" give "|r1|/a:::/b|x"; no paths give
     * "|r1||x", and a null object gives "|r1|".
     */
    public static String createLink(String repoId, CmisObject obj) {
        // Universal name | optional path | object id

        StringBuilder link = new StringBuilder();
        link.append(LINK_SEPARATOR)
                .append(repoId)
                .append(LINK_SEPARATOR);
        if (obj != null) {
            if (obj instanceof FileableCmisObject) {
                // This can have multiple paths. In that case they are all joined in sorted order.
                FileableCmisObject fco = (FileableCmisObject) obj;
                List<String> paths = fco.getPaths();
                if (paths != null && !paths.isEmpty()) {
                    // Sorting makes the link the same whatever order the paths arrive in, and it
                    // reorders the list that getPaths returned.
                    paths.sort(Comparator.naturalOrder());

                    for (String path : paths) {
                        link.append(path)
                                .append(PATH_SEPARATOR);
                    }
                    // Removes the separator left after the last path.
                    link.delete(link.length() - PATH_SEPARATOR.length(), link.length());
                }
            }
            String id = obj.getId();
            link.append(LINK_SEPARATOR);

            if (!Strings.isNullOrEmpty(id)) {
                link.append(id);
            }
        }
        return link.toString();
    }

    /**
     * For example "|r1|/a:::/b|x" splits into "", "r1", "/a:::/b" and "x". split drops trailing
     * empty strings, so a link with no object id such as "|r1||" has fewer than four parts and is
     * rejected, as is a path containing "|".
     */
    public static LinkStructure unfurlLink(String id) throws CrawlItemException {
        LinkStructure result = new LinkStructure();

        // Complicated because split with regex gets confused with |

        String[] split = id.split("\\|");
        if (split.length != 4) {
            // TODO: Can't figure out how to get details exception into a CrawlItemException
            throw new CrawlItemException("Unable to parse id", CrawlPhase.FETCH);
        }

        result.repoId = split[1];
        result.objectId = split[3];

        if (!Strings.isNullOrEmpty(split[2])) {
            String[] paths = PATH_REGEX.split(split[2]);
            if (paths != null) {
                result.paths = Arrays.asList(paths);
            }
        }
        return result;
    }

    /**
     * Sorts the caller's list in place, so ACE order does not change the signature, then joins the
     * entries with no separator and returns the SHA-256 hex digest.
     */
    public static String buildSignature(List<String> aclsList) {
        // Sort the list
        aclsList.sort(Comparator.naturalOrder());

        // Join acls
        StringBuilder response = new StringBuilder();
        aclsList.forEach((line) -> response.append(line));

        // Sign them
        return Hashing.sha256().hashString(response.toString(), StandardCharsets.UTF_8).toString();
    }
}
