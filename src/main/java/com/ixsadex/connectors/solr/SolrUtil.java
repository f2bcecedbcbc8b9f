package com.ixsadex.connectors.solr;

import com.google.common.base.Strings;
import com.ixsadex.connectors.models.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.QueryRequest;

public class SolrUtil {
  /**
   * Helper function to create and initialize a query from a datasource
   * @param ds The datasource we're creating this query for.
   * @return A query instance.
   */
  SolrQuery createInitialQuery(DataSource ds) {
    SolrQuery q = new SolrQuery(ds.getString("solr_query"));
    // Field list and filter queries are not mandatory.
    String filterQueries = ds.getString("solr_filter_queries");
    if (filterQueries != null) {
      // Splits on commas that are not preceded by a backslash, so a\,b,c gives the filters "a\,b"
      // and "c".
      for (String filterQuery : filterQueries.split("(?<!\\\\),")) {
        q.addFilterQuery(filterQuery);
      }
    }
    q.set("fl", preprocessSolrFieldList(ds));
    // Sets the page size; reachabilityCheck later overrides it with zero rows.
    q.setRows(ds.getInt("solr_page_size"));
    q.set("sort", ds.getString("solr_sort_spec"));
    q.setRequestHandler(ds.getString("solr_request_handler"));
    if (ds.getProperty("solr_query_parser") != null) {
      q.set("defType", ds.getString("solr_query_parser"));
    }
    // The XML format is forced to match the XMLResponseParser that reachabilityCheck sets on the
    // request.
    q.set("wt", "xml");
    return q;
  }

  /**
   * Clean up and transform the field list ensure required values
   * @param ds The datasource we're processing for.
   * @return the processed field list
   */
  String preprocessSolrFieldList(DataSource ds) {
    String solrFieldList = ds.getString("solr_field_list");
    // A null or empty list means every field; "*" is returned as it is.
    solrFieldList = Strings.isNullOrEmpty(solrFieldList) ? "*" : solrFieldList;
    if (solrFieldList.equals("*")) {
      //wildcard returns everything
      return solrFieldList;
    }
    List<String> fields = Arrays.stream(solrFieldList.split(","))
                    .map(fld -> fld.trim())
                    .collect(Collectors.toList());
    // id is appended when absent, so "title, body" becomes "title,body,id".
    if (!fields.contains("id")) {
      fields.add("id");
    }
    return String.join(",", fields);
  }

  public QueryRequest createQueryRequest(SolrQuery q) {
    return new QueryRequest(q);
  }

  SolrClient newSolrServer(DataSource ds, boolean includeCoreInBaseURL) throws Exception {
      String baseURL = ds.getString("solr_base_url");
      if (baseURL != null) {
        return createUrlBasedSolrServer(ds, includeCoreInBaseURL, baseURL);
      } else {
        return createSolrServerUsingZK(ds);
      }
  }

  private SolrClient createUrlBasedSolrServer(DataSource ds, boolean includeCoreInBaseURL, String baseURL) {
    String collection = ds.getString("source_collection");
    if (includeCoreInBaseURL){
      if (collection != null && collection.trim().length() > 0) {
        // If its expected that the base URL includes the core/collection to use,
        // then append the collection name here.
        if (baseURL.charAt(baseURL.length()-1) != '/') baseURL += '/';
        baseURL += collection;
      }
    }
    return createSolrServerUsingHttp(new HttpSolrClient.Builder(baseURL));
  }

  SolrClient createSolrServerUsingHttp(HttpSolrClient.Builder builder) {
    return new SolrType.HttpSolrServerAcceptingContentTypeTextXml(builder);
  }

  SolrClient createSolrServerUsingZK(DataSource ds) throws Exception {
    String collection = ds.getString("source_collection");
    String zkHost = ds.getString("zk_host_string");
    if (zkHost != null && zkHost.trim().length() > 0) {
      CloudSolrClient solrServer = new CloudSolrClient.Builder().withZkHost(zkHost).build();
      solrServer.setDefaultCollection(collection);
      return solrServer;
    } else {
      // Reached when no base URL is set and the ZooKeeper string is null or blank.
      throw new Exception("Exactly one of solr_base_url and zk_host_string must be specified");
    }
  }

}
