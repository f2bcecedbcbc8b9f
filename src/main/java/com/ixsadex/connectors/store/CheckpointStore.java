/*
 * Stores Checkpoint items under the "/connectors/checkpoints" path through the ItemStore base
 * class, with one injected ObjectMapper building both the Jackson reader and the writer.
 */
package com.ixsadex.connectors.store;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class CheckpointStore extends ItemStore<Checkpoint> {

    @Inject
    public CheckpointStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        // The reader and writer share the same mapper and target class, so what one writes the
        // other reads back as a Checkpoint.
        super(curator, metricRegistry, "/connectors/checkpoints", ItemReaders.newJacksonReader(mapper, Checkpoint.class),
              ItemWriters.newJacksonWriter(mapper, Checkpoint.class));
    }

}
