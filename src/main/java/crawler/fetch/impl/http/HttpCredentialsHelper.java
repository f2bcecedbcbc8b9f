/*
 * Turns the crawl config's authentication sections into HttpCredential objects. For each name in
 * AUTH_TYPE_FIELD_NAMES the config value is read, String[] values are skipped, and non-empty
 * arrays of maps are kept. Each map is copied into an ImmutableMap and sent, by its section name,
 * to the matching HttpCredentialMapper method. All results are flattened into one array.
 */
package crawler.fetch.impl.http;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.connectors.anda.type.HttpCredentialMapper;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class HttpCredentialsHelper {

    public static HttpCredential[] getCredentials(CrawlConfig.View conf) throws CrawlConfigException {
        HttpCredential[] credArr = buildCredentialsFromConfig(conf);
        return credArr;
    }

    private static HttpCredential mapToHttpCredential(String authFieldName, ImmutableMap<String, Object> data) {
        // Unknown names return null, but buildCredentialsFromConfig only passes names from
        // AUTH_TYPE_FIELD_NAMES, and each of those has a case here.
        switch (authFieldName) {
            case "basicAuth":
                return HttpCredentialMapper.mapBasic(data);
            case "digestAuth":
                return HttpCredentialMapper.mapDigest(data);
            case "ntlmAuth":
                return HttpCredentialMapper.mapNtlm(data);
            case "formAuth":
                return HttpCredentialMapper.mapForm(data);
            case "samlAuth":
                return HttpCredentialMapper.mapSaml(data);
            default:
                return null;
        }
    }

    /**
     * Must stay in step with the switch in mapToHttpCredential: a name added here without a case
     * would put null entries into the returned array.
     */
    public static final Set<String> AUTH_TYPE_FIELD_NAMES = Sets.newHashSet("basicAuth", "digestAuth",
            "ntlmAuth", "formAuth", "samlAuth");

    private static HttpCredential[] buildCredentialsFromConfig(CrawlConfig.View localConfig) {

        // A HashMap, so the order of credentials across auth types follows its iteration order;
        // within one type the array order is kept.
        Map<String, Map[]> configs = Maps.newHashMap();
        for (String fn : AUTH_TYPE_FIELD_NAMES) {
            Object authType = localConfig.get(fn);
            // legacy string array values are skipped
            if (authType instanceof String[]) {
                continue;
            }

            // A null value passes the cast, while any other non-array type fails here with
            // ClassCastException.
            Map<String, Object>[] val = (Map<String, Object>[]) authType;
            // Null or empty arrays are dropped; for example two basicAuth maps and one formAuth
            // map give three credentials.
            if (val != null && val.length > 0) {
                configs.put(fn, val);
            }
        }
        List<HttpCredential> results = configs.entrySet().stream()
                .map(entry -> Arrays.stream(entry.getValue())
                        .map(m -> mapToHttpCredential(entry.getKey(), ImmutableMap.copyOf(m)))
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return results.toArray(new HttpCredential[0]);

    }

}
