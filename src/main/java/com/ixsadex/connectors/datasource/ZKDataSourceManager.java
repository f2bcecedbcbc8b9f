/*
 * Implements DataSourceManager on top of DataSourceStore, so every read and write goes straight to
 * the store. Add and update store the item, fire an OK event to the listeners and then rebuild the
 * datasource's resource links through LinkManager. Remove deletes the item, fires an event,
 * unlinks the datasource and asks the job service, through ClientFactory, to reset its schedule.
 * Store failures fire an EXCEPTION event where the method has one, and are then rethrown wrapped
 * in a plain Exception.
 */
package com.ixsadex.connectors.datasource;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.models.DataSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = DataSourceManager.class)
public class ZKDataSourceManager extends DataSourceManager {

    private static final Logger LOG = LoggerFactory.getLogger(ZKDataSourceManager.class);

    private final DataSourceStore store;
    private LinkManager linkManager;
    /**
     * Listeners run in the order they were added, on the calling thread, once per fired event; the
     * logging listener added in the constructor is always first.
     */
    private final List<DataSourceListener> listeners = new ArrayList<DataSourceListener>();

    private final ClientFactory clientFactory;

    @Inject
    public ZKDataSourceManager(DataSourceStore store, LinkManager linkManager, ClientFactory clientFactory) {
        this.store = store;
        this.linkManager = linkManager;
        this.clientFactory = clientFactory;
        // default listener logs each event
        addListener(new DataSourceListener() {
            @Override
            public void processEvent(DataSourceEvent event) {
                // The message is the type and status, then the quoted message if there is one,
                // then connector/type and id when a datasource is attached, for example "UPDATE OK
                // web/crawl id ds1".
                String msg = getClass().getSimpleName() + ": " + event.getType() + " " + event.getStatus();
                if (event.getMessage() != null) {
                    msg += " msg='" + event.getMessage() + "'";
                }
                if (event.getDataSource() != null) {
                    DataSource ds = event.getDataSource();
                    msg += " " + ds.getConnector() + "/" + ds.getType() + " id " + ds.getId();
                }
                LOG.info(msg);
            }
        });
    }

    @WhenReady
    public void init(DataSourceStore ignored) {
    }

    public void syncSave() throws Exception {
        // no-op - store syncs each change
    }

    @Override
    public int initialLoad(ConnectorManager cm) throws Exception {
        try {
            List<String> ids = store.listItems();
            return ids.size();
        } catch (ItemStoreException e) {
            throw new Exception(e);
        }
    }

    @Override
    public List<DataSource> getDataSources() throws Exception {
        try {
            return store.getItems();
        } catch (ItemStoreException e) {
            throw new Exception(e);
        }
    }

    /**
     * A missing id yields null rather than an exception; since DataSourceStore.getItem maps an
     * unreadable entry to absent, that case also yields null.
     */
    public DataSource doGetDataSource(String dsId) throws Exception {
        try {
            ItemReadStore.ItemAndVersion<DataSource> item = store.getItem(dsId);
            if (!item.isPresent()) return null;
            return item.get();
        } catch (ItemStoreException e) {
            throw new Exception(e);
        }
    }

    public List<String> listDataSources(String collection) throws Exception {
        try {
            List<DataSource> dss = store.getItems();
            List<String> res = new LinkedList<>();
            for (DataSource d : dss) {
                // A null collection matches every datasource, so null returns all ids; otherwise a
                // datasource with a null collection never matches.
                if (collection != null && !collection.equals(d.getCollection())) continue;
                res.add(d.getId());
            }
            return res;
        } catch (ItemStoreException e) {
            throw new Exception(e);
        }
    }

    @Override
    public List<DataSource> getDataSources(String collection) throws Exception {
        // Same null rule as listDataSources: null means every datasource.
        if (collection == null) return getDataSources();
        try {
            List<DataSource> dss = store.getItems();
            List<DataSource> res = new LinkedList<>();
            for (DataSource d : dss) {
                if (collection.equals(d.getCollection())) {
                    res.add(d);
                }
            }
            return res;
        } catch (ItemStoreException e) {
            throw new Exception(e);
        }
    }

