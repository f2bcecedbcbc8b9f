/*
 * Builds a Solr filter query that limits results to documents whose ACL fields match the querying
 * user, the user's domain and, optionally, the user's Google groups. buildSecurityFilter splits
 * the principal into username and domain, falling back to a configured default domain. It returns
 * null when trimming is off, and it reuses a filter cached per principal. Otherwise it joins the
 * clauses into one OR query. Group names come from getUserGroups, which asks the Google Directory
 * API and retries up to five times. A filter built after a failed group lookup is returned but not
 * cached, so the next call tries again.
 */
package com.ixsadex.connectors.anda;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.google.common.cache.Cache;
import com.google.common.base.Strings;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.type.GoogleDriveConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.filesystem.util.GoogleDriveUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveSecurityFilter implements AndaSecurityFilter {

  private transient Logger LOG = LoggerFactory.getLogger(GoogleDriveSecurityFilter.class);

  private static final String APPLICATION_NAME = "Ixsadex Fusion Google API";

  private String getStringForAcl(String user) {
    return String.format("%s:\"%s\" ", GoogleDriveConfig.GOOGLE_DRIVE_ACL_USER, ClientUtils.escapeQueryChars(user));
  }

  private String getStringForAclGroup(String groupname) {
    return String.format("%s:\"%s\" ", GoogleDriveConfig.GOOGLE_DRIVE_ACL_GROUP, ClientUtils.escapeQueryChars(groupname));
  }

  private String getStringForAclDomain(String domain) {
    return String.format("%s:\"%s\" ", GoogleDriveConfig.GOOGLE_DRIVE_ACL_DOMAIN, ClientUtils.escapeQueryChars(domain));
  }

  /**
   * Returns null in two cases: when the principal has no '@' and no default domain is set, or when
   * trimming is disabled for the data source. The domain check runs first, so its error is logged
   * even when trimming is off.
   */
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject, Cache<String, SecurityFilter> cache) {
    String user = subject.getPrincipal();
    int idxOfAtSign = user.indexOf('@');
    String domain;
    String usernameWithoutDomain = user;
    // This map holds the trimming options, f.fs.defaultDomain and
    // f.fs.applyGroupSecurityFiltering, and may be null; each lookup below checks for that.
    Map<String, Object> trimProps = (Map<String, Object>) ds.getProperty("enable_security_trimming");
    String defaulDomainProp = "f.fs.defaultDomain";
    if (idxOfAtSign == -1) {
      domain = (trimProps != null && trimProps.containsKey(defaulDomainProp)) ? trimProps.get(defaulDomainProp).toString() : null;
      if (Strings.isNullOrEmpty(domain)) {
        LOG.error("For googledrive security trimming to work, username passed in must be of form username@domain such as jane.doe@company.example or you must specify a default domain.");
        return null;
      }
    } else {
      domain = user.substring(idxOfAtSign + 1);
      usernameWithoutDomain = user.substring(0, idxOfAtSign);
    }
    if (!ds.isSecurityTrimmingEnabled()) {
      return null;
    }
    SecurityFilter securityFilter = cache.getIfPresent(user);
    if (securityFilter != null) {
      LOG.debug("Found cached filter for user {} = {}", user, securityFilter);
      return securityFilter;
    }
    StringBuilder filter = new StringBuilder();
    filter.append("{!lucene q.op=OR} ");
    filter.append(getStringForAcl(user));
    filter.append(getStringForAclDomain(domain));
    String applyGroupSecurityFilteringProperty = "f.fs.applyGroupSecurityFiltering";
    boolean doNotCache = false;
    // Groups are looked up only when the option is present, non-null and true. The value must be a
    // Boolean for the cast to succeed.
    if (trimProps != null &&
        trimProps.containsKey(applyGroupSecurityFilteringProperty) &&
        trimProps.get(applyGroupSecurityFilteringProperty) != null &&
        ((boolean) trimProps.get(applyGroupSecurityFilteringProperty))) {
      try {
        GoogleCredential credential = GoogleDriveUtil.getGoogleCredentials(
            ds.getString("f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_ID_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.CLIENT_ID_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.CLIENT_SECRET_PROP),
            ds.getString("f.fs." + GoogleDriveConfig.REFRESH_TOKEN_PROP)
        );
        Directory directory = new Directory.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY, credential)
            .setApplicationName(APPLICATION_NAME)
            .setRootUrl(GoogleDriveUtil.getRootUrl())
            .build();
        Groups groups = getUserGroups(usernameWithoutDomain, domain, directory);
        if (groups != null && groups.getGroups() != null) {
          for (Group oauthGroup : groups.getGroups()) {
            if (!Strings.isNullOrEmpty(oauthGroup.getName())) {
              filter.append(getStringForAclGroup(oauthGroup.getName()));
            }
          }
        }
      } catch (GoogleJsonResponseException ge) {
        if (ge.getStatusCode() == 403) {
          LOG.error("Not able to get groups because this Google account does not have permission.");
        } else if (ge.getStatusCode() == 404) {
          LOG.info("User {} does not exist in domain {}.", user, domain);
        } else {
          LOG.error("Could not get groups from google", ge);
        }
        // Any failed lookup leaves a filter with only the user and domain clauses; keeping it out
        // of the cache means group access is checked again on the next call.
        doNotCache = true;
      } catch (IOException e) {
        LOG.error("Could not get groups from google", e);
        doNotCache = true;
      }
    }
    LOG.info("Google Drive Security filter for user: {} = {}", user, filter);
    SecurityFilter response = new SecurityFilter(filter.toString());
    if (!doNotCache) {
      cache.put(user, response);
    }
    return response;
  }

  @SneakyThrows
  protected Groups getUserGroups(String usernameWithoutDomain, String domain, Directory directory) throws IOException {
    Exception lastEx = null;
    for (int i = 0; i < 5; i++) {
      try {
        return directory.groups().list().setUserKey(usernameWithoutDomain + "@" + domain)
            .setDomain(domain)
            .execute();
      } catch (GoogleJsonResponseException e) {
        lastEx = e;
        GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", e);
      } catch (SocketException | SocketTimeoutException e) {
        lastEx = e;
        GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", e);
      }
    }
    throw lastEx;
  }

  @Override
  public String getTypeName() {
    return "googledrive";
  }
}
