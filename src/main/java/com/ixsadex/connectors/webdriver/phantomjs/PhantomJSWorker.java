/*
 * Fetches pages through a lazily started PhantomJS driver and hands each page's final URL and
 * source to the caller's future. getEvaluatedJavascript loads the URL under an outer time limit,
 * then waits either for a page flag or for the document ready state before reading the page.
 * getWebDriver builds the driver on first use with capabilities and command-line arguments from
 * the config, and quitWebDriver tears it down and resets the field so the next call starts fresh.
 * A static map shared by all instances makes the binary executable only once per JVM.
 */
package com.ixsadex.connectors.webdriver.phantomjs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhantomJSWorker extends WebDriverWorker {


  /**
   * Null until getWebDriver creates it; quitWebDriver sets it back to null, so one driver is
   * reused across requests until it is quit.
   */
  protected PhantomJSDriver driver;

  private static final Logger LOG = LoggerFactory.getLogger(PhantomJSWorker.class);

  public static final String WAIT_FOR_AJAX_JS = "phantomjs-wait-for-ajax.js";

  private static final File PHANTOMJS_LOG_FILE = new File(CONNECTORS_LOG_DIR, "phantomjs.log");
  private String phantomJsBinary;
  private String waitForAjaxJavascript;
  /**
   * Used only as a once-only flag: the key true is computed on the first construction, and later
   * workers skip makeExecutable.
   */
  private static final Map<Boolean, Boolean> EXECUTE_PERMISSIONS_ON_PHANTOMJS = new ConcurrentHashMap<>();


  public PhantomJSWorker(WebDriverWorkerConfig config) {
    super(config);

    // Dropping a trailing separator keeps derived paths clean, e.g. "/opt/assets/" becomes
    // "/opt/assets" rather than yielding "/opt/assets//phantomjs".
    String trimmedAssetsPath = StringUtils.removeEnd(config.getAssetsDirPath(), File.separator);
    phantomJsBinary = getPhantomJsBinary(trimmedAssetsPath);

    // ConcurrentHashMap.computeIfAbsent runs the mapping atomically, so concurrent constructors do
    // not both run makeExecutable.
    EXECUTE_PERMISSIONS_ON_PHANTOMJS.computeIfAbsent(true, x -> {
      makeExecutable(phantomJsBinary);
      return true;
    });

    final String waitForAjaxJavascriptPath = trimmedAssetsPath + File.separator + "phantomjs" + File.separator + WAIT_FOR_AJAX_JS;
    try {
      // Read once per worker; a read failure aborts construction, so a worker never exists without
      // the script.
      waitForAjaxJavascript = FileUtils.readFileToString(new File(waitForAjaxJavascriptPath), "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException("Could not find phantom js script " + waitForAjaxJavascriptPath);
    }

  }

  @Override
  protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
    final Stopwatch fileDownloadStopwatch = Stopwatch.createStarted();
    final String url = webDriverFuture.getUrl();
    try {
      // The outer limit is 1.5 times the page-load timeout, e.g. 10000 ms gives 15000 ms, so the
      // driver's own page-load timeout normally fires first and this limit only catches a driver
      // that stops responding.
      if (timedCall(() -> {
        getWebDriver().get(url);
        return true;
      }, config.getPageLoadTimeoutMs() + config.getPageLoadTimeoutMs() / 2, TimeUnit.MILLISECONDS)) {
        try {
          if (config.isUseRequestCounter()) {
            // WebDriverWait takes seconds, and adding 999 rounds up, e.g. 2500 ms becomes 3 s. The
            // condition compares against the string "true", so a boolean true returned by the
            // script would not end the wait.
            new WebDriverWait(driver, (config.getAjaxTimeoutMs() + 999) / 1000).until(wd ->
                "true".equals(((JavascriptExecutor) wd).executeScript("return window.lwFusionPageLoadVar"))
            );
          } else {
            waitForReadyStateComplete(driver);
          }

          doExtraPageLoadIfApplicable(url);

          webDriverFuture.set(new WebDriverResult(getWebDriver().getCurrentUrl(), getWebDriver().getPageSource()));
          accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "success");

        } catch (InterruptedException ie) {
          // The interrupt flag is restored, and whatever page is loaded so far is still delivered,
          // logged as interrupted.
          Thread.currentThread().interrupt();
          webDriverFuture.set(new WebDriverResult(getWebDriver().getCurrentUrl(), getWebDriver().getPageSource()));
          accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "interrupted");
        }
      }
    } catch (TimeoutException e) {
      // this timeout exception comes from timed call
      webDriverFuture.set(null);
      // The future is completed with null before quitting, so the caller is not held up by a slow
      // quit.
      quitWebDriver(webDriverFuture, url);

      accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
    } catch (org.openqa.selenium.TimeoutException t) {
      // Here the driver answered with its own page-load timeout, so it is kept for reuse rather
      // than quit.
      LOG.info("Graceful timeout of {} ms reached while trying to fetch the page url={}, requestId={}",
          config.getPageLoadTimeoutMs(), url, webDriverFuture.getRequestId());

      accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Any other failure is logged with its stack trace and the driver is kept.
      LOG.info("Exception trying to fetch the page url={}, requestId={}", url, webDriverFuture.getRequestId(), e);
      accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "error");

    }
  }

  @Override
  protected boolean isWebDriverInitialized() {
    return driver != null;
  }

  @Override
  protected WebDriver getWebDriver() {
    if (driver == null) {

      DesiredCapabilities capabilities = new DesiredCapabilities();
      capabilities.setJavascriptEnabled(true);
      if (config.getUserAgent() != null) {
        capabilities.setCapability("phantomjs.page.settings.userAgent", config.getUserAgent());
      }
      capabilities.setCapability("takesScreenshot", false);

      // This path carries the data source id and the worker id onto the PhantomJS command line;
      // quitWebDriver later searches running processes for "phantomWorkerID_" plus the worker id
      // to kill a frozen instance.
      String guidKey = System.getProperty("java.io.tmpdir") + File.separator + "dsID_" + config.getDsId() + "_phantomWorkerID_" + workerId;

      // unique offline storage path per data source and worker
      List<String> cliArgs = Lists.newArrayList(
          "--web-security=false",
          "--ssl-protocol=any",
          "--webdriver-logfile=" + PHANTOMJS_LOG_FILE.getAbsolutePath(),
          "--offline-storage-path=" + guidKey
      );

      if (config.isDiagnosticMode()) {
        cliArgs.add("--webdriver-loglevel=DEBUG");
      }
      if (StringUtils.isNotBlank(config.getProxy())) {
        cliArgs.add("--proxy=" + config.getProxy());
      }
      capabilities.setCapability(PhantomJSDriverService.PHANTOMJS_CLI_ARGS, cliArgs.toArray(new String[]{}));

      capabilities.setCapability(PhantomJSDriverService.PHANTOMJS_EXECUTABLE_PATH_PROPERTY, phantomJsBinary);

      driver = new PhantomJSDriver(capabilities);
      // Placeholders in the script are replaced with the config's wait bounds and log level before
      // it runs in the PhantomJS context.
      if (config.isUseRequestCounter()) {
        // install the ajax request counter script in PhantomJS
        driver.executePhantomJS(
            waitForAjaxJavascript.replace("$$REQUEST_COUNTER_MIN_WAIT$$", String.valueOf(config.getRequestCounterMinWaitMs()))
                .replace("$$REQUEST_COUNTER_MAX_WAIT$$", String.valueOf(config.getRequestCounterMaxWaitMs()))
                .replace("$$LOG_LEVEL$$", config.isDiagnosticMode() ? "debug" : "info"));
      }

      // set all the timeouts
      driver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
      // This is the graceful limit that raises Selenium's TimeoutException;
      // getEvaluatedJavascript's outer limit is set 50 percent beyond it.
      driver.manage().timeouts().pageLoadTimeout(config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS);
      driver.manage().timeouts().setScriptTimeout(config.getAjaxTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    // Runs on every call, not only when the driver is created.
    loginIfNeeded(driver);

    return driver;
  }


  @Override
  protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {

    try {
      // driver.quit() is bounded by the quit timeout. The log message repeats the 1.5 times
      // page-load figure used by getEvaluatedJavascript, and a blank url suppresses all logging
      // here.
      if (timedCall(() -> {
        if (StringUtils.isNotBlank(url)) {
          LOG.info("Selenium didn't respond after {} ms while requesting url={}, requestId={}. Doing a call to driver.quit() and waiting up to {} ms", config.getPageLoadTimeoutMs() + config.getPageLoadTimeoutMs() / 2, url, webDriverFuture.getRequestId(), config.getQuitTimeoutMs());
        }
        driver.quit();
        return true;
      }, config.getQuitTimeoutMs(), TimeUnit.MILLISECONDS)) {
        if (StringUtils.isNotBlank(url)) {
          LOG.info("Selenium driver.quit() succeeded for request to url={}, requestId={}.", url, webDriverFuture.getRequestId());
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // this phantom binary may now be orphaned since the driver.quit() didn't work

      if (StringUtils.isNotBlank(url)) {
        LOG.info("Selenium driver.quit() for url={}, requestId={} did not respond after {} ms. Killing process.", url,
            webDriverFuture.getRequestId(), config.getQuitTimeoutMs());
      }
      // Fallback when quit fails or hangs: processes are matched on the worker-specific fragment
      // of the offline storage path argument.
      Set<Integer> processIdsThatMatch = OSUtils.getProcessIds("phantomWorkerID_" + workerId);
      if (processIdsThatMatch != null) {
        processIdsThatMatch.forEach(OSUtils::killPid);
      } else {
        LOG.warn("Couldn't find a frozen phantomjs binary with argument --{} which may result in an orphaned firefox process.", workerId);
      }
    }
    // Reset in every outcome, including a forced kill, so the next getWebDriver call builds a new
    // driver.
    driver = null;
  }

  /**
   * Picks the per-OS binary under assets/phantomjs/<os>/bin. For example, on Linux "/opt/assets"
   * gives "/opt/assets/phantomjs/linux/bin/phantomjs", and only Windows adds ".exe".
   */
  private String getPhantomJsBinary(String assetsDirPath) {
    if (OSUtils.isMac()) {
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "osx" + File.separator + "bin" + File.separator + "phantomjs";
    } else if (OSUtils.isWindows()) {
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "windows" + File.separator + "bin" + File.separator + "phantomjs.exe";
    } else {
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "linux" + File.separator + "bin" + File.separator + "phantomjs";
    }
  }


}
