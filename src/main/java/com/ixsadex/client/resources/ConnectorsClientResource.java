package com.ixsadex.client.resources;

import com.ixsadex.apollo.client.resources.AbstractClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.common.models.Resource;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Client view of the connectors service, mapped under /connectors; each method is one REST call
 * and reports failures as RESTError.
 */
@ServiceName("connectors")
@Path("/connectors")
public interface ConnectorsClientResource extends AbstractClientResource {

    /**
     * List available connectors on this node
     * @return
     * @throws RESTError
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getConnectorTypes0() throws RESTError;

    /**
     * PUT on status resets the service; initRegistry is sent as a query flag and defaults to false
     * when left out.
     */
    @PUT
    @Path("status")
    public void reset(@QueryParam("initRegistry") boolean initRegistry) throws RESTError;


    /**
     * DELETE on the same status path shuts the connectors down, so it pairs with the reset above.
     */
    @DELETE
    @Path("status")
    public void connectorsShutdown() throws RESTError;

    /**
     * List available connectors on this node
     * @return
     * @throws RESTError
     */
    @GET
    @Path("plugins")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getConnectorTypes() throws RESTError;

    /**
     * Connectors grouped by category: the outer key is the category, and each entry holds maps of
     * string attributes.
     */
    @GET
    @Path("pluginsByCategory")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError;

    /**
     *
     * @param alias Name of connector as it will be accessed
     * @param className Class name of connector
     * @return
     * @throws RESTError
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins")
    public boolean initConnector(@QueryParam(value = "alias") String alias,
                                 @QueryParam(value = "class_name") String className) throws RESTError;


    /**
     * With dry_run set, the returned list names what would be closed without closing it.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins")
    public List<String> close(@QueryParam(value="connector") String connector,
                       @QueryParam(value="collection") String collection,
                       @QueryParam(value="dry_run") boolean dryRun) throws RESTError;
    /**
     * @param connector
     * @return Available data source types of a connector
     * @throws RESTError
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}")
    Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError;

    /**
     * @param connector
     * @return Available data source types of a connector
     * @throws RESTError
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}/types")
    Set<String> getConnectorSchemaTypes(@PathParam(value="connector") String connector) throws RESTError;

    /**
     *
     * @param connector Name of connector
     * @param type Name of type as given by list of types
     * @return Details of the type to be used with defining new datasource
     * @throws RESTError
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}/types/{type}")
    ObjectType getConnectorSchemaType(@PathParam("connector") String connector,
                                       @PathParam("type") String type) throws RESTError;

    /**
     * Sets or clears the closing flag for a connector, optionally limited to one collection.
     */
    @PUT
    @Path("plugins/{connector}")
    public void setClosing(@PathParam(value="connector") String connector,
                           @QueryParam(value="collection") String collection,
                           @QueryParam(value="close") boolean close) throws RESTError;

    /**
     * Same method name as the status reset but a different path and arity; this one resets a
     * connector's state and returns it.
     */
    @PUT
    @Path("plugins/{connector}/state")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> reset(@PathParam("connector") String connector,
                                 @QueryParam(value="collection") String collection) throws RESTError;

    /**
     * POST starts the job for the given id and returns its status straight away.
     */
    @POST
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    JobStatus startJob(@PathParam(value = "id") String id) throws RESTError;

    /**
     * A null connector sends no query parameter, so the filter is left to the server.
     */
    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    List<JobStatus> listJobs(@QueryParam(value = "connector") String connector) throws RESTError;

    /**
     * Reads status only; it does not start or stop the job.
     */
    @GET
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    JobStatus getJobStatus(@PathParam(value = "id") String id) throws RESTError;

    /**
     * Pipeline statistics for the job, returned as an untyped map.
     */
    @GET
    @Path("jobs/{id}/pipeline")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> getPipelineStats(@PathParam(value = "id") String id) throws RESTError;

    /**
     *
     * @param id
     * @param abort
     * @param waitTime
     * @return True if job terminated, otherwise false (e.g. was never started)
     * @throws RESTError
     */
    @DELETE
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    boolean stopJob(@PathParam(value = "id") String id,
                    @QueryParam(value = "abort") boolean abort,
                    @QueryParam(value = "wait_time") long waitTime) throws RESTError;


    /**
     * Ends every job, optionally filtered by connector and collection; the list holds the errors
     * met while stopping them.
     */
    @DELETE
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    List<com.ixsadex.connectors.Error> finishAllJobs(@QueryParam(value="connector") String connector,
      @QueryParam(value="collection") String collection,
      @QueryParam(value="abort") boolean abort,
      @QueryParam(value="wait_time") long waitTime) throws RESTError;

