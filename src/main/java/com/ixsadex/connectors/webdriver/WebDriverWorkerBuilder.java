package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.webdriver.chrome.ChromeWorker;
import com.ixsadex.connectors.webdriver.phantomjs.PhantomJSWorker;

/**
 * Helper for building the correct instance of a WebDriverWorker according to the config.
 */
public class WebDriverWorkerBuilder {

    /**
     * The Chrome flag alone decides the type. Any config without it gets a PhantomJS worker.
     */
    public static WebDriverWorker build(WebDriverWorkerConfig config) {
        if (config.isChrome()) {
            return new ChromeWorker(config);

        } else {
            return new PhantomJSWorker(config);
        }
    }
}
