/*
 * Declares the settings for rendering pages in a browser so that content produced by JavaScript
 * can be crawled. They cover whether to render at all and whether to render during form-style
 * login, a set of timeouts, the staged wait before page content is emitted, and browser,
 * screenshot and mobile-emulation options. Each accessor is a Model property described by schema
 * annotations, with display order 1 to 23. Most options only matter when crawlJS is on, and
 * several pairs depend on each other: the extra wait and its size delta, the request counter and
 * its two waits, and mobile simulation and its screen size.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface JavascriptEvaluationConfig extends Model {
  /**
   * This is the main switch. No default is declared, and the headless, screenshot and viewport
   * settings below are described as applying only when it is on.
   */
  @Property(title = "Evaluate Javascript", description = "Evaluate JavaScript on web pages when crawling. This makes it possible for the Web fetcher to extract content from pages that is only available after JavaScript has prepared the document, but it may make the crawl slower because JavaScript loading can be time consuming.", order = 1, hints = {"v1LegacyId:f.crawlJS"})
  @BooleanSchema
  Boolean crawlJS();

  /**
   * Relevant to credentials whose type is the smartForm value; other login types are unaffected.
   */
  @Property(title = "Evaluate JavaScript during SmartForms/SAML Login", description = "Evaluate JavaScript when doing SAML/SmartForm authentication. This is only applicable if you have specified a SmartForms/SAML Authentication element in the \"Crawl Authentication\" area.", order = 2, hints = {"v1LegacyId:f.jsEnabledAuth"})
  @BooleanSchema
  Boolean jsEnabledAuth();

  /**
   * The three timeouts each default to 20000 ms. The annotations set no bound, so the stated
   * maxima and the -1 meaning are not checked by this schema.
   */
  @Property(title = "Timeout", description = "The time to wait in milliseconds for a page load to complete. If the timeout is -1, page loads can be indefinite. Maximum: 180,000ms i.e. 3 minutes", order = 3, hints = {"v1LegacyId:f.jsPageLoadTimeout"})
  @NumberSchema(defaultValue = 20000)
  Integer jsPageLoadTimeout();

  /**
   * The 20000 ms default is below the 30000 ms maximum stated for this setting, unlike the two
   * 180000 ms limits around it.
   */
  @Property(title = "Script Timeout", description = "The time to wait in milliseconds wait for an asynchronous script to finish execution. If the timeout is -1, then the script will be allowed to run indefinitely. Maximum: 30,000ms", order = 4, hints = {"v1LegacyId:f.jsScriptTimeout"})
  @NumberSchema(defaultValue = 20000)
  Integer jsScriptTimeout();

  @Property(title = "AJAX Timeout", description = "The time in milliseconds after which an AJAX request will be ignored when considering whether all AJAX requests have completed. Maximum: 180,000ms i.e. 3 minutes", order = 5, hints = {"v1LegacyId:f.jsAjaxTimeout"})
  @NumberSchema(defaultValue = 20000)
  Integer jsAjaxTimeout();

  /**
   * This is the last of three waits in sequence: readyState complete, then no pending Ajax, then
   * this extra time. The default of 250 ms adds a quarter second per page.
   */
  @Property(title = "Extra time to wait for content after page load (ms)", description = "The JavaScript evaluation process will first wait for the DOM 'document.readyState' to be set to 'complete'; then it will wait until there are no more pending Ajax before emitting the page’s contents. Use this property to wait an additional number of milliseconds before emitting the contents. This gives background JavaScript routines a chance to finish rendering the page before the contents is emitted.", order = 6, hints = {"v1LegacyId:f.extraLoadTimeMs"})
  @NumberSchema(defaultValue = 250)
  Integer extraLoadTimeMs();

  /**
   * Ends the extra wait early once the content grows. With the default of 0, growth from 10000 to
   * 10001 characters is enough; with 500, the page must reach at least 10500.
   */
  @Property(title = "Stop waiting for extraLoadTimeMs if page size increases by this many bytes.", description = "This parameter is used when the \"Extra time to wait for content after page load (ms)\" parameter is > 0. It will stop the additional wait time if it sees the web page's content grows by at least this many characters. If set to 0 (the default) any increase in character count indicates the page load is finished.", order = 7, hints = {"v1LegacyId:f.extraPageLoadDeltaChars"})
  @NumberSchema(defaultValue = 0)
  Integer extraPageLoadDeltaChars();

  /**
   * Bounds how long shutdown may block before the process is killed. The default is 5000 ms.
   */
  @Property(title = "Web Driver Quit Timeout (milliseconds)", description = "The amount of time to wait for a web browser to quit before killing the browser process.", order = 8, hints = {"v1LegacyId:f.quitTimeoutMs", "advanced"})
  @NumberSchema(defaultValue = 5000)
  Integer quitTimeoutMs();

  /**
   * Defaults to true. The two waits that follow only take effect while it is on.
   */
  @Property(title = "Use Request Counter", description = "Use the request counter plugin to wait for all pending ajax requests to be complete before loading the page contents.", order = 9, hints = {"v1LegacyId:f.useRequestCounter"})
  @BooleanSchema(defaultValue = true)
  Boolean useRequestCounter();

  /**
   * Example with the defaults: a count of 0 seen within the first 750 ms does not end the wait.
   * Once any non-zero count has been seen, the next 0 ends it.
   */
  @Property(title = "Request counter min wait (ms)", description = "When the requestcounter is enabled, often early on the requestcount may say there are 0 pending requests... but there may still be ajax requests that haven't run yet. This parameter provides a certain time in milliseconds to wait for a non-zero count to be returned. If a requestcount is non-zero at any point, then the next requestcount = 0 is assumed to signify this page is done loading.", order = 10, hints = {"v1LegacyId:f.requestCounterMinWaitMs"})
  @NumberSchema(defaultValue = 750)
  Integer requestCounterMinWaitMs();

  /**
   * Upper bound on the counter wait. With the default of 20000 ms, a count that never reaches 0
   * stops the wait after twenty seconds.
   */
  @Property(title = "Request counter max wait (ms)", description = "The request counter plugin counts active ajax requests after a page was loaded until there are no more pending ajax requests. This parameter says how long to wait in milliseconds for the requestcount to go to 0 before giving up.", order = 11, hints = {"v1LegacyId:f.requestCounterMaxWaitMs"})
  @NumberSchema(defaultValue = 20000)
  Integer requestCounterMaxWaitMs();

  /**
   * The hidden hint keeps this setting out of view. It stays only so that older configurations
   * still pass validation.
   */
  @Property(title = "High Performance Mode", description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.", order = 12, hints = {"v1LegacyId:f.useHighPerfJsEval", "hidden"})
  @BooleanSchema
  Boolean useHighPerfJsEval();

  /**
   * Defaults to true, and the description requires it on servers without a desktop.
   */
  @Property(title = "Headless Browser", description = "Applicable only when \"Evaluate JavaScript\"  is selected, deselect this checkbox if you want to actually see browser windows display while fetchers process web pages. Otherwise, if selected, browsers will run in \"headless\" mode which means they will run in the background. If running on a server with no desktop interface, this must stay selected.", order = 13, hints = {"v1LegacyId:f.headlessBrowser"})
  @BooleanSchema(defaultValue = true)
  Boolean headlessBrowser();

  /**
   * Writes the screenshot to a field ending in _bin, so the index schema must map that suffix to a
   * binary type or indexing fails.
   */
  @Property(title = "Index a screenshot of rendered page", description = "Applicable only when \"Evaluate JavaScript\"  is selected, take a screenshot of the fully rendered page and index it. Screenshots will be indexed in a field called \"screenshot_bin\". You must make sure your schema specifies this field as a binary field or indexing will fail. To add this, go to System -> Solr Config -> Managed Schema then add <dynamicField indexed=\"true\" name=\"*_bin\" stored=\"true\" type=\"binary\"/>", order = 14, hints = {"v1LegacyId:f.takeScreenshot"})
  @BooleanSchema
  Boolean takeScreenshot();

  @Property(title = "Screenshots Full Screen", description = "When taking a screenshot, capture the full screen.", order = 15, hints = {"v1LegacyId:f.screenshotFullscreen"})
  @BooleanSchema
  Boolean screenshotFullscreen();

  /**
   * The width and height declare no schema default. The 800 by 600 values in the descriptions are
   * applied elsewhere.
   */
  @Property(title = "Viewport Width", description = "Set an optional browser viewport width. If not specified, will default to 800.", order = 16, hints = {"v1LegacyId:f.viewportWidth"})
  @NumberSchema
  Integer viewportWidth();

  @Property(title = "Viewport Height", description = "Set an optional browser viewport height. If not specified, will default to 600.", order = 17, hints = {"v1LegacyId:f.viewportHeight"})
  @NumberSchema
  Integer viewportHeight();

  /**
   * Declared as an Integer, so only whole-number scale factors can be set.
   */
  @Property(title = "Device Screen Factor", description = "Set an optional browser device screen factor.  If not specified, will default to 1 (no scaling).", order = 18, hints = {"v1LegacyId:f.deviceScreenFactor"})
  @NumberSchema
  Integer deviceScreenFactor();

  @Property(title = "Simulate mobile", description = "Simulate a mobile device", order = 19, hints = {"v1LegacyId:f.simulateMobile", "advanced"})
  @BooleanSchema
  Boolean simulateMobile();

  /**
   * The width and height are used only when simulateMobile is true, and neither declares a
   * default.
   */
  @Property(title = "Mobile screen width (Only used for simulate mobile)", description = "If simulate mobile is checked, this species the device's emulated screen width.", order = 20, hints = {"v1LegacyId:f.mobileScreenWidth", "advanced"})
  @NumberSchema
  Integer mobileScreenWidth();

  @Property(title = "Mobile screen height (Only used for simulate mobile)", description = "If simulate mobile is checked, this species the device's emulated screen height.", order = 21, hints = {"v1LegacyId:f.mobileScreenHeight", "advanced"})
  @NumberSchema
  Integer mobileScreenHeight();

  /**
   * This is kept for validation only, like useHighPerfJsEval, but it carries the advanced hint
   * instead of hidden.
   */
  @Property(title = "chromeBinaryPath", description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.", order = 22, hints = {"v1LegacyId:f.chromeBinaryPath", "advanced"})
  @StringSchema
  String chromeBinaryPath();

  /**
   * This is a single String rather than a list, so several arguments share one value.
   */
  @Property(title = "Google Chrome Extra Command Line Options", description = "Specify additional command line arguments to add to the chromium executable when it is run.", order = 23, hints = {"v1LegacyId:f.chromeExtraCommandLineArgs", "advanced"})
  @StringSchema
  String chromeExtraCommandLineArgs();
}