    /**
     *
     * @param datasource
     * @return The ds object as created on the system
     * @throws RESTError
     */
    @POST
    @Path("datasources")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    DataSource addDataSource(DataSource datasource) throws RESTError;

    /**
     * The returned data source passes through the redacting writers, so marked properties come
     * back hidden.
     */
    @GET
    @Path("datasources/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    DataSource getDataSource(@PathParam(value = "id") String dataSourceId) throws RESTError;

    /**
     * Lists data sources, filtered by collection when one is given; each item is redacted like a
     * single fetch.
     */
    @GET
    @Path("datasources")
    @Produces(MediaType.APPLICATION_JSON)
    List<DataSource> getDataSources(@QueryParam(value = "collection") String collection) throws RESTError;

    /**
     * Delete a datasource
     * @param dataSourceId
     * @param force
     * @param remove_output
     * @throws RESTError
     */
    @DELETE
    @Path("datasources/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    void removeDataSource(@PathParam(value = "id") String dataSourceId,
                          @QueryParam(value = "force") boolean force,
                          @QueryParam(value = "remove_output") boolean remove_output) throws RESTError;

    /**
     * Returns a sample of pipeline docs from the given data source.
     * @param dataSourceId
     * @return
     */
    @GET
    @Path("datasources/{id}/sample")
    @Produces(MediaType.APPLICATION_JSON)
    List<PipelineDocument> datasourceDocsSample(
      @PathParam(value = "id") String dataSourceId,
      @QueryParam(value = "limit") Integer limit,
      @QueryParam(value = "wait") Integer wait,
      @QueryParam(value = "refresh") Boolean refresh,
      @QueryParam(value = "maxFieldLength") @DefaultValue(value="1024") Integer maxFieldLength,
      @QueryParam(value = "excludeBinaryFields") Boolean excludeBinaryFields) throws RESTError;

    /**
     * Like the sample call, but runs the docs through the named pipeline and returns its debug
     * output; requestParams comes from the request context.
     */
    @GET
    @Path("datasources/{id}/sample/pipeline-debug")
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineClientResource.IndexPipelineDebugResponse datasourceDocsSamplePipelineDebug(
      @PathParam(value = "id") String dataSourceId,
      @QueryParam(value = "limit") Integer limit,
      @QueryParam(value = "wait") Integer wait,
      @QueryParam(value = "refresh") Boolean refresh,
      @QueryParam(value = "maxFieldLength") @DefaultValue(value="1024") Integer maxFieldLength,
      @QueryParam(value = "excludeBinaryFields") Boolean excludeBinaryFields,
      @QueryParam(value = "pipeline") String pipeline,
      @Context RequestParams requestParams) throws RESTError;

    /**
     * Delete all in a collection
     * @param collection
     * @param force
     * @throws RESTError
     */
    @DELETE
    @Path("datasources")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> removeDataSources(@QueryParam(value = "collection") String collection,
                                    @QueryParam(value = "force") boolean force,
                                    @QueryParam(value = "remove_output") boolean remove_output) throws RESTError;


    /**
     * Replaces the data source with the given id; validation failures surface as
     * DatasourceValidationException.
     */
    @PUT
    @Path("datasources/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    boolean updateDataSource(@PathParam(value = "id") String dataSourceId, DataSource datasource)
      throws DatasourceValidationException, RESTError;

    /**
     * Delete all documents in the given data source.
     *
     * @param dataSourceId
     * @throws RESTError
     */
    @DELETE
    @Path("datasources/{id}/output")
    void deleteOutputData(@PathParam(value = "id") String dataSourceId) throws UnsupportedOperationException, RESTError;

    /**
     * Return stats on the current databases used by the given data source
     * @param dataSourceId
     * @return
     * @throws RESTError
     */
    @GET
    @Path("datasources/{id}/db")
    Map<String, Object> getDb(@PathParam(value = "id") String dataSourceId) throws RESTError;

    /**
     *  Drop the database for the data source
     * @param dataSourceId
     * @param remove_output
     * @throws RESTError
     */
    @DELETE
    @Path("datasources/{id}/db")
    void dropDb(@PathParam(value = "id") String dataSourceId,
                @QueryParam(value = "remove_output") boolean remove_output) throws RESTError;

    /**
     * Return stats on the given table of the data source's database.
     * @param dataSourceId
     * @param table
     * @return
     * @throws RESTError
     */
    @GET
    @Path("datasources/{id}/db/{table}")
    Map<String, Object> getTableStats(@PathParam(value = "id") String dataSourceId,
                                      @PathParam(value = "table") String table) throws RESTError;

    /**
     * Drop the given table from the data source's database
     * @param dataSourceId
     * @param table
     * @throws RESTError
     */
    @DELETE
    @Path("datasources/{id}/db/{table}")
    boolean dropTable(@PathParam(value = "id") String dataSourceId,
                      @PathParam(value = "table") String table) throws RESTError;

    /**
     * Get document ids for the given table and continuation token for the next documents.
     * @param dataSourceId
     * @param table
     * @param continuation Token of the row to start output at, if any
     * @param rows Number of rows to include in the results.
     * @throws RESTError
     */
    @GET
    @Path("datasources/{id}/db/{table}/items")
    Map<String, Object> getItems(@PathParam(value = "id") String dataSourceId,
                                 @PathParam(value = "table") String table,
                                 @QueryParam("start") String continuation,
                                 @QueryParam("rows") int rows) throws RESTError;

    /**
     * Get document from the db table and id
     * @param dataSourceId
     * @param table
     * @param item
     * @return
     * @throws RESTError
     */
    @GET
    @Path("datasources/{id}/db/{table}/items/{item}")
    Object getItem(@PathParam(value = "id") String dataSourceId,
                   @PathParam(value = "table") String table,
                   @PathParam(value = "item") String item) throws RESTError;

    /**
     * Deletes one stored item from the data source's table; the path matches getItem.
     */
    @DELETE
    @Path("datasources/{id}/db/{table}/items/{item}")
    void deleteItem(@PathParam(value = "id") String dataSourceId,
                   @PathParam(value = "table") String table,
                   @PathParam(value = "item") String item) throws RESTError;

    /**
     * Checks a data source without saving it; remove_unknown_props strips properties the schema
     * lacks, and verify_access also tries to reach the source.
     */
    @PUT
    @Path("validation")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    DataSource validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProperties,
      @QueryParam("verify_access") boolean verifyAccess,
      DataSource dataSource)
      throws DatasourceValidationException, RESTError;

    /**
     * Crawl history for the id; cumulative asks for running totals instead of separate entries.
     */
    @GET
    @Path("history/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    List<Map<String, Object>> getHistory(@QueryParam(value = "cumulative") boolean cumulative,
                                         @PathParam(value = "id") String id) throws RESTError;

    /**
     * Clears the stored history for the id.
     */
    @DELETE
    @Path("history/{id}")
    void removeHistory(@PathParam(value = "id") String id) throws RESTError;

    // Resources

    @GET
    @Path("plugins/{connector}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    List<Resource> listResources(@PathParam(value = "connector") String connectorType,
                                 @QueryParam("collection") String parent,
                                 @QueryParam("id") String id) throws RESTError;


    /**
     * Uploads a named resource as multipart form data, scoped by optional collection and id.
     */
    @POST
    @Path("plugins/{connector}/resources/{name}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    void uploadResource(@PathParam(value = "connector") String connectorType,
                        @PathParam(value = "name") String resourceName,
                        @QueryParam("collection") String parent,
                        @QueryParam("id") String id,
                        FormDataMultiPart data) throws RESTError;

    /**
     * Deletes the named resource in the same collection and id scope used for upload.
     */
    @DELETE
    @Path("plugins/{connector}/resources/{name}")
    void deleteResource(@PathParam(value = "connector") String connectorType,
                        @PathParam(value = "name") String resourceName,
                        @QueryParam("collection") String parent,
                        @QueryParam("id") String id) throws RESTError;

    /**
     * Returns the raw stream of the resource, so the caller must close it.
     */
    @GET
    @Path("plugins/{connector}/resources/{name}")
    InputStream openResource(@PathParam(value = "connector") String connectorType,
                             @PathParam(value = "name") String resourceName,
                             @QueryParam("collection") String parent,
                             @QueryParam("id") String id) throws RESTError;

    /**
     * Builds the security filter for the given user within one collection.
     */
    @GET
    @Path("security_filter/{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    SecurityFilter buildSecurityFilter(
      @PathParam(value = "collection") String collection,
      @QueryParam(value = "username") String username) throws RESTError;

    /**
     * Usage counts keyed by name.
     */
    @GET
    @Path("usage")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Long> getUsageNumbers() throws RESTError;

}
