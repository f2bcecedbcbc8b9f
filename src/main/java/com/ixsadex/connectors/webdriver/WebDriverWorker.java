/*
 * Abstract base for a worker thread that drives a browser through Selenium WebDriver and takes
 * WebDriverFuture requests from the configured queue until it is stopped or interrupted. run sends
 * a request that has a URL to the subclass's getEvaluatedJavascript and a request without one to
 * form login, then quits the driver once the loop ends. Subclasses supply the driver and use the
 * protected helpers: readyState or pending-request-counter waits, extra waiting for page growth,
 * login, a shared pool for bounded calls, permission fixes and an append-only access log.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebDriverWorker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WebDriverWorker.class);

    /**
     * Built once at class load from the var.dir system property: two levels up, then
     * log/connectors/connectors-classic. Every worker in the JVM appends to the same access log
     * there.
     */
    protected static final File CONNECTORS_LOG_DIR = new File(System.getProperty("var.dir") + File.separator + ".." + File.separator + ".." + File.separator + "log" + File.separator + "connectors" + File.separator + "connectors-classic");
    protected static final File WEBDRIVER_ACCESS_LOG_FILE = new File(CONNECTORS_LOG_DIR, "webdriver-access.log");

    // webdriver config
    protected final WebDriverWorkerConfig config;

    // tracking ID for logs
    protected final String workerId = UUID.randomUUID().toString().substring(0, 8);

    // manage running state
    protected AtomicBoolean stop = new AtomicBoolean(false);

    // optional
    protected WebDriverSmartFormLogin webDriverSmartFormLogin;

    /**
     * Creates the form-login helper only for a non-null, non-empty credential list. Otherwise
     * webDriverSmartFormLogin stays null, and run and loginIfNeeded check for that before using
     * it.
     */
    public WebDriverWorker(WebDriverWorkerConfig config)
    {
        this.config = config;

        if (config.getCredentials() != null && !config.getCredentials().isEmpty()) {
            webDriverSmartFormLogin = new WebDriverSmartFormLogin(config.getCredentials(), config.getImplicitlyWaitTimeoutMs(), config.getAjaxTimeoutMs(), config.isDiagnosticMode(), config.getBasicCookieStore(), config.isJsEnabledAuth());
        }
    }

    /**
     * Static, so every worker shares it. The cached pool reuses idle threads and starts new ones
     * as needed, named evaljs-worker-0, evaljs-worker-1 and so on.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("evaljs-worker-%d").build());

    /**
     * Blocks the caller for at most the timeout and then throws TimeoutException. An exception
     * from the callable arrives wrapped in ExecutionException. A timeout does not cancel the task,
     * which keeps its pool thread until it finishes.
     */
    protected static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        FutureTask<T> task = new FutureTask<>(c);

        THREAD_POOL.execute(task);

        return task.get(timeout, timeUnit);
    }

    /**
     * The future is completed with an empty result when login succeeds, and with the IOException
     * when it fails.
     */
    private void getSmartLoginCookies(WebDriverFuture webDriverFuture) {
        try {
            webDriverSmartFormLogin.loginIfNeeded(getWebDriver());

            // An empty result signals success. Runtime exceptions from the login are not caught
            // here; they reach run's catch, which ends the worker loop.
            webDriverFuture.set(new WebDriverResult());

        } catch (IOException e) {
            LOG.error("Could not perform smart login", e);
            webDriverFuture.setException(e);
        }
    }

    // for use with real quick page loads, i.e. does the page's size change?
    protected void doExtraPageLoadIfApplicable(String webUrl) throws UnsupportedEncodingException, InterruptedException {

        // Size is the UTF-8 byte length of the page source. This first reading is the baseline for
        // the growth check.
        byte[] pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");

        if (config.getExtraPageLoadTimeMs() > 0) {

            if (config.isDiagnosticMode()) {
                LOG.info("Giving page {} an additional {} ms for page to load {}",
                        webUrl, config.getExtraPageLoadTimeMs(),
                        config.getExtraPageLoadDeltaChars() > 0 ? " or until page increases char size by at least " + config.getExtraPageLoadDeltaChars() : "");
            }

            int numberOfPageBytesToBeginWith = pageBytes.length;

            long startedOnMillis = System.currentTimeMillis();
            long lastCheckedMillis;

            // Polls every 500 ms. Example: extra time 3000 ms, delta 1000, start 20000 bytes. The
            // loop ends at the first poll that finds more than 21000 bytes, or else once 3000 ms
            // have passed. With delta 0 it always waits the full time.
            while ((lastCheckedMillis = System.currentTimeMillis() - startedOnMillis) < config.getExtraPageLoadTimeMs()) {
                Thread.sleep(500);
                pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");

                if (config.getExtraPageLoadDeltaChars() > 0 && (pageBytes.length - numberOfPageBytesToBeginWith) > config.getExtraPageLoadDeltaChars()) {
                    if (config.isDiagnosticMode()) {
                        LOG.info("Page {} grew by enough bytes {} to be considered done loading.", webUrl, (pageBytes.length - numberOfPageBytesToBeginWith));
                    }
                    break;
                }
            }
            if (config.isDiagnosticMode()) {
                LOG.info("Done waiting for page {} to load with {} bytes after waiting {} ms", webUrl, pageBytes.length, lastCheckedMillis);
            }
        }
    }

    /**
     * Only sets the flag. run notices it at its next loop check, after the current request
     * finishes or the 5-second poll returns.
     */
    public void stop() {
       stop.set(true);
    }

    protected abstract void getEvaluatedJavascript(WebDriverFuture webDriverFuture);

    // force quit if args are null
    protected abstract void quitWebDriver(WebDriverFuture webDriverFuture, String reason);

    protected abstract WebDriver getWebDriver();

    protected abstract boolean isWebDriverInitialized();

    @Override
    public void run() {

        // Any exception ends this loop, so one failed request stops the whole worker, not just
        // that request.
        while(!stop.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // The 5-second limit lets stop and interrupt be rechecked while the queue is
                // empty. A null result means the poll timed out.
                WebDriverFuture webDriverFuture = config.getQueue().poll(5, TimeUnit.SECONDS);
                if (webDriverFuture != null) {
                    // A blank URL is a login-only request, accepted only when credentials were
                    // configured. Otherwise the exception below ends the loop.
                    if (StringUtils.isNotBlank(webDriverFuture.getUrl())) {
                        getEvaluatedJavascript(webDriverFuture);
                    } else if (webDriverSmartFormLogin != null) {
                        getSmartLoginCookies(webDriverFuture);
                    } else {
                        throw new RuntimeException("No valid action sent to web driver worker.");
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;

            } catch (Exception e) {
                LOG.error("Unexpected exception while trying to run web driver workerId={}", workerId, e);
                break;
            }
        }

        // Reached after every loop exit, including errors, so any driver that was created gets
        // quit.
        if (isWebDriverInitialized()) {
            if (stop.get()) {
                LOG.info("Stop received for workerId={}. Quitting web driver.", workerId);
            }
            quitWebDriver(null, null);
        }
    }

    /**
     * Appends one comma-separated line: timestamp, concrete subclass name, stopwatch ms, request
     * id, status, url. Example: a stopwatch at 1234 ms puts 1234 in the third field. An
     * IOException from the write is logged, not thrown.
     */
    protected void accessLog(String url, Stopwatch fileDownloadStopwatch, String requestId, String status) {
        try {
            StringBuilder logEntry = new StringBuilder();

            logEntry.append(LocalDateTime.now().toString());
            logEntry.append(",");
            logEntry.append(getClass().getSimpleName());
            logEntry.append(",");
            logEntry.append(fileDownloadStopwatch.elapsed(TimeUnit.MILLISECONDS));
            logEntry.append(",");
            logEntry.append(requestId);
            logEntry.append(",");
            logEntry.append(status);
            logEntry.append(",");
            logEntry.append(url);
            logEntry.append("\n");

            FileUtils.writeStringToFile(WEBDRIVER_ACCESS_LOG_FILE, logEntry.toString(), "UTF-8", true);

        } catch (IOException e) {
            LOG.error("Couldn't write to web driver access log", e);
        }
    }

    /**
     * Adds owner and group read and execute while keeping the existing bits, and writes only when
     * one of those four is missing. Does nothing on Windows. Failures surface as RuntimeException.
     */
    protected void makeExecutable(String path) {
        if (OSUtils.isWindows()) return;

        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(path));
            if (!perms.contains(PosixFilePermission.OWNER_EXECUTE) || !perms.contains(PosixFilePermission.GROUP_EXECUTE) ||
                    !perms.contains(PosixFilePermission.OWNER_READ) || !perms.contains(PosixFilePermission.GROUP_READ))
            {
                perms = new HashSet<>(perms); // to change we have to create this
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                perms.add(PosixFilePermission.OWNER_READ);
                perms.add(PosixFilePermission.GROUP_READ);

                if (new File(path).exists() == true) {
                    Files.setPosixFilePermissions(Paths.get(path), perms);
                } else {
                    throw new RuntimeException("Cannot set execute permission on " + path + ". Does not exist!");
                }

                LOG.info("Set {} to executable by owner and group", path);
            }
        } catch(IOException e) {
            throw new RuntimeException("Cannot get file permissions of " + path, e);
        }
    }

    /**
     * Without the request counter this is just the readyState wait. Otherwise it reads a
     * pending-request count from an attribute on the body element every 500 ms, until a zero ends
     * the wait or the maximum passes. A zero is ignored while no non-zero count has been seen and
     * the minimum wait has not passed. Example: min 2000, max 10000, reads of 0, 0, 3, 0 at 0,
     * 500, 1000 and 1500 ms. The first two zeros are ignored, and the zero at 1500 ms ends the
     * wait because a count of 3 was seen.
     */
    protected void waitForScriptAndAjaxRequestsToComplete(String url) {
        WebDriver webDriver = getWebDriver();

        if (!config.isUseRequestCounter()) {
            waitForReadyStateComplete(webDriver);
            return;
        }

        try {
            Long remainingAjaxConnections = null;
            boolean foundNonZeroPendingAjaxRequests = false;
            Stopwatch stopwatch = Stopwatch.createStarted();
            long curElapsed;

            while((curElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS)) <= config.getRequestCounterMaxWaitMs()) {

                // wait for 1 ms to ask this question!
                try {
                    // avoid a long default...
                    webDriver.manage().timeouts().implicitlyWait(1, TimeUnit.MILLISECONDS);

                    WebElement webElement = webDriver.findElement(By.tagName("body"));
                    if (webElement != null) {

                        String pendingRequestsAttr = webElement.getAttribute("_ixsadex_pending_requests");

                        // hopefully the request counter was injected correctly
                        if (StringUtils.isNotBlank(pendingRequestsAttr)) {
                            remainingAjaxConnections = Long.parseLong(pendingRequestsAttr);
                        } else {
                            // A missing or blank attribute counts as zero, so a page without the
                            // counter is left once the minimum wait has passed.
                            remainingAjaxConnections = 0L;
                        }
                    }

                } catch (Exception e) {
                    // ignore
                } finally {
                    // Runs even when the probe fails, so later lookups keep the configured
                    // implicit wait instead of 1 ms.
                    webDriver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
                }

                if (config.isDiagnosticMode()) {
                    LOG.info("Requestcounter on url={} returned remainingAjaxConnections={}, waitedSoFar={} ms", url, remainingAjaxConnections, curElapsed);
                }

                if (remainingAjaxConnections != null) {
                    if (remainingAjaxConnections <= 0) {
                        if (!foundNonZeroPendingAjaxRequests && curElapsed < config.getRequestCounterMinWaitMs()) {
                            // we have yet to see a non-zero pending ajax requests. maybe the page wasn't done loading that early. try again?
                            if (config.isDiagnosticMode()) {
                                LOG.info("On url={} requestcounter returned 0, but we have yet to see a non-zero pending ajax request and elaspedMs={} < requestCounterMinWaitMs={}", url, curElapsed, config.getRequestCounterMinWaitMs());
                            }
                        } else {
                            break;
                        }
                    } else {
                        foundNonZeroPendingAjaxRequests = true;
                    }
                }

                Thread.sleep(500);
            }

            if (config.isDiagnosticMode()) {
                if (remainingAjaxConnections == null) {
                    LOG.info("RequestCounter on url={} waited {} ms for ajax connections to finish loading but window._ixsadexWebConnectorPendingHttpRequests never returned any counters.", url, curElapsed);
                } else {
                    LOG.info("RequestCounter on url={} done waiting for pending ajax requests. Waited numSeconds={} out of the requestCounterMaxWaitMs={} and foundNonZeroPendingAjaxRequests={}.", url, curElapsed, config.getRequestCounterMaxWaitMs(), foundNonZeroPendingAjaxRequests);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns. run's loop sees the flag at its next check
            // and ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.info("Could not wait for pending ajax requests due to error", e);
        }
    }

    protected void waitForReadyStateComplete(WebDriver webDriver) {
        // WebDriverWait takes whole seconds, so the AJAX timeout is rounded up: 1500 ms gives 2 s
        // and 1000 ms gives 1 s. If readyState is not complete in time, until throws to the
        // caller.
        new WebDriverWait(webDriver, (config.getAjaxTimeoutMs() + 999) / 1000).until(
                (WebDriver wd) -> ((JavascriptExecutor) wd).executeScript("return document.readyState").equals("complete")
        );
    }

    /**
     * Unlike the queued login path, which puts an IOException on the future, this throws it
     * wrapped in a RuntimeException. Without credentials it does nothing.
     */
    protected void loginIfNeeded(WebDriver webDriver) {
        if (webDriverSmartFormLogin != null) {
            try {
                webDriverSmartFormLogin.loginIfNeeded(webDriver);
            } catch (IOException e) {
                throw new RuntimeException("Could not login using WebDriver", e);
            }
        }
    }
}
