/*
 * Indexes the entities of one Azure table. start() resolves the table and starts a discovery
 * thread that runs the query, filtered when a filter statement is configured, and submits one
 * TableTask per entity to the shared executor. start() then waits until discovery is done and the
 * tasks have drained before committing updates and removing deleted items. Each TableTask turns
 * the entity's properties into fields whose names gain a suffix chosen by the property's type, and
 * uses partition key plus row key as the document id.
 */
package com.ixsadex.connectors.azure.service.impl;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableQuery;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureTableService extends AzureService {
	private static final Logger LOG = LoggerFactory.getLogger(AzureTableService.class);
	private String tableName;
	private String tableFilter;
	private CloudTable cloudTable;

	public AzureTableService(DataSource dataSource,
			ConnectorJob connectorJob,
			Parsers parsersService) {

		super(dataSource, connectorJob, parsersService);
	}

	@Override
	public void init() {
		// The tables setting is used as one table name.
		this.tableName = this.dataSource.getString("tables");
		this.tableFilter = this.dataSource.getString("table_filter_statement");
	}

	@Override
	protected void discoveryMethod() {
		TableQuery<DynamicTableEntity> query;
		// A blank or whitespace-only filter is treated as no filter, so the whole table is
		// queried.
		if (null != tableFilter && ! "".equals(tableFilter.trim())) {
			query = TableQuery.from(DynamicTableEntity.class).where(tableFilter);
		} else {
			query = TableQuery.from(DynamicTableEntity.class);
		}
				
		try {
			for (DynamicTableEntity entity : this.cloudTable.execute(query)) {
				// stopped is checked before each entity, so a stop ends submission but leaves
				// already submitted tasks running.
				if(stopped)
					break;

				checkBatchSize();
				executor.submit(new TableTask(entity), null);
			}
		} finally {
			continueFetching.set(false);
		}
	} 

    public static CloudTable getAzureCloudTable(DataSource dataSource, String tableName) throws Exception {
        CloudStorageAccount account = getAzureConnection(dataSource);

        CloudTableClient tableClient = account.createCloudTableClient();
        return tableClient.getTableReference(tableName);
    }

    private CloudTable getAzureCloudTable() throws Exception {
        return getAzureCloudTable(this.dataSource, this.tableName);
    }

	@Override
	public void start() {
		try {
			beginUpdates();

			// Assigned before the discovery thread starts, because discoveryMethod reads it.
			this.cloudTable = getAzureCloudTable();
			
			this.discoveryThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// An exception thrown here still clears continueFetching before the
					// thread stops.
					discoveryMethod();
				}
			}, "Discovery thread");

			discoveryThread.start();

			// Waits the same way as the blob crawl: it exits once a one-second poll finds no
			// finished task, no pool thread is active and discovery has cleared continueFetching.
			while (executor.poll(1000, TimeUnit.MILLISECONDS) != null ||
					pool.getActiveCount() > 0 ||
					continueFetching.get());
            
			commitUpdates();
			removeDeletedItems();
		} catch(Throwable t) {
			LOG.error("Error on start:", t);
		}
	}

	private class TableTask extends BaseTask {
		private DynamicTableEntity entity;
		private String documentId;
		
		public TableTask(DynamicTableEntity entity) {
			this.entity = entity;
			// Example: partition key p1 and row key 42 give the id p1-42.
			this.documentId = entity.getPartitionKey() + "-" + entity.getRowKey();
		}

		/**
		 * Maps the property type to a suffixed field name, for example column age of type INT32
		 * becomes age_l and price of type DOUBLE becomes price_d; a NULL-typed property yields
		 * null.
		 */
		private String fixFieldKey(String column, EntityProperty entityProperty) {
			String fixedFieldKey = null;

			switch(entityProperty.getEdmType()) {
				case NULL:
					break;
				case INT16:
				case INT32:
				case INT64:
					fixedFieldKey = column+ "_l";
					break;
				case DOUBLE:
					fixedFieldKey = column + "_d";
					break;
				case BOOLEAN:
					fixedFieldKey = column + "_b";
					break;
				case DATE_TIME:
				case DATE_TIME_OFFSET:
					fixedFieldKey = column + "_dt";
					break;
				case SINGLE:
				case GUID:
				case STRING:
				case BINARY:
					fixedFieldKey = column + "_s";
					break;
				default:
					fixedFieldKey = column + "_s";
					break;
			}

			return fixedFieldKey;
		}

		private Object fixFieldValue(String fieldKey, EntityProperty entityProperty) {

			// The value type is chosen from the suffix fixFieldKey appended; _dt does not end with
			// _d, so date fields reach the date branch rather than the double one.
			if(fieldKey.endsWith("_l")) {
				return entityProperty.getValueAsLong();
			} else if(fieldKey.endsWith("_d")) {
				return entityProperty.getValueAsDouble();
			} else if(fieldKey.endsWith("_b")) {
				return entityProperty.getValueAsBoolean();
			} else if(fieldKey.endsWith("_dt")) {
				return entityProperty.getValueAsDate();
			} else {
				return entityProperty.getValueAsString();
			}

		}

		@Override
		public PipelineDocument buildPipelineDocument() {
			// The entity is already loaded by the query, so the fetch time measured here covers
			// only the field conversion.
			long startTime = System.nanoTime();

			Map<String, EntityProperty> map = entity.getProperties();
			Set<String> columns = map.keySet();

			PipelineDocument document = new PipelineDocument();
			document.setId(documentId);
			for(String column : columns) {
				EntityProperty entityProperty = map.get(column);
				String fieldKey = fixFieldKey(column, entityProperty);
				// Null-typed properties have no field key and are skipped
				if (fieldKey == null) {
					continue;
				}
				Object fieldValue = fixFieldValue(fieldKey, entityProperty);

				document.setField(fieldKey, fieldValue);
			}

			long endTime = System.nanoTime();

			Fetcher.addFetchTimeField(document, endTime - startTime);

			return document;
		}
		
		@Override
		public String getDocumentId() {
			return documentId;
		}
		
		@Override
		public long getLastModified() {
			// Uses the entity's service timestamp as its last-modified time.
			return entity.getTimestamp().getTime();
		}

		@Override
		public long getLength() {
			// Table entities carry no content length
			return 0;
		}
	}
}
