/*
 * Mutable settings holder for WebDriver workers, filled in fluently. create() returns a fresh
 * instance because the constructor is private, and every setter stores its value unchecked and
 * returns this for chaining. Unset fields keep Java defaults (0, false, null), except headless and
 * useRequestCounter, which start true. WebDriverWorkerBuilder reads isChrome to pick the worker
 * class, and WebDriverWorker reads the timeouts, queue, credentials and diagnostic flag.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.http.impl.client.BasicCookieStore;

public class WebDriverWorkerConfig {

    private String dsId;
    // When creating the webdriver object, if this is omitted then the driver will load with the default ua
    private String userAgent;
    private String proxy;

    private String assetsDirPath;
    /**
     * Read by WebDriverWorkerBuilder: true builds a ChromeWorker, false a PhantomJSWorker.
     */
    private boolean isChrome;
    /**
     * Starts true, unlike the other boolean flags here apart from useRequestCounter.
     */
    private boolean headless = true;
    private long pageLoadTimeoutMs;
    /**
     * The normal implicit wait for element lookups. The worker lowers it to 1 ms while probing the
     * request counter and restores this value afterwards. It is also passed to the form-login
     * helper.
     */
    private long implicitlyWaitTimeoutMs;
    /**
     * Bounds the document.readyState wait after rounding up to whole seconds, so 2500 ms becomes 3
     * s. It is also passed to the form-login helper.
     */
    private long ajaxTimeoutMs;
    /**
     * While only zero pending-request counts have been seen, a zero read earlier than this many ms
     * into the wait is ignored and polling continues.
     */
    private long requestCounterMinWaitMs;
    /**
     * Upper bound on the request-counter polling loop. Because polling moves in 500 ms steps, the
     * wait can overshoot this by about one step.
     */
    private long requestCounterMaxWaitMs;
    /**
     * When false, the worker waits on document.readyState instead of the pending-request counter.
     */
    private boolean useRequestCounter = true;
    /**
     * Extra time to let a page keep loading after the normal wait. Zero or negative skips it.
     */
    private long extraPageLoadTimeMs;
    /**
     * Compared with growth in the UTF-8 byte length of the page source. When growth exceeds it
     * (more than 500 bytes for a value of 500), the extra wait ends early. Zero or negative
     * disables the early exit.
     */
    private long extraPageLoadDeltaChars;
    private long quitTimeoutMs;

    // take a screenshot
    private boolean takeScreenshot;
    private boolean screenshotFullscreen;

    // specify a specific size for the screenshot
    private Integer viewportWidth;
    private Integer viewportHeight;
    private Integer deviceScaleFactor;

    // mobile optional params
    private boolean simulateMobile;
    private Integer mobileWidth;
    private Integer mobileHeight;

    /**
     * Turns on the worker's info-level logging of waits and counter reads, and is passed to the
     * form-login helper.
     */
    private boolean diagnosticMode;

    private String customChromeBinary;

    private String chromeExtraCommandLineArgs;

    /**
     * A null or empty list means no form-login helper is created, so a login-only request ends the
     * worker loop.
     */
    private List<HttpCredential> credentials;
    /**
     * Handed to the form-login helper together with the credentials.
     */
    private BasicCookieStore basicCookieStore;

    // main queue these guys act on
    private BlockingQueue<WebDriverFuture> queue;

    private int numThreads;

    /**
     * Passed to the form-login helper when credentials are set; the worker does not read it
     * otherwise.
     */
    private boolean jsEnabledAuth;

    private WebDriverWorkerConfig() {}

    public static WebDriverWorkerConfig create() {
        return new WebDriverWorkerConfig();
    }

    public WebDriverWorkerConfig setDsId(String dsId) {
        this.dsId = dsId;
        return this;
    }

    public WebDriverWorkerConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public WebDriverWorkerConfig setProxy(String proxy) {
        this.proxy = proxy;
        return this;
    }

    public WebDriverWorkerConfig setAssetsDirPath(String assetsDirPath) {
        this.assetsDirPath = assetsDirPath;
        return this;
    }

    public WebDriverWorkerConfig setIsChrome(boolean isChrome) {
        this.isChrome = isChrome;
        return this;
    }

    public WebDriverWorkerConfig setHeadless(boolean headless) {
        this.headless = headless;
        return this;
    }

    public WebDriverWorkerConfig setPageLoadTimeoutMs(long pageLoadTimeoutMs) {
        this.pageLoadTimeoutMs = pageLoadTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setImplicitlyWaitTimeoutMs(long implicitlyWaitTimeoutMs) {
        this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setAjaxTimeoutMs(long ajaxTimeoutMs) {
        this.ajaxTimeoutMs = ajaxTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setRequestCounterMinWaitMs(long requestCounterMinWaitMs) {
        this.requestCounterMinWaitMs = requestCounterMinWaitMs;
        return this;
    }

    public WebDriverWorkerConfig setRequestCounterMaxWaitMs(long requestCounterMaxWaitMs) {
        this.requestCounterMaxWaitMs = requestCounterMaxWaitMs;
        return this;
    }

    public WebDriverWorkerConfig setUseRequestCounter(boolean useRequestCounter) {
        this.useRequestCounter = useRequestCounter;
        return this;
    }

    public WebDriverWorkerConfig setExtraPageLoadTimeMs(long extraPageLoadTimeMs) {
        this.extraPageLoadTimeMs = extraPageLoadTimeMs;
        return this;
    }

    public WebDriverWorkerConfig setExtraPageLoadDeltaChars(long extraPageLoadDeltaChars) {
        this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
        return this;
    }

    public WebDriverWorkerConfig setQuitTimeoutMs(long quitTimeoutMs) {
        this.quitTimeoutMs = quitTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setTakeScreenshot(boolean takeScreenshot) {
        this.takeScreenshot = takeScreenshot;
        return this;
    }

    public WebDriverWorkerConfig setScreenshotFullscreen(boolean screenshotFullscreen) {
        this.screenshotFullscreen = screenshotFullscreen;
        return this;
    }

    public WebDriverWorkerConfig setViewportWidth(Integer viewportWidth) {
        this.viewportWidth = viewportWidth;
        return this;
    }

    public WebDriverWorkerConfig setViewportHeight(Integer viewportHeight) {
        this.viewportHeight = viewportHeight;
        return this;
    }

    public WebDriverWorkerConfig setDeviceScaleFactor(Integer deviceScaleFactor) {
        this.deviceScaleFactor = deviceScaleFactor;
        return this;
    }

    public WebDriverWorkerConfig setSimulateMobile(boolean simulateMobile) {
        this.simulateMobile = simulateMobile;
        return this;
    }

    public WebDriverWorkerConfig setMobileWidth(Integer mobileWidth) {
        this.mobileWidth = mobileWidth;
        return this;
    }

    public WebDriverWorkerConfig setMobileHeight(Integer mobileHeight) {
        this.mobileHeight = mobileHeight;
        return this;
    }

    public WebDriverWorkerConfig setDiagnosticMode(boolean diagnosticMode) {
        this.diagnosticMode = diagnosticMode;
        return this;
    }

    public WebDriverWorkerConfig setCustomChromeBinary(String customChromeBinary) {
        this.customChromeBinary = customChromeBinary;
        return this;
    }

    public WebDriverWorkerConfig setCredentials(List<HttpCredential> credentials) {
        this.credentials = credentials;
        return this;
    }

    public WebDriverWorkerConfig setBasicCookieStore(BasicCookieStore basicCookieStore) {
        this.basicCookieStore = basicCookieStore;
        return this;
    }

    public WebDriverWorkerConfig setQueue(BlockingQueue<WebDriverFuture> queue) {
        this.queue = queue;
        return this;
    }

    public WebDriverWorkerConfig setNumThreads(int numThreads) {
        this.numThreads = numThreads;
        return this;
    }

    public WebDriverWorkerConfig setJsEnabledAuth(boolean jsEnabledAuth) {
        this.jsEnabledAuth = jsEnabledAuth;
        return this;
    }

    public String getChromeExtraCommandLineArgs() {
        return chromeExtraCommandLineArgs;
    }

    public String getDsId() {
        return dsId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getProxy() {
        return proxy;
    }

    public String getAssetsDirPath() {
        return assetsDirPath;
    }

    public boolean isChrome() {
        return isChrome;
    }

    public boolean isHeadless() {
        return headless;
    }

    public long getPageLoadTimeoutMs() {
        return pageLoadTimeoutMs;
    }

    public long getImplicitlyWaitTimeoutMs() {
        return implicitlyWaitTimeoutMs;
    }

    public long getAjaxTimeoutMs() {
        return ajaxTimeoutMs;
    }

    public long getRequestCounterMinWaitMs() {
        return requestCounterMinWaitMs;
    }

    public long getRequestCounterMaxWaitMs() {
        return requestCounterMaxWaitMs;
    }

    public boolean isUseRequestCounter() {
        return useRequestCounter;
    }

    public long getExtraPageLoadTimeMs() {
        return extraPageLoadTimeMs;
    }

    public long getExtraPageLoadDeltaChars() {
        return extraPageLoadDeltaChars;
    }

    public long getQuitTimeoutMs() {
        return quitTimeoutMs;
    }

    public boolean isTakeScreenshot() {
        return takeScreenshot;
    }

    public boolean isScreenshotFullscreen() {
        return screenshotFullscreen;
    }

    public Integer getViewportWidth() {
        return viewportWidth;
    }

    public Integer getViewportHeight() {
        return viewportHeight;
    }

    public Integer getDeviceScaleFactor() {
        return deviceScaleFactor;
    }

    public boolean isSimulateMobile() {
        return simulateMobile;
    }

    public Integer getMobileWidth() {
        return mobileWidth;
    }

    public Integer getMobileHeight() {
        return mobileHeight;
    }

    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    public String getCustomChromeBinary() {
        return customChromeBinary;
    }

    public List<HttpCredential> getCredentials() {
        return credentials;
    }

    public BasicCookieStore getBasicCookieStore() {
        return basicCookieStore;
    }

    /**
     * run polls this with a 5-second timeout. It must be set before a worker runs, because a null
     * queue raises an exception that ends run's loop at once.
     */
    public BlockingQueue<WebDriverFuture> getQueue() {
        return queue;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public boolean isJsEnabledAuth() {
        return jsEnabledAuth;
    }

    /**
     * Stored unchecked as a single string; nothing here splits or validates it.
     */
    public WebDriverWorkerConfig setChromeExtraCommandLineArgs(String chromeExtraCommandLineArgs) {
        this.chromeExtraCommandLineArgs = chromeExtraCommandLineArgs;
        return this;
    }
}
