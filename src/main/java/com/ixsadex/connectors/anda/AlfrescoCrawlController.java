/*
 * Local crawl controller that keeps the parent's config validation unchanged but makes
 * validateStartLinks return an empty map instead of checking start links.
 */
package com.ixsadex.connectors.anda;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.control.impl.local.LocalCrawlController;

import java.util.Collections;
import java.util.Map;

public class AlfrescoCrawlController extends LocalCrawlController {
    @Override
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
        super.validateConfig(testConfig);
    }

    protected Map<String, String> validateStartLinks(CrawlConfig.View testConfig) {
        return Collections.emptyMap();
    }
}