    public boolean doAddDataSource(DataSource ds) throws Exception {
        try {
            // hasItem is read before the write, so the result is true only for a new id; putItem
            // replaces any existing entry.
            boolean res = store.hasItem(ds.getId());
            store.putItem(ds.getId(), ds);
            // The OK event fires before links are set, so a link failure such as a missing blob id
            // is thrown after the item is already stored and announced.
            fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.OK, null, ds);
            setDataSourceLinks(ds);
            return !res;
        } catch (ItemStoreException e) {
            fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.EXCEPTION, e.toString(), ds);
            throw new Exception(e);
        }
    }

    @Override
    public boolean removeDataSource(String dsId) throws Exception {
        try {
            DataSource ds = getDataSource(dsId);
            // When no datasource is found, nothing is deleted, no event fires, no cleanup runs and
            // the method returns false.
            if (ds != null) {
                store.deleteItem(dsId);
                fireListeners(new DataSourceEvent(
                        DataSourceEvent.Type.REMOVE.toString(),
                        DataSourceEvent.Status.OK.toString(), ds));
                removeDataSourceLinks(ds);
                // Runs after link removal; a RESTError while resetting the schedule is only
                // logged, so the method still returns true.
                removeDataSourceSchedule(ds);
            }
            return ds != null;
        } catch (ItemStoreException e) {
            fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION,
                    "id=" + dsId + ", EXCEPTION=" + e.toString(), null);
            throw new Exception(e);
        }
    }

    public boolean doUpdateDataSource(DataSource ds) throws Exception {
        try {
            boolean res = store.hasItem(ds.getId());
            // An unknown id goes to addDataSource and its result is returned; for a known id the
            // method returns true.
            if (!res) {
                return addDataSource(ds);
            }
            store.putItem(ds.getId(), ds, -1, false);
            fireListeners(new DataSourceEvent(DataSourceEvent.Type.UPDATE.toString(),
                    DataSourceEvent.Status.OK.toString(), ds));
            setDataSourceLinks(ds);
            return res;
        } catch (ItemStoreException e) {
            fireListeners(DataSourceEvent.Type.UPDATE, DataSourceEvent.Status.EXCEPTION, e.toString(), ds);
            throw new Exception(e);
        }
    }

    @Override
    public List<String> removeDataSources(String collection) throws Exception {
        try {
            List<DataSource> dss = store.getItems();
            List<String> res = new ArrayList<>();
            for (DataSource d : dss) {
                if (collection != null && !collection.equals(d.getCollection())) continue;
                // Each removal fires its own events and rethrows store failures as a plain
                // Exception, so the catch below only sees failures of getItems; an id is added to
                // the result even when removeDataSource returned false.
                removeDataSource(d.getId());
                res.add(d.getId());
            }
            return res;
        } catch (ItemStoreException e) {
            fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION,
                    "collection=" + collection + ", EXCEPTION=" + e.toString(), null);
            throw new Exception(e);
        }
    }

    @Override
    public void addListener(DataSourceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DataSourceListener listener) {
        listeners.remove(listener);
    }

    public void fireListeners(DataSourceEvent e) {
        // A listener that throws stops the later listeners and passes the exception up through the
        // add, update or remove that fired the event.
        for (DataSourceListener cl : listeners) {
            cl.processEvent(e);
        }
    }

    /**
     * Builds the complete link set and hands it to replaceLinks in one call; for example, pipeline
     * p1, parser x and collection c give DependsOn p1, DependsOn x and RelatesTo c.
     */
    private void setDataSourceLinks(DataSource dataSource) throws Exception {
        FusionResource dataSourceResource = FusionResource.datasource(dataSource.getId());
        FusionResource indexPipelineResource = FusionResource.indexPipeline(dataSource.getPipeline());
        List<Link> linkList = new ArrayList<>();

        Link dataSourceIndexPipelineLink = Link.create(dataSourceResource, indexPipelineResource, LinkType.DependsOn);
        linkList.add(dataSourceIndexPipelineLink);

        if (!Strings.isNullOrEmpty(dataSource.getParserId())) {
            FusionResource parserResource = FusionResource.parser(dataSource.getParserId());
            Link dataSourceParserLink = Link.create(dataSourceResource, parserResource, LinkType.DependsOn);
            linkList.add(dataSourceParserLink);
        }

        String collectionID = dataSource.getCollection();
        if (StringUtils.isNotEmpty(collectionID)) {
            FusionResource collectionResource = FusionResource.collection(collectionID);
            linkList.add(Link.create(dataSourceResource, collectionResource, LinkType.RelatesTo));
        }

        // find any blobs used by file upload data sources
        if (dataSource.getConnector().equals("lucid.fileupload")) {
            String blobId = (String)dataSource.getProperty("fileId", null);
            if (Strings.isNullOrEmpty(blobId)) {
                throw new ConnectorException("No blob id for data source: "+dataSource.getId());
            }
            FusionResource blobResource = FusionResource.blob(blobId);
            Link dataSourceBlobLink = Link.create(dataSourceResource, blobResource, LinkType.DependsOn);
            linkList.add(dataSourceBlobLink);
        }

        linkManager.replaceLinks(dataSourceResource, linkList);
    }

    private void removeDataSourceLinks(DataSource dataSource) {
        FusionResource dataSourceResource = FusionResource.datasource(dataSource.getId());
        // unlink returns how many links were removed, and that count is only logged.
        int removedLinks = linkManager.unlink(dataSourceResource);
        LOG.info("Delete {} links for data source {}", removedLinks, dataSource.getId());
    }

    /**
     * reset the job schedule configured for this datasource
     */
    private void removeDataSourceSchedule(DataSource dataSource) {
        try {
            // The job config is addressed by the datasource resource's simple name, and the call
            // goes through executeWithRetries; only RESTError is caught.
            String dataSourceResource = FusionResource.datasource(dataSource.getId()).getSimpleName();
            clientFactory.executeWithRetries(JobClientResource.class,
                    client -> client.resetJobConfig(dataSourceResource)
            );
        } catch (RESTError restError) {
            LOG.warn("Could not reset datasource schedule after deleting datasource '" + dataSource.getId() + "'", restError);
        }
    }
}
