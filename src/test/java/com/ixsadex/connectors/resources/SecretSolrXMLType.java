package com.ixsadex.connectors.resources;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.solrxml.SolrXMLType;

/**
 * The Solr XML type with a secret property, "password", for the tests of redaction.
 */
public class SecretSolrXMLType extends SolrXMLType {

  @Override
  public ObjectType getSchema() {
    ObjectType schema = super.getSchema();
    ((ObjectType) schema.getProperties().get("properties")).withProperty("password", StringType.create().withEncrypted(true));
    return schema;
  }
}
