/*
 * Describes Dropbox as a filesystem connector type: it names DropboxFS as the filesystem class,
 * lists the config keys handed to it, fixes a set of global crawl properties, builds its schema
 * from DropboxConfig, recognises Dropbox inputs and turns them into data source suggestions, and
 * checks start links. The constructor passes DropboxConfig's category, description and title, so
 * the type and its schema share them.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.type.suggester.DropboxSuggesterUtils;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.DropboxFS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropboxAndaType extends FSAndaType {
 public DropboxAndaType() {
  super(DropboxConfig.CATEGORY, DropboxConfig.DESCRIPTION, DropboxConfig.TITLE);
 }
 
 @Override
 public Class<? extends FS> getFSClass() {
  return DropboxFS.class;
 }

 @Override
 public String[] getFSProperties() {
  // These three keys are the same bare names that DropBoxDbxFS.init reads from its config view.
  return new String[]{DropboxConfig.OAUTH_ACCESS_TOKEN_PROP, DropboxConfig.CONNECT_TIMEOUT_PROP, DropboxConfig.READ_TIMEOUT_PROP};
 }

 @Override
 public Map<String, Object> getGlobalStaticProperties() {
  // A new map is built on each call, so a caller that changes it does not affect later calls.
  return new HashMap<String, Object>() {{
   put("restrictToTreeAllowSubdomains", false);
   put("restrictToTreeUseHostAndPath", false);
   put("restrictToTreeIgnoredHostPrefixes", null);
   put("legalURISchemes", new String[] { "*" });
   put("fetchDelayMSPerHost", false);
   put("trackEmbeddedIDs", false);
  }};
 }

 @Override
 public ObjectType getSchema() {
  return SchemaGenerator.processObject(DropboxConfig.class);
 }

 @Override
 public boolean canHandleInput(String input) {
  return Suggester.DataSourceSuggestionChecker.DROPBOX.test(input);
 }

 @Override
 public DataSource suggestDSConfig(String input, String dataSourceType) {
  return DropboxSuggesterUtils.createDataSourceFrominput(input, dataSourceType, getSchema());
 }

 /**
  * Errors are collected rather than thrown, and the link is returned unchanged; "/Docs" passes,
  * "Docs/" gets both errors, and "/" alone gets only the trailing-slash error.
  */
 @Override
 protected String validateStartLink(String startLink, List<ValidationError> errors) {
  if (!startLink.startsWith("/")) {
   errors.add(new ValidationError("startLinks", startLink, String.format("Invalid StartLink: '%s', must start with \"/\"", startLink)));
  }
  if (startLink.endsWith("/")) {
   errors.add(new ValidationError("startLinks", startLink, String.format("Invalid StartLink: '%s', must not end with \"/\"", startLink)));
  }
  return startLink;
 }
}
