/*
 * Logs a shared WebDriver session into a site and keeps that login for the shortest TTL among the
 * credentials. When the login is due, loginIfNeeded opens the first credential's login URL. With
 * JS auth enabled, it fills and submits forms through doFormLogin, submitFormIfPossible and
 * findAndSubmit, searching the page and then its frames. Otherwise it copies cookies from the
 * HttpClient cookie store into the browser. After a form login, the browser's cookies replace the
 * HttpClient store's contents, so both clients share one session.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.joda.time.Instant;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDriverSmartFormLogin {

  /**
   * Sets the fixed pause after each form submit and page load, in milliseconds, which defaults to
   * 2000.
   */
  public final static long SMART_FORM_LOGIN_EXTRA_WAIT_MS = Long.parseLong(System.getProperty("connectors.webdriver.smartFormLoginExtraWaitMs", "2000"));

  private final Logger logger = LoggerFactory.getLogger(WebDriverSmartFormLogin.class);
  /**
   * A parameter key starting with this marker names the submit button; its value, with the marker
   * removed, is the button's XPath.
   */
  public final String SUBMIT_BUTTON_XPATH = "::submitButtonXPath::";
  public final String WHEN_XPATH = "::whenXPath::";
  private final List<HttpCredential> credentials;
  private final long implicitWaitTimeout;
  private final long scriptTimeout;
  private final boolean diagnosticMode;
  /**
   * Holds -1 until the first login; after that, it holds the epoch milliseconds at which the last
   * login began.
   */
  private long latestLoginTTL = -1L;
  private Set<Cookie> latestCookies;
  private BasicCookieStore basicCookieStore;
  private boolean jsEnabledAuth;

  public WebDriverSmartFormLogin(List<HttpCredential> credentials, long implicitWaitTimeout, long scriptTimeout, boolean diagnosticMode, BasicCookieStore basicCookieStore, boolean jsEnabledAuth) {
    this.credentials = credentials;
    this.implicitWaitTimeout = implicitWaitTimeout;
    this.scriptTimeout = scriptTimeout;
    this.diagnosticMode = diagnosticMode;
    this.basicCookieStore = basicCookieStore;
    this.jsEnabledAuth = jsEnabledAuth;
  }

  // find the lowest ttl and use that; credentials without a ttl count as never expiring
  public long getLowestTTL(List<HttpCredential> credentials) {
    // Starts at Long.MAX_VALUE, so an empty list or a list with no TTLs yields Long.MAX_VALUE. For
    // example, TTLs of 3600000.0 and an absent one give 3600000.
    double lowestTTL = Long.MAX_VALUE;
    for (HttpCredential credential : credentials) {
      double credTtl;
      try {
        credTtl = credential.getTTL();
      } catch (NullPointerException e) {
        credTtl = Long.MAX_VALUE;
      }
      lowestTTL = Double.min(lowestTTL, credTtl);
    }
    return new Double(lowestTTL).longValue();
  }

  public void loginIfNeeded(WebDriver webDriver) throws IOException {
    // Locks on this instance, so concurrent callers sharing it cannot start two logins at once.
    synchronized (this) {
      // For example, a login start of 1,000,000, a TTL of 600,000 and a current time of 1,500,000
      // leave 100,000 ms. A negative value triggers a new login.
      final long ttlTimeRemaining = latestLoginTTL + getLowestTTL(credentials) - Instant.now().getMillis();
      if (latestLoginTTL == -1 || ttlTimeRemaining < 0) {
        // Cookies are cleared only on expiry, not on the first login.
        if (latestLoginTTL != -1) {
          logger.info("TTL has expired, clearing the cookie store of {} cookies", latestCookies == null ? 0 : latestCookies.size());
          webDriver.manage().deleteAllCookies();
          if (latestCookies != null) {
            latestCookies.clear();
          }
        }
        // Takes the timestamp before navigating, so the TTL counts from the start of the login.
        latestLoginTTL = Instant.now().getMillis();
        navigateToTheLoginLink(webDriver);
        // With JS auth enabled, each credential's forms are submitted in list order on the same
        // browser session.
        if (jsEnabledAuth) {
          for (int i = 0; i < credentials.size(); i++) {
            doFormLogin(webDriver, credentials.get(i), 0);
          }
        } else {
          setCookiesFromHttpClientToWebDriver(webDriver);
        }
        // Saves the browser cookies so the next expiry can report and clear them.
        latestCookies = webDriver.manage().getCookies();
      } else {
        if (diagnosticMode) {
          logger.info("Cookies have not expired the TTL. Cookies still have {} ms life remaining.", ttlTimeRemaining);
        }
      }
    }
  }

  private void navigateToTheLoginLink(WebDriver webDriver) {
    // An empty credential list skips navigation. Only the first credential's login URL is opened.
    if (!credentials.isEmpty()) {
      webDriver.get(credentials.get(0).getLoginLink());
      // Rounds the millisecond timeout up to whole seconds: 2500 becomes 3 and 0 stays 0.
      new WebDriverWait(webDriver, (scriptTimeout + 999) / 1000).until(
        (myt) -> ((JavascriptExecutor) myt).executeScript("return document.readyState").equals("complete"));
    }
  }

  private void doFormLogin(WebDriver webDriver, HttpCredential credential, int nthRetry) throws IOException {
    // Each parameter set maps field locators to the values to type, and each set is submitted in
    // turn on whatever page the previous one left.
    for (Map<String, String> params : credential.getMultiFormParams()) {
      try {

        boolean foundForm = submitFormIfPossible(webDriver, params);
        if (!foundForm) {
          // check for any frames that may contain the form we need
          List<WebElement> allFrames = findElements(webDriver, By.xpath("//iframe"), 5);
          allFrames.addAll(findElements(webDriver, By.xpath("//frame"), 5));
          for (WebElement nextFrame : allFrames) {
            try {
              logger.info("Switching to frame id={}, href={}", nextFrame.getAttribute("id"), nextFrame.getAttribute("href"));
              webDriver.switchTo().frame(nextFrame);
              foundForm = submitFormIfPossible(webDriver, params);
              if (foundForm) {
                break;
              }
            } finally {
              // Returns to the top document after every frame, so the next frame switch and the
              // later code start from the top level.
              webDriver.switchTo().defaultContent();
            }
          }
        }

        // A missing form is only logged; the remaining parameter sets still run.
        if (!foundForm) {
          StringBuilder formKeys = new StringBuilder();
          params.keySet().forEach((key) -> formKeys.append(" ").append(key));
          logger.info("Couldn't find the form with login parameters {} on the current page or any frames / iframes in the body.", formKeys);
        }

        if (diagnosticMode) {
          // more logging to help diagnose authentication problems
          logger.info("Raw form response: {}", webDriver.getPageSource());
          if (webDriver.manage().getCookies() != null) {
            for (Cookie cookie : webDriver.manage().getCookies()) {
              logger.info("Cookie from SmartLogin: {}", cookie.getValue());
            }
          }
        }

      } catch (WebDriverException e) {
        // The retry repeats every parameter set of the credential and completes the login itself,
        // so the outer loop does not continue afterwards.
        if (nthRetry == 2) {
          // nthRetry values 0, 1 and 2 give three attempts in total. A retry does not reload the
          // login URL.
          throw new IOException("Attempted form login to " + credential.getLoginLink() + " 3 times and failed, giving up", e);
        }
        logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
        nthRetry++;
        doFormLogin(webDriver, credential, nthRetry);
        return;
      }
    }

    // Runs only after every parameter set is done. On a retry, the recursive call does this
    // instead.
    basicCookieStore.clear();
    setCookiesFromWebDriverToHttpClient(webDriver);
  }

  @VisibleForTesting
  void setCookiesFromWebDriverToHttpClient(WebDriver webDriver) {
    // Copies each browser cookie's name, value, domain, expiry and path into the HttpClient store.
    webDriver.manage().getCookies().forEach((c) -> {
      BasicClientCookie newCookie = new BasicClientCookie(c.getName(), c.getValue());
      newCookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true");
      newCookie.setDomain(c.getDomain());
      newCookie.setExpiryDate(c.getExpiry());
      newCookie.setPath(c.getPath());
      basicCookieStore.addCookie(newCookie);
    });
  }

  @VisibleForTesting
  void setCookiesFromHttpClientToWebDriver(WebDriver webDriver) {
    // Clears the browser first, so it ends up holding only the store's cookies; a cookie that
    // fails to add is logged and skipped.
    webDriver.manage().deleteAllCookies();
    basicCookieStore.getCookies().forEach((c) -> {
      try {
        webDriver.manage().addCookie(new Cookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(), c.getExpiryDate(), c.isSecure()));
      } catch (Exception e) {
        // log the exception and keep going with the remaining cookies
        logger.error("Could not add cookie name={} from domain={} to WebDriver due to error.", c.getName(), c.getDomain(), e);
      }
    });
  }

  /**
   * The prefix picks the locator type and is removed with replace. For example, ";;BY_ID;;user"
   * becomes By.id("user"), and a key with no prefix is treated as a name.
   */
  private By getByFromFieldName(String fieldName) {
    if (fieldName.startsWith(";;BY_XPATH;;")) {
      return By.xpath(fieldName.replace(";;BY_XPATH;;", ""));
    } else if (fieldName.startsWith(";;BY_ID;;")) {
      return By.id(fieldName.replace(";;BY_ID;;", ""));
    } else if (fieldName.startsWith(";;BY_NAME;;")) {
      return By.name(fieldName.replace(";;BY_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CLASS_NAME;;")) {
      return By.className(fieldName.replace(";;BY_CLASS_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CSS_SELECTOR;;")) {
      return By.cssSelector(fieldName.replace(";;BY_CSS_SELECTOR;;", ""));
    } else {
      // by default do by name
      return By.name(fieldName);
    }
  }

  private boolean submitFormIfPossible(WebDriver webDriver, Map<String, String> params) {
    // try each form tag on the page first, then fall back to the whole page
    List<WebElement> allForms = findElements(webDriver, By.xpath("//form"), 1);
    for (WebElement nextForm : allForms) {
      if (findAndSubmit(webDriver, params, nextForm)) {
        return true;
      }
    }
    return findAndSubmit(webDriver, params, null);
  }

  /**
   * Fills every field it can find and counts the hits in numFound. It submits once at least one
   * field was filled, and returns false without submitting when none were.
   */
  private boolean findAndSubmit(WebDriver webDriver, Map<String, String> params, WebElement nextForm) {
    String submitButtonXPath = null;
    int numFound = 0;
    for (String nextParamName : params.keySet()) {
      if (nextParamName.startsWith(SUBMIT_BUTTON_XPATH)) {
        submitButtonXPath = params.get(nextParamName).replace(SUBMIT_BUTTON_XPATH, "");
      } else if (!StringUtils.isEmpty(nextParamName)) {
        By by = null;
        if (nextParamName.startsWith(WHEN_XPATH)) {
          // The leading "::" makes the first part empty. For example,
          // "::whenXPath:://div[@id='q']::text::City?::;;BY_CLASS_NAME;;answer" splits into six
          // parts: "", the marker, the XPath, "text", "City?" and the locator.
          String[] whenSplit = nextParamName.split("::");
          if (whenSplit.length < 6) {
            throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
          }
          String whenXpath = whenSplit[2];
          String attributeNameOrText = whenSplit[3];
          String whenValue = whenSplit[4];
          // Accepts only "text" exactly or a value starting with "@".
          if (StringUtils.isEmpty(attributeNameOrText) || (!"text".equals(attributeNameOrText) && !attributeNameOrText.startsWith("@"))) {
            throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
          }
          // the 6th element identifies the field to set when the condition holds
          String fieldByName = whenSplit[5];
          boolean itMatches = false;
          WebElement checkAgainst = getElementIfPresent(webDriver, nextForm, By.xpath(whenXpath), 1);
          if (checkAgainst != null) {
            if (StringUtils.equalsIgnoreCase(attributeNameOrText, "text")) {
              // Compares the element's trimmed text with the trimmed value, ignoring case.
              itMatches = checkAgainst.getText() != null && StringUtils.equalsIgnoreCase(checkAgainst.getText().trim(), whenValue.trim());
            } else if (attributeNameOrText.startsWith("@")) {
              String attrName = attributeNameOrText.substring(1);
              // Compares the named attribute with the trimmed value, ignoring case.
              itMatches = StringUtils.equalsIgnoreCase(checkAgainst.getAttribute(attrName), whenValue.trim());
            }
            if (itMatches) {
              by = getByFromFieldName(fieldByName);
            }
          }
        } else {
          by = getByFromFieldName(nextParamName);
        }
        // by stays null when a condition fails or its element is absent, so that entry is skipped
        // and not counted.
        if (by != null) {
          WebElement inputElement = getElementIfPresent(webDriver, nextForm, by, 1);
          if (inputElement != null) {
            inputElement.click();
            inputElement.clear();
            // Types the value stored under the original key, so for a conditional entry the answer
            // is that entry's value.
            inputElement.sendKeys(params.get(nextParamName));
            numFound++;
          }
        }
      }
    }
    // Inside a form with a button XPath, the button is looked up within the form and clicked.
    // Inside a form without one, form.submit() is used. With no form, the button is clicked from
    // the page, or an error is logged if there is no XPath. Every branch then waits and returns
    // true.
    if (numFound != 0) {
      if (submitButtonXPath != null || nextForm == null) {
        if (nextForm != null) {
          // scope to the form element
          nextForm.findElement(By.xpath(submitButtonXPath)).click();
        } else if (submitButtonXPath != null) {
          webDriver.findElement(By.xpath(submitButtonXPath)).click();
        } else {
          logger.error("Input fields found, but not wrapped in a form tag. Need a submit button XPath to perform login.");
        }
      } else {
        nextForm.submit();
      }
      // Waits for the new page to finish loading, then pauses for the fixed extra time.
      new WebDriverWait(webDriver, (scriptTimeout + 999) / 1000).until(
        (myt) -> ((JavascriptExecutor) myt).executeScript("return document.readyState").equals("complete"));
      try {
        Thread.sleep(SMART_FORM_LOGIN_EXTRA_WAIT_MS);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
      if (diagnosticMode) {
        logger.info("Cookies available after SmartFormLogin: {}", webDriver.manage().getCookies());
      }
      return true;
    }
    return false;
  }

  private String getInvalidWhenXPathErrorMessage(String nextParamName) {
    return "A ::whenXPath:: form param was found " + nextParamName + " But it is malformed. When using this param, it expects:\n" +
      "  ::WhenXPath::XPath of element to check against::Either @attributeToCheckAgainst or text to check against the text of the element::Value To Match::The field name/id/xpath to set if the conditional is true\n" +
      "  Example: ::WhenXPath:://div[@id='theQuestion']::text::What city were you born in?::;;BY_CLASS_NAME;;answer";
  }

  /**
   * Lowers the implicit wait to waitSecs for this lookup and always restores it to
   * implicitWaitTimeout converted to whole seconds, so 1500 ms becomes 1. Returns null when no
   * element matches, and searches within the form when one is given.
   */
  protected WebElement getElementIfPresent(WebDriver driver, WebElement form, By selector, int waitSecs) {
    driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
    logger.debug("Is element present" + selector);
    try {
      if (form == null) {
        return driver.findElement(selector);
      } else {
        return form.findElement(selector);
      }
    } catch (NoSuchElementException e) {
      logger.debug("Couldn't find element " + selector);
      return null;
    } finally {
      driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
    }
  }

  /**
   * Uses the same temporary implicit wait; Selenium's findElements returns an empty list, not an
   * exception, when nothing matches.
   */
  protected List<WebElement> findElements(WebDriver driver, By selector, int waitSecs) {
    driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
    logger.debug("Is element present" + selector);
    try {
      return driver.findElements(selector);
    } finally {
      driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
    }
  }

}
