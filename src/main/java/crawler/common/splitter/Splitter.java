package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.Collections;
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
	/**
	 * Splits with no properties of the container to pass on to its items.
	 */
	default EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config) throws Exception {
		return split(idPrefix, mimeType, isCallable, config, Collections.emptyMap());
	}
	/**
	 * The parser that the splitter parses with; null for one that does not parse.
	 */
	default ParsingComponent getParser() {
		return null;
	}
	void shutdown(boolean abort);
}
