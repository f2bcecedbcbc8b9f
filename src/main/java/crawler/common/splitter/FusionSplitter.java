/*
 * Supplies a splitter that accepts every item and wraps it in a container with no embedded items,
 * so the fetched content passes through whole. split builds a FusionEmbeddedContentContainer that
 * keeps the stream supplier and a copy of the properties with null values removed. The stream is
 * opened only when getInputStream is called, and close releases the last stream opened.
 */
package crawler.common.splitter;

import com.google.common.collect.ImmutableMap;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FusionSplitter implements Splitter {
	
	@Override
	public boolean shouldSplit(String id, String mimeType) {
		// Every id and MIME type is accepted, so every item goes through split.
		return true;
	}

	@Override
	public EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable,
			CrawlConfig config, Map<String, Object> additionalProperties) throws Exception {
		return new FusionEmbeddedContentContainer(idPrefix, mimeType, isCallable, additionalProperties);
	}

	@Override
	public void shutdown(boolean abort) {
	}

	public static class FusionEmbeddedContentContainer extends EmbeddedContentContainer {
		@Getter
		private final String idPrefix;
		@Getter
		private final String mimeType;
		private final Callable<InputStream> isCallable;
		@Getter
		private final Map<String, Object> additionalProperties;
		/**
		 * Stays null until getInputStream is first called; close skips the close step while it is
		 * null.
		 */
		private InputStream inputStream;
		
		public FusionEmbeddedContentContainer(String idPrefix, String mimeType, Callable<InputStream> isCallable, Map<String, Object> additionalProperties) {
			this.idPrefix = idPrefix;
			this.mimeType = mimeType;
			this.isCallable = isCallable;
			// ImmutableMap rejects null values, so null-valued entries are dropped before the
			// copy; for example {a=1, b=null} becomes {a=1}.
			this.additionalProperties = ImmutableMap.copyOf(additionalProperties.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toList()));
		}
		
		@Override
		public boolean hasNext() throws Exception {
			// The container yields no embedded items: hasNext is false, and both peekNextID and
			// next return null.
			return false;
		}

		@Override
		public String peekNextID() throws Exception {
			return null;
		}

		@Override
		public EmbeddedContent next() throws Exception {
			return null;
		}

		@Override
		public InputStream getInputStream() throws Exception {
			// Each call invokes the supplier again and overwrites the stored reference, so close
			// only closes the most recently opened stream.
			inputStream = isCallable.call();
			return inputStream;
		}
		
		@Override
		public void close() {
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException e) {
					// close declares no checked exception, so a failure to close is logged instead
					// of thrown.
					log.error("Problem closing stream ... ", e);
				}
			}
		}
	}
}
