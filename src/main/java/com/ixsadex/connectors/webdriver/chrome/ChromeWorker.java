/*
 * Starts a Chrome browser through ChromeDriver and fetches pages by running an external Chrome
 * remote interface tool against that browser's remote debugging port. The tool's tagged stdout is
 * parsed into page contents, a screenshot string and log lines. getEvaluatedJavascript first calls
 * getWebDriver, which creates the driver lazily with retries and finds the debugging port; only
 * then is the tool launched with that port. quitWebDriver clears both the driver and the port, so
 * the next request starts a fresh browser. The constructor checks the binaries it needs and makes
 * them executable once per JVM.
 */
package com.ixsadex.connectors.webdriver.chrome;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWorker extends WebDriverWorker {
  private static final Logger LOG = LoggerFactory.getLogger(ChromeWorker.class);

  /**
   * System.getProperty returns null when "var.dir" is unset, and new File(null) then throws, so
   * the property must be set before this class loads.
   */
  private static final File VAR_DIR = new File(System.getProperty("var.dir"));

  private static final File WORK_DIR = new File(VAR_DIR, "work");

  private static final File CHROMEDRIVER_LOG_FILE = new File(CONNECTORS_LOG_DIR, "chromedriver.log");

  public static final String REMOTE_DEBUGGING_PORT = "--remote-debugging-port=";

  /**
   * Markers that the tool's stdout lines carry; the reader thread in getEvaluatedJavascript sorts
   * each line by them.
   */
  public static final String LW_FUSION_ERROR = "[LW FUSION ERROR]";

  public static final String LW_FUSION_LOG = "[LW FUSION LOG]";

  public static final String LW_FUSION_PAGE_CONTENTS = "[LW FUSION PAGE CONTENTS]";

  public static final String LW_END_FUSION_PAGE_CONTENTS = "[LW END FUSION PAGE CONTENTS]";

  /**
   * The trailing space is part of the marker, so the replace also strips the space before the
   * screenshot data.
   */
  public static final String LW_FUSION_SCREENSHOT = "[LW FUSION SCREENSHOT] ";

  private final String chromeBinary;

  private final String chromeDriverBinary;

  /**
   * Appended after the fixed Chrome arguments each time a driver is built.
   */
  private final List<String> chromeExtraCommandLineArgs = Lists.newArrayList();

  private final File criJsEvalBinary;

  /**
   * Only the key true is ever used, so this map acts as a once-per-JVM flag for the chmod step in
   * the constructor.
   */
  private static final Map<Boolean, Boolean> EXECUTE_PERMISSIONS_ON_CHROME = new ConcurrentHashMap<>();

  private ChromeDriver driver;

  /**
   * Zero means unknown; getWebDriver sets it and quitWebDriver resets it.
   */
  private int remoteDebuggingPort;

  public ChromeWorker(WebDriverWorkerConfig config) {
    super(config);

    if (!CONNECTORS_LOG_DIR.exists()) {
      throw new RuntimeException("The connectors log directory " + CONNECTORS_LOG_DIR.getAbsolutePath() + " is missing.");
    }
    this.chromeBinary = getChromeBinary(config.getCustomChromeBinary());
    this.chromeDriverBinary = getChromeDriverBinary();
    this.criJsEvalBinary = getCriJsEvalBinary();
    // A null Chrome binary is allowed and falls back to ChromeDriver's default, but the tool has
    // no fallback and must be present.
    if (!criJsEvalBinary.exists()) {
      throw new RuntimeException("The cri js evaluator binary " + criJsEvalBinary.getAbsolutePath() + " is missing.");
    }

    if (StringUtils.isNotBlank(config.getChromeExtraCommandLineArgs())) {
      // Tokens are split on runs of whitespace, so "--a=1   --b" yields two arguments; any token
      // without a leading "--" fails the whole constructor.
      for (String extraCommandLineArg : config.getChromeExtraCommandLineArgs().split("\\s+")) {
        if (!StringUtils.startsWith(extraCommandLineArg, "--")) {
          throw new RuntimeException("Extra command line arguments must be of form --argname[=value]");
        }

        chromeExtraCommandLineArgs.add(extraCommandLineArg);
      }
    }

    // computeIfAbsent runs the lambda only while the key is absent, so only the first worker built
    // in this JVM marks the two binaries executable.
    EXECUTE_PERMISSIONS_ON_CHROME.computeIfAbsent(true, x -> {
      makeExecutable(chromeDriverBinary);
      makeExecutable(criJsEvalBinary.getAbsolutePath());

      return true;
    });
  }

  @Override
  protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
    // Called first so that Chrome is running and remoteDebuggingPort is known before the tool is
    // told which port to connect to.
    WebDriver webDriver = getWebDriver();

    if (!WORK_DIR.exists()) {
      throw new RuntimeException("Work directory does not exist: " + WORK_DIR.getAbsolutePath());
    }

    String url = webDriverFuture.getUrl();
    Stopwatch fileDownloadStopwatch = Stopwatch.createStarted();

    List<String> criCommandLine = Lists.newArrayList(criJsEvalBinary.getAbsolutePath(),
      "--port", String.valueOf(remoteDebuggingPort),
      "--url", url, "--requestCounterMinWaitMs", String.valueOf(config.getRequestCounterMinWaitMs()), "--requestCounterMaxWaitMs", String.valueOf(config.getRequestCounterMaxWaitMs()));
    if (config.isDiagnosticMode()) {
      criCommandLine.add("--diagnosticMode");
    }

    // The fullscreen flag is only passed along when a screenshot is requested.
    if (config.isTakeScreenshot()) {
      criCommandLine.add("--takeScreenshot");
      if (config.isScreenshotFullscreen()) {
        criCommandLine.add("--screenshotFullscreen");
      }
    }
    // Null config values are left off the command line so the tool uses its own defaults.
    if (config.getViewportWidth() != null) {
      criCommandLine.add("--viewportWidth");
      criCommandLine.add(config.getViewportWidth() + "");
    }
    if (config.getViewportHeight() != null) {
      criCommandLine.add("--viewportHeight");
      criCommandLine.add(config.getViewportHeight() + "");
    }

    if (config.getDeviceScaleFactor() != null) {
      criCommandLine.add("--deviceScaleFactor");
      criCommandLine.add(config.getDeviceScaleFactor() + "");
    }

    if (config.isSimulateMobile()) {
      criCommandLine.add("--mobile");
    }

    if (config.getMobileWidth() != null) {
      criCommandLine.add("--mobileWidth");
      criCommandLine.add(config.getMobileWidth() + "");
    }

    if (config.getMobileHeight() != null) {
      criCommandLine.add("--mobileHeight");
      criCommandLine.add(config.getMobileHeight() + "");
    }

    if (config.getUserAgent() != null) {
      criCommandLine.add("--userAgent");
      criCommandLine.add(config.getUserAgent());
    }

    try {
      if (config.isDiagnosticMode()) {
        LOG.info("Running {}", StringUtils.join(criCommandLine, " "));
      }
      // Written by the reader thread and read here after join, hence the atomic holder.
      AtomicReference<String> ss = new AtomicReference<>();
      Process p = new ProcessBuilder(criCommandLine).start();
      StringBuilder builder = new StringBuilder();

      // Drains stdout while the process runs so it cannot stall on a full pipe. The checks run in
      // a fixed order: the end marker first, then every line inside a contents block appended as
      // is (even if it holds a marker), then the start marker. For example "[LW FUSION PAGE
      // CONTENTS]", "<html>", "[LW END FUSION PAGE CONTENTS]" leaves "<html>" plus a line
      // separator in builder. Marker lines themselves are not kept.
      Thread programInputStreamReaderThread = new Thread(() -> {
        Scanner sc = new Scanner(p.getInputStream());
        boolean pageContentsStarted = false;
        while (sc.hasNextLine()) {
          String line = sc.nextLine();
          if (line.startsWith(LW_END_FUSION_PAGE_CONTENTS)) {
            pageContentsStarted = false;
          } else if (pageContentsStarted) {
            builder.append(line);
            builder.append(System.getProperty("line.separator"));
          } else if (line.startsWith(LW_FUSION_PAGE_CONTENTS)) {
            pageContentsStarted = true;
          } else if (line.contains(LW_FUSION_ERROR)) {
            LOG.error("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_ERROR, ""));
          } else if (line.contains(LW_FUSION_SCREENSHOT)) {
            // If several screenshot lines arrive, the last one wins.
            ss.set(line.replace(LW_FUSION_SCREENSHOT, ""));
          } else {
            // Any other line outside a contents block is logged, with the log marker removed if
            // present.
            LOG.info("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_LOG, ""));
          }
        }
      });

      programInputStreamReaderThread.start();

      // The tool gets the sum of both timeouts; with 10000 ms ajax and 20000 ms page load it has
      // 30000 ms to exit.
      if (p.waitFor(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS)) {
        // A non-zero exit is only logged; whatever output was collected is still returned as a
        // result.
        if (p.exitValue() != 0) {
          LOG.error("Got a non-OK exit code from {}", criJsEvalBinary);
        }

        // Waits for the reader to reach end of stream so builder and ss are complete before they
        // are read.
        programInputStreamReaderThread.join(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs());

        // The reported URL is the one the driver's browser reports, not the requested url.
        accessLog(webDriver.getCurrentUrl(), fileDownloadStopwatch, webDriverFuture.getRequestId(), "success");
        webDriverFuture.set(new WebDriverResult(webDriver.getCurrentUrl(), builder.toString(), ss.get()));

      } else {
        // On timeout the tool is killed and the future completes with null.
        p.destroy();
        accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
        webDriverFuture.set(null);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt status for the caller.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Any other failure, including a failed process start, is logged and the future completes
      // with null.
      LOG.info("Exception trying to fetch the page url={}, requestId={}",
        url, webDriverFuture.getRequestId(), e);
      webDriverFuture.set(null);
    }
  }


  @Override
  protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {
    if (driver != null) {
      driver.quit();
    }
    driver = null;
    // Reset so the next getWebDriver rediscovers the port of the new browser.
    remoteDebuggingPort = 0;
  }

  @Override
  protected WebDriver getWebDriver() {
    // A driver is built only on the first call or after quitWebDriver; otherwise the existing one
    // is reused.
    if (driver == null) {
      try {
        // Counts failed attempts so that a later success can be logged with how many tries it
        // took.
        AtomicInteger exceptionCount = new AtomicInteger(0);
        driver = (ChromeDriver) RetryerBuilder.newBuilder()
          .withRetryListener(new RetryListener() {
            @Override
            public <V> void onRetry(Attempt<V> attempt) {
              if (attempt.hasException()) {
                exceptionCount.incrementAndGet();
                LOG.error("Could not init web driver with dsId={}, workerId={} on attempt={}.",
                  config.getDsId(), workerId, attempt.getAttemptNumber(), attempt.getExceptionCause());

                // The callable assigns driver before the port lookup, so a failure after that
                // leaves a live browser; quitting it here lets the next attempt start clean.
                if (driver != null) {
                  try {
                    driver.quit();
                  } catch (Exception e) {
                    LOG.warn("Could not quit web driver for workerId={}", workerId, e);
                  }
                  driver = null;
                }

                // Leftover Chrome processes are found by the unique tag passed as --profiling-file
                // and killed.
                Set<Integer> processIdsThatMatch = OSUtils.getProcessIds("dsID_" + config.getDsId() + "_chrID_" + workerId);
                if (processIdsThatMatch != null) {
                  LOG.info("Killing existing process(es) created for workerId={} with PIDs={}",
                    workerId, processIdsThatMatch);
                  processIdsThatMatch.forEach(OSUtils::killPid);
                }
              }
            }
          })
          .retryIfException()
          .withWaitStrategy(WaitStrategies.fixedWait(Integer.parseInt(System.getProperty("chrome.webDriverRetry.waitSecs", "30")), TimeUnit.SECONDS))
          .withStopStrategy(StopStrategies.stopAfterAttempt(Integer.parseInt(System.getProperty("chrome.webDriverRetry.stopAfterAttempt", "10"))))
          .build()
          .call(() -> {
            // System properties are JVM-wide, so every worker shares these driver settings.
            System.setProperty("webdriver.chrome.driver", chromeDriverBinary);

            ChromeOptions options = new ChromeOptions();
            // The profiling-file tag has no other use here than to make this worker's Chrome
            // findable by its command line, e.g. dsId "ds1" and workerId 3 give
            // "dsID_ds1_chrID_3".
            options.addArguments("--enable-logging", "--v=1", "--no-sandbox",
              // This is used to find the remote debug port
              "--profiling-file=dsID_" + config.getDsId() + "_chrID_" + workerId, "--disable-bundled-ppapi-flash",
              "--mute-audio", "--hide-scrollbars"
            );
            options.addArguments(chromeExtraCommandLineArgs);

            if (chromeBinary != null) {
              options.setBinary(chromeBinary);
            }
            options.setHeadless(config.isHeadless());

            System.setProperty("webdriver.chrome.logfile", CHROMEDRIVER_LOG_FILE.getCanonicalPath());
            System.setProperty("webdriver.chrome.verboseLogging", String.valueOf(config.isDiagnosticMode()));

            Map<String, Object> prefs = new HashMap<>();
            prefs.put("profile.default_content_settings.popups", 0);
            prefs.put("plugins.plugins_disabled", "Adobe Flash Player");
            options.setExperimentalOption("prefs", prefs);
            if (StringUtils.isNotBlank(config.getProxy())) {
              options.addArguments("--proxy-server=" + config.getProxy());
            }

            // Off Windows, the driver service runs on any free port with TMPDIR set to the work
            // directory.
            if (OSUtils.isWindows()) {
              driver = new ChromeDriver(options);
            } else {
              driver = new ChromeDriver(new ChromeDriverService.Builder().usingAnyFreePort()
                  .withEnvironment(ImmutableMap.of("TMPDIR", WORK_DIR.getCanonicalPath())).build(), options);
            }
            List<String> chromeCommandLine = OSUtils.getCommandLinesFor("dsID_" + config.getDsId() + "_chrID_" + workerId);
            LOG.info("Web driver created for workerId={}. Command line of worker ID: {}",
              workerId, StringUtils.join(chromeCommandLine, ", "));
            if (chromeCommandLine.isEmpty()) {
              throw new RuntimeException("Couldn't get remote debug port for the chrome process with id \"dsID_" + config.getDsId() + "_chrID_" + workerId + "\"");
            }
            // Only the first matching process is inspected.
            String commandLine = chromeCommandLine.get(0);
            // A piece such as "--remote-debugging-port=9222" yields 9222; if none matches, the
            // port keeps its prior value.
            for (String commandLinePiece : commandLine.split("\\s+")) {
              if (commandLinePiece.startsWith(REMOTE_DEBUGGING_PORT)) {
                remoteDebuggingPort = Integer.parseInt(commandLinePiece.replace(REMOTE_DEBUGGING_PORT, ""));
                break;
              }
            }

            // The fallback reads the ports the process listens on and takes the first; the set's
            // order is not defined, so with several ports the pick is arbitrary.
            if (OSUtils.isNix() && remoteDebuggingPort == 0) {
              Set<Integer> ports = OSUtils.getPortsListenedToByProcess("dsID_" + config.getDsId() + "_chrID_" + workerId);

              if (ports.isEmpty()) {
                throw new RuntimeException("Couldn't get remote debug port for the chrome process with id \"dsID_" + config.getDsId() + "_chrID_" + workerId + "\"");
              } else {
                remoteDebuggingPort = ports.iterator().next();
              }
            }

            driver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
            driver.manage().timeouts().pageLoadTimeout(config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS);
            driver.manage().timeouts().setScriptTimeout(config.getAjaxTimeoutMs(), TimeUnit.MILLISECONDS);
            // A non-zero count means earlier attempts failed before this one succeeded.
            if (exceptionCount.get() > 0) {
              LOG.info("Was able to create new web driver dsId={} successfully after attemptNumber={}",
                config.getDsId(), exceptionCount.get());
            }
            return driver;
          });
      } catch (ExecutionException | RetryException e) {
        throw new RuntimeException("Failed to get a web driver", e);
      }
    }
    // Runs on every call, including calls that reuse an existing driver.
    loginIfNeeded(driver);
    return driver;
  }

  private String getChromeDriverBinary() {
    if (OSUtils.isWindows()) {
      return new File(VAR_DIR, "chromedriver.exe").getAbsolutePath();
    } else {
      return new File(VAR_DIR, "chromedriver").getAbsolutePath();
    }

  }

  /**
   * Lookup order is the custom path if it exists, then the platform copy under VAR_DIR, then null.
   * A custom path that does not exist falls back silently.
   */
  private String getChromeBinary(String customChromeBinary) {
    if (StringUtils.isNotBlank(customChromeBinary)) {
      File customChromeBinaryFile = new File(customChromeBinary);
      if (customChromeBinaryFile.exists()) {
        return customChromeBinaryFile.getAbsolutePath();
      }
    }

    if (OSUtils.isMac()) {
      File chromeBinaryFile = new File(VAR_DIR.getAbsolutePath() + "/Chromium.app/Contents/MacOS/Chromium");
      if (chromeBinaryFile.exists()) {
        return chromeBinaryFile.getAbsolutePath();
      }
    } else if (OSUtils.isWindows()) {
      File win32Path = new File(VAR_DIR, "chrome-win32");
      File chromeBinaryFile = new File(win32Path, "chrome.exe");
      if (chromeBinaryFile.exists()) {
        return chromeBinaryFile.getAbsolutePath();
      }
    } else {
      File linux64Path = new File(VAR_DIR, "chrome-linux64");
      File chromeBinaryFile = new File(linux64Path, "chrome");
      if (chromeBinaryFile.exists()) {
        return chromeBinaryFile.getAbsolutePath();
      }
    }

    return null;
  }

  /**
   * Any platform that is neither Mac nor Windows gets the Linux tool.
   */
  private File getCriJsEvalBinary() {
    if (OSUtils.isMac()) {
      return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-macos");
    } else if (OSUtils.isWindows()) {
      return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-win.exe");
    } else {
      return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-linux");
    }
  }

  @Override
  protected boolean isWebDriverInitialized() {
    // True from a successful getWebDriver until quitWebDriver.
    return driver != null;
  }
}
