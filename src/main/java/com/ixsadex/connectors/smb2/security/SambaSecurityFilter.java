/*
 * Builds per-user search security filters for Windows share data sources by looking up the user's
 * Windows SIDs in Active Directory and matching them against the document ACL fields.
 * buildSecurityFilter reads the enable_security_trimming map from the data source. It reuses or
 * creates an ADHelper configured by getAdHelper, asks it for the user's SIDs, and hands them to
 * WindowsACLQueryFilterer together with the file and share ACL field names. ADHelper instances are
 * kept per data source id in a synchronized map shared across calls, and one is dropped when an AD
 * lookup fails so the next request rebuilds it from current settings.
 */
package com.ixsadex.connectors.smb2.security;

import com.google.common.cache.Cache;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaSecurityFilter;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.security.WindowsACLQueryFilterer;
import com.ixsadex.connectors.security.ad.ADHelper;
import com.ixsadex.connectors.smb2.type.ADSecurityTrimmingProps;
import com.ixsadex.connectors.utils.StringUtils;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SambaSecurityFilter implements AndaSecurityFilter {

    /**
     * Index field names holding the file-level and share-level ACL entries; the filter built at
     * the end of buildSecurityFilter checks the user's SIDs against both.
     */
    public static final String ACL_FIELD = "acl_ss";
    public static final String ACL_SHARE_FIELD = "acl_share_ss";

    private static final Logger logger = LoggerFactory.getLogger(SambaSecurityFilter.class);
    /**
     * Keyed by data source id and filled on the first request for that id, so connection settings
     * and caches are reused across queries; an entry is removed only after a NamingException.
     */
    private Map<String, ADHelper> adHelpers = Collections.synchronizedMap(new HashMap<>());

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject user, Cache<String, SecurityFilter> cache)
        throws Exception
    {
        // Returning null when trimming is not configured means no security filter is built for
        // this source. The unchecked cast assumes the property, when present, is a map; any other
        // type throws ClassCastException.
        Map<String, Object> securityTrimmingMap = (Map<String, Object>)ds.getProperty("enable_security_trimming");
        if (securityTrimmingMap == null) {
            return null;
        }
        if (securityTrimmingMap.get("ad_url") == null) {
            // The AD url is the only required configuration
            return null;
        }

            // A cached helper is reused as is, so configuration changes for an existing data
            // source id only take effect once its entry has been removed.
            ADHelper helper = adHelpers.get(ds.getId());
            if (helper == null) {
                helper = getAdHelper(ds.getProperties());
                adHelpers.put(ds.getId(), helper);

            }

            // Starts empty so that a null user, or a failed AD lookup, still yields a filter built
            // from no SIDs rather than a null result.
            Set<String> tags = new HashSet<>();
            if (user != null) {
                try {
                    tags = helper.getSidsForUser(user.getPrincipal());
                    // The Everyone SID is added only when AD returned at least one SID, so a user
                    // with zero SIDs keeps an empty tag set.
                    if (tags.size() > 0) {
                        // Add the Everyone group, as it's "built-in" and not part of the AD groups collection
                        tags.add("S-1-1-0");
                    }
                }
                catch (NamingException e) {
                    // Dropping the helper makes the next call rebuild it through getAdHelper; tags
                    // keeps its empty initial value because the assignment above never completed.
                    adHelpers.remove(ds.getId());
                    logger.error("Could not retrieve user data from ActiveDirectory: "+e.getMessage(), e);
                }
            }

        WindowsACLQueryFilterer filterer = new WindowsACLQueryFilterer();
        return filterer.buildFilter(tags,new String[] {ACL_FIELD, ACL_SHARE_FIELD});

    }

    private ADHelper getAdHelper(Map<String, Object> dsProps) {
        Map<String, Object> securityTrimmingMap = (Map<String, Object>)dsProps.get("enable_security_trimming");

        // URL, principal and password are passed straight to the constructor without a blank
        // check; buildSecurityFilter has already ensured ad_url is non-null.
        ADHelper helper = new ADHelper((String) securityTrimmingMap.get("ad_url"),
            (String)securityTrimmingMap.get("ad_user_principal_name"),
            (String)securityTrimmingMap.get("ad_credentials"));

        // The SIDs cache is off when enable_SIDs_cache is absent. When it is enabled, a missing
        // size falls back to 1000 and a missing expiration to 7200. Values go through
        // String.valueOf before parseInt, so both 500 and "500" work, while a non-numeric value
        // throws NumberFormatException.
        Boolean sidsCacheEnabled = Boolean.FALSE;
        Object obj = securityTrimmingMap.get("enable_SIDs_cache");
        if (obj != null) {
            sidsCacheEnabled = StringUtils.getBoolean(obj);
        }
        if (sidsCacheEnabled) {
            obj = securityTrimmingMap.get("max_cache_size");
            int cacheMaxSize = 1000;
            if (obj != null) {
                cacheMaxSize = Integer.parseInt(String.valueOf(obj));
            }
            obj = securityTrimmingMap.get("cache_element_expiration_time");
            int cacheExpirationTime = 7200;
            if (obj != null) {
                cacheExpirationTime = Integer.parseInt(String.valueOf(obj));
            }
            helper.enableCache(cacheMaxSize, cacheExpirationTime);
        }
        // Each optional string setting is applied only when non-blank, so null, empty or
        // whitespace values leave ADHelper's own default in place; a non-String value throws
        // ClassCastException at the cast.
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_USER_BASE_DN))) {
            helper.setUserBasedn((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_USER_BASE_DN));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_GROUP_BASE_DN))) {
            helper.setGroupBaseDn((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_GROUP_BASE_DN));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_GROUP_FILTER))) {
            helper.setAllGroupsFilter((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_GROUP_FILTER));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_USER_FILTER))) {
            helper.setUserFilter((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_USER_FILTER));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_SECURITY_AUTH))) {
            helper.setAuthenticationType((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_SECURITY_AUTH));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_CONTEXT_FACTORY))) {
            helper.setInitialContextFactory((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_CONTEXT_FACTORY));
        }
        if (!org.apache.commons.lang.StringUtils.isBlank((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_REFERRAL))) {
            helper.setReferral((String)securityTrimmingMap.get(ADSecurityTrimmingProps.AD_REFERRAL));
        }
        // Timeouts are parsed the same way as the cache numbers and set only when their key is
        // present.
        obj = securityTrimmingMap.get(ADSecurityTrimmingProps.AD_READ_TIMEOUT);
        if (obj != null) {
            Integer i = Integer.parseInt(String.valueOf(obj));
            helper.setReadTimeout(i);
        }
        obj = securityTrimmingMap.get(ADSecurityTrimmingProps.AD_CONNECT_TIMEOUT);
        if (obj != null) {
            Integer i = Integer.parseInt(String.valueOf(obj));
            helper.setConnectTimeout(i);
        }

        obj = securityTrimmingMap.get(ADSecurityTrimmingProps.AD_READ_TOKEN_GROUPS);
        // setReadTokenGroups is called only to switch the option off; a true result leaves the
        // helper's default untouched.
        Boolean readTokeGroups = StringUtils.getBoolean(obj);
        if (!readTokeGroups) {
            helper.setReadTokenGroups(Boolean.FALSE);
        }
        obj = securityTrimmingMap.get(ADSecurityTrimmingProps.AD_CACHE_GROUPS);
        // When group caching is on, readGroups runs once here, while the helper is being built and
        // before it is stored in adHelpers.
        if (StringUtils.getBoolean(obj)) {
            helper.readGroups();
        }
        return helper;
    }

    @Override
    public String getTypeName() {
        return "smb2";
    }
}
