/*
 * JAX-RS provider for JSON responses holding a single DataSource. It passes the
 * DataSourceMessageBodyRedactor, the DataSource class and the injected Jackson ObjectMapper to the
 * generic redacting writer.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

@Provider
@Produces({MediaType.APPLICATION_JSON})
public class RedactingDataSourceMessageBodyWriter extends RedactingMessageBodyWriter<DataSource> {

    @Inject
    protected RedactingDataSourceMessageBodyWriter(DataSourceMessageBodyRedactor redactor, ObjectMapper mapper) {
        super(redactor, DataSource.class, mapper);
    }
}
