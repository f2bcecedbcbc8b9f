/*
 * Supplies a JSON string that describes one default MongoDB endpoint: a one-element array holding
 * an object with host "localhost" and port 27017. Each instance serializes through its own Jackson
 * ObjectMapper. If serialization fails, the error is logged and an empty string is returned
 * instead of an exception.
 */
package com.ixsadex.connectors.mongodb.config.supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.mongodb.MongoDBFetcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSupplier implements Supplier<String> {

    /**
     * The logger is created under MongoDBFetcher's class, so its messages appear under that logger
     * name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBFetcher.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String get() {
        Map<String, Object> defaultHostAndPort = new HashMap<>(); // todo order of host and port is unpredictable
        defaultHostAndPort.put("host", "localhost");
        defaultHostAndPort.put("port", 27017);
        // Wrapping the map in a singleton list makes the result a JSON array rather than a bare
        // object.
        List mapList = Collections.singletonList(defaultHostAndPort);

        try {
            return objectMapper.writeValueAsString(mapList);
        } catch (JsonProcessingException e) {
            LOG.error("Error when writing json to string: " + defaultHostAndPort, e);
            return "";
        }
    }
}
