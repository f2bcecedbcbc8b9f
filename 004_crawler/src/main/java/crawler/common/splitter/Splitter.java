package crawler.common.splitter;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Splits fetched content into an {@link EmbeddedContentContainer}.
 */
public interface Splitter {
	/**
	 * Decides per item whether split() is used for content with this id and mime type.
	 */
	boolean shouldSplit(String id, String mimeType);
	EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config, Map<String, Object> additionalProperties) throws Exception;
	void shutdown(boolean abort);
}
