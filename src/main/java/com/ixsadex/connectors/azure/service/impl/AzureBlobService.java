/*
 * Crawls one Azure blob container breadth-first and feeds each blob to the shared task executor.
 * start() seeds a queue with the container, then a discovery thread repeatedly takes a container
 * or directory from it, lists its items, queues subdirectories and submits one BlobTask per blob.
 * start() waits until discovery has ended and the tasks have drained, then commits updates and
 * removes deleted items, with finishCrawl running in any case. Each BlobTask first fetches the
 * blob's attributes and then builds a document from its properties, metadata and downloaded bytes.
 * init() must run before start(), because it creates the queue and reads the size limit.
 */
package com.ixsadex.connectors.azure.service.impl;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.azure.AzureFilterDeniedException;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobService extends AzureService {
	private static final Logger LOG = LoggerFactory.getLogger(AzureBlobService.class);
	private static final String SOURCE = "azureblob";

	private String azureStorageContainer;
	private long maxSize;

	/**
	 * Holds Objects because it mixes the root CloudBlobContainer with the CloudBlobDirectory items
	 * found while listing; discoveryMethod branches on the runtime type.
	 */
	private Queue<Object> directoriesQueue;

	public AzureBlobService(DataSource dataSource,
			ConnectorJob connectorJob,
			Parsers parsersService) {

		super(dataSource, connectorJob, parsersService);
	}

	@Override
	public void init() {
		this.azureStorageContainer = this.dataSource.getString("storage_container");
		// Falls back to the datasource-group default for max_bytes; any blob whose reported length
		// is strictly greater is skipped as filter_denied.
		this.maxSize = this.dataSource.getLong("max_bytes", Defaults.INSTANCE.getLong(Defaults.Group.datasource, "max_bytes"));

		directoriesQueue = new ArrayDeque<>();

	}

	/**
	 * Directories are queued rather than recursed into, so discoveryMethod's loop lists them
	 * later, level by level; a stop seen mid-listing abandons the rest of this listing.
	 */
	private void analyzeListBlobs(Iterable<ListBlobItem> listBlobs) {
		for (ListBlobItem listBlobItem : listBlobs) {

			checkBatchSize();
			if (stopped)
				return;
			
			if (listBlobItem instanceof CloudBlobDirectory) {
				directoriesQueue.add(listBlobItem);
			} else {
				// Any non-directory item is cast to CloudBlob; an item of another type throws
				// here, and discoveryMethod's catch logs it and drops the rest of that listing.
				CloudBlob blob = (CloudBlob) listBlobItem;
				executor.submit(new BlobTask(blob), null);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void discoveryMethod() {
		// Runs until every queued container and directory has been listed; if start() failed to
		// seed the queue, the loop never runs and fetching is marked finished at once.
		while (directoriesQueue.isEmpty() == false) {

			checkBatchSize();
			if (stopped)
				break;
			
			try {
				Object item = directoriesQueue.poll();
				
				Iterable<ListBlobItem> listBlobs = null;
				if (item instanceof CloudBlobContainer) {
					listBlobs = ((CloudBlobContainer) item).listBlobs();
				} else if (item instanceof CloudBlobDirectory) {
					listBlobs = ((CloudBlobDirectory) item).listBlobs();
				} else {
					LOG.warn("Invalid item: {} with class: {}", item, item.getClass());
					continue;
				}

				analyzeListBlobs(listBlobs);
			} catch (Throwable t) {
				LOG.error("Error when analyzing list blobs", t);
			}
		}

		// Clearing this flag is what lets start()'s wait loop end once the submitted tasks have
		// finished.
		continueFetching.set(false);
	}

	public static CloudBlobContainer getAzureBlobContainer(DataSource dataSource, String azureStorageContainer) throws Exception {
		CloudStorageAccount account = getAzureConnection(dataSource);

		CloudBlobClient blobClient = account.createCloudBlobClient();
		LOG.info("Blob-client end point uri : " + blobClient.getEndpoint());

		CloudBlobContainer blobContainer = blobClient.getContainerReference(azureStorageContainer);
		LOG.info("Blob container URI : " + blobContainer.getUri());
		
		return blobContainer;
	}
	
	private CloudBlobContainer getAzureBlobContainer() throws Exception {
		return getAzureBlobContainer(this.dataSource, this.azureStorageContainer); 
	}
	
	@Override
	public void start() {
		try {
			beginUpdates();

			this.discoveryThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						discoveryMethod();
					} catch (Exception e) {
						LOG.error("Error on discoverThread.run", e);
					}
				}
			}, "Discovery blobs");

			// The container is queued before the discovery thread starts, so the thread finds it;
			// if resolving it throws, the thread is never started and only finishCrawl runs.
			CloudBlobContainer blobContainer = getAzureBlobContainer();
			directoriesQueue.add(blobContainer);

			this.discoveryThread.start();

			// Each poll blocks up to one second for a finished task; the loop ends only after a
			// poll times out with no active pool thread and discovery done, for example the second
			// after the last blob task completes.
			while (executor.poll(1000, TimeUnit.MILLISECONDS) != null ||
						pool.getActiveCount() != 0 ||
						continueFetching.get() );
            
			commitUpdates();
			removeDeletedItems();
		} catch(Throwable t) {
			LOG.error("Error on start", t);
		} finally {
			finishCrawl();
		}
	}

	private class BlobTask extends BaseTask {
		private CloudBlob blob;
		/**
		 * Filled by processObject before the base processing runs; buildPipelineDocument,
		 * getLength and getLastModified all read it and depend on that order.
		 */
		private BlobProperties blobProperties;
		private long downloadTime;
		private String blobName;
		
		public BlobTask(CloudBlob blob) {
			this.blob = blob;
		}

		@Override
		protected PipelineDocument buildPipelineDocument() throws AzureFilterDeniedException {
			long contentLength = getLength();
			String contentType = this.blobProperties.getContentType();

			if (LOG.isDebugEnabled()) {
				LOG.debug("Blob type: {}", this.blob.getClass().getName());
				LOG.debug("Blob length: {}", contentLength);
				LOG.debug("Blob mime-type: {}", contentType);
				LOG.debug("Blob metadata: {}", this.blob.getMetadata());
			}

			// Example: with a limit of 10485760 bytes, a blob of exactly that size is fetched and
			// one byte larger is rejected.
			if(contentLength > AzureBlobService.this.maxSize) {
				LOG.info("Skipping blob: {} (bigger than the specified limit)", this.blobName);
				connectorJob.getJobStatus().incrementCounter("filter_denied");

				throw new AzureFilterDeniedException();
			}

			long startTime = System.nanoTime();

			PipelineDocument document = null;
			boolean downloadFailed = false;
			try {
				document = new PipelineDocument();
				document.setId(blob.getUri().toString());
				
				String dateString = null;
				Date date = this.blobProperties.getLastModified();
				if(date != null) {
					dateString = DateUtils.solrFormat(date);
				}

				// Every field is tagged with the creator and the azureblob source, including the
				// user metadata entries added below.
				document.addField("Content-Type", this.blobProperties.getContentType(), new String[]{"creator", SOURCE});
				if(dateString != null) {
					document.addField("Last-Modified", dateString, new String[]{"creator", SOURCE});
				}
				document.addField("Content-Length", String.valueOf(this.blobProperties.getLength()), new String[]{"creator", SOURCE});

				HashMap<String, String> blobMetadata = blob.getMetadata();
				if (blobMetadata != null) {
					for (Map.Entry<String, String> entry : blobMetadata.entrySet()) {
						document.addField(entry.getKey(), entry.getValue(), new String[]{"creator", SOURCE});
					}
				}

				ByteArrayOutputStream outStream = null;
				try {
					// Pre-sizes the buffer to the blob's reported length, so the download fills it
					// without growing.
					outStream = new ByteArrayOutputStream((int) this.blobProperties.getLength());
					blob.download(outStream);

					document.setContent(outStream.toByteArray());
				} catch(Throwable t) {
					LOG.error("Error while downloading blob", t);
					downloadFailed = true;
				} finally {
					if(outStream != null) {
						outStream.close();
					}
				}

			} catch (Throwable t) {
				LOG.error(t.getMessage(), t);
			}

			// A blob whose content could not be downloaded is counted as failed, not indexed.
			if (downloadFailed) {
				return null;
			}

			long endTime = System.nanoTime();

			long fetchTime = endTime - startTime;
			// Total fetch time in nanoseconds: the attribute request measured in processObject
			// plus the time spent building and downloading here.
			Fetcher.addFetchTimeField(document, downloadTime + fetchTime);

			return document;
		}
		
		@Override
		public String getDocumentId() {
			return blob.getUri().toString();
		}
		
		@Override
		public long getLastModified() {
			return this.blobProperties.getLastModified().getTime();
		}
		
		@Override
		public long getLength() {
			return this.blobProperties.getLength();
		}

		@Override
		protected void processObject() {
			if(stopped) {
				return;
			}
			
			long startTime = System.nanoTime();

			try {
				// The name is read before the attribute request, so a failure can still be logged
				// with it.
				this.blobName = blob.getName();
				blob.downloadAttributes();
			} catch (Throwable t) {
				LOG.error("Unable to retrieve metadata for blob: " + this.blobName, t);
				// Returning before super.processObject means no document is produced for a blob
				// whose attributes could not be fetched.
				return;
			}

			long endTime = System.nanoTime();
			this.downloadTime = (endTime - startTime);

			// Acquire blob properties
			this.blobProperties = blob.getProperties();

			super.processObject();
		}
	}
}
