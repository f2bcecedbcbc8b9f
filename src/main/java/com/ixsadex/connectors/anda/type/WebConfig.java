/*
 * Declares the configuration schema of a web crawling connector, using annotations on WebConfig
 * and its nested WebProperties, and the string constants give each setting its key, title,
 * description and default as plain strings, even for numbers and booleans. WebConfig holds a
 * parserId and one WebProperties instance, and getProperties returns that instance typed as
 * WebProperties. Most settings get the schema name "f." plus a key constant. The group annotation
 * arranges these names, together with names pulled in by reference from shared metadata classes,
 * into labeled UI sections. Override annotations at both levels change the defaults, descriptions
 * or hints of inherited or referenced properties without declaring them again.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import crawler.common.tokenauth.AccessTokenConfig;

import java.util.List;

/**
 * The type, title and description literals here equal TYPE, TITLE and DESCRIPTION below, but
 * nothing ties them together, so editing one side leaves the other unchanged. The overrides give
 * the inherited category and type_description properties this connector's values, and make
 * "_system" the default for the parserId field declared further down.
 */
@Annotations.Schema(
    type = "Web-connector",
    title = "Web",
    description = "Connector for websites and web-based content resources."
)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Web"),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = "Connector for websites and web-based content resources."),
    @Annotations.SchemaPropertyOverride(field = "parserId", defaultValue = "_system")
})
public class WebConfig extends BaseConfig {

  // Identity constants for callers outside the schema annotations; TYPE_DESCRIPTION is the same
  // String instance as DESCRIPTION, so the two can never differ.
  public static final String TYPE = "Web-connector";
  public static final String CATEGORY = "Web";
  public static final String TITLE = "Web";
  public static final String DESCRIPTION = "Connector for websites and web-based content resources.";
  public static final String TYPE_DESCRIPTION = DESCRIPTION;

  // Each setting follows one pattern: _PROP is the key that appears after "f." in the schema name,
  // _TITLE and _DESC are shown in the UI, and _DEFAULT is a string default. 4194304 is 4 × 1024 ×
  // 1024, so a document is capped at 4 MiB unless changed.
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
  public static final String MAX_SIZE_BYTES_TITLE = "Max file size (bytes)";
  public static final String MAX_SIZE_BYTES_DESC = "Maximum size, in bytes, of a document to fetch.";
  public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";

  // 10000 ms gives each request ten seconds to get a server response.
  public static final String TIMEOUT_MS_PROP = "timeoutMS";
  public static final String TIMEOUT_MS_TITLE = "Connection timeout (ms)";
  public static final String TIMEOUT_MS_DESC = "Time in milliseconds to wait for server response.";
  public static final String TIMEOUT_MS_DEFAULT = "10000";

  // The default "0" matches the field's NumberProperty minimum of 0. Going by the description, a
  // value of 3 lets a failing request be sent up to four times in all, one try and three retries.
  public static final String REQUEST_RETRY_COUNT_PROP = "requestRetryCount";
  public static final String REQUEST_RETRY_COUNT_TITLE = "Request Retry Count";
  public static final String REQUEST_RETRY_COUNT_DESC = "If an http request fails, retry up to this many times before giving up. " +
      "If set to 0, requests will not be retried. This is useful in situations where your crawls are failing with errors like " +
      "\"The target server failed to respond\".";
  public static final String REQUEST_RETRY_COUNT_DEFAULT = "0";

  // Used only when the HTTP headers declare no charset; the default "UTF-8" is a standard Java
  // charset name.
  public static final String DEFAULT_CHAR_SET_PROP = "defaultCharSet";
  public static final String DEFAULT_CHAR_SET_TITLE = "Default character set";
  public static final String DEFAULT_CHAR_SET_DESC = "Default character set to use when one is not declared in the HTTP headers.";
  public static final String DEFAULT_CHAR_SET_DEFAULT = "UTF-8";

  // The matching DEFAULT_MIME_TYPE_DEFAULT is declared after the obeyCharSet block rather than
  // here, so when renaming this setting search for all four names.
  public static final String DEFAULT_MIME_TYPE_PROP = "defaultMIMEType";
  public static final String DEFAULT_MIME_TYPE_TITLE = "Default MIME type";
  public static final String DEFAULT_MIME_TYPE_DESC = "Default MIME type to use when one is not declared in the HTTP headers.";

  // Controls whether a charset sent by the server takes part in parsing; when false the
  // description says the charset is guessed instead. The schema name is "f.obeyCharSet", taken
  // from the annotation on the field.
  public static final String OBEY_CHAR_SET_PROP = "obeyCharSet";
  public static final String OBEY_CHAR_SET_TITLE = "Obey server-supplied charset";
  public static final String OBEY_CHAR_SET_DESC = "Use the encoding sent by the web server (if any) when parsing " +
      "content. If unset, Fusion will try to guess the character set when parsing.";
  public static final String OBEY_CHAR_SET_DEFAULT = "true";

  public static final String DEFAULT_MIME_TYPE_DEFAULT = "application/octet-stream";

  // Listed sitemap URLs feed link discovery only; by the description, rules found inside a sitemap
  // are ignored.
  public static final String SITEMAP_URLS_PROP = "sitemapURLs";
  public static final String SITEMAP_URLS_TITLE = "Sitemap URLs";
  public static final String SITEMAP_URLS_DESC = "URLs for sitemaps, to be used a basis for link discovery. " +
      "Rules found in sitemaps will not be processed.";

  // Bound as one String rather than a list, with the "lengthy" hint for a multi-line editor; by
  // the description, each line holds one start link.
  public static final String BULK_START_LINKS_PROP = "bulkStartLinks";
  public static final String BULK_START_LINKS_TITLE = "Bulk Start Links";
  public static final String BULK_START_LINKS_DESC = "If a large number of start links must be defined, you can provide them here. One link per line.";

  // No title or description constants exist for this key; the field uses the key itself as its
  // title and NOT_IN_USE_DESCRIPTION as its text, and is hidden.
  public static final String CREDENTIALS_FILE_PROP = "credentialsFile";

  // Defaults to "false", so link URLs are queued exactly as written unless this is switched on.
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_PROP = "appendTrailingSlashToLinks";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_TITLE = "Add trailing slash to link URLs";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DESC = "If true, a trailing '/' will be added to link URLs when the URL does not end in a dot ('.').";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT = "false";

  public static final String DISCARD_LINK_URL_QUERIES_PROP = "discardLinkURLQueries";
  public static final String DISCARD_LINK_URL_QUERIES_TITLE = "Discard queries in link URLs";
  public static final String DISCARD_LINK_URL_QUERIES_DESC = "If true, query parameters found in URLs will be removed before being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_QUERIES_DEFAULT = "false";

  // Defaults to "true", so links that differ only by anchor fall together into one queued URL.
  public static final String DISCARD_LINK_URL_ANCHORS_PROP = "discardLinkURLAnchors";
  public static final String DISCARD_LINK_URL_ANCHORS_TITLE = "Discard anchors in link URLs";
  public static final String DISCARD_LINK_URL_ANCHORS_DESC = "If true, anchors found in URLs will be removed before being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_ANCHORS_DEFAULT = "true";

  // Changes the order of steps: when true, links are pulled before the include and exclude element
  // filters run, so links inside elements that later get filtered out are still discovered.
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_PROP = "scrapeLinksBeforeFiltering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_TITLE = "Scrape links before filtering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DESC = "If true, links will be extracted from documents before any other document processing has ocurred. By default, links are extracted after all other document processing.";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT = "false";

  // The master switch for the JavaScript group. jsEnabledAuth, headlessBrowser and takeScreenshot
  // all describe themselves as applying only when this is on.
  public static final String CRAWL_JS_PROP = "crawlJS";
  public static final String CRAWL_JS_TITLE = "Evaluate Javascript";
  public static final String CRAWL_JS_DESC = "Evaluate JavaScript on web pages when crawling. This makes it possible for the Web fetcher to extract content from pages that is only available after JavaScript has prepared the document, but it may make the crawl slower because JavaScript loading can be time consuming.";
  public static final String CRAWL_JS_DEFAULT = "false";

  // By its description this applies only together with a SAML/Smart Form entry, which is the
  // samlAuthCredentials list in WebProperties.
  public static final String JS_ENABLED_AUTH_PROP = "jsEnabledAuth";
  public static final String JS_ENABLED_AUTH_TITLE = "Evaluate JavaScript during SmartForms/SAML Login";
  public static final String JS_ENABLED_AUTH_DESC = "Evaluate JavaScript when doing SAML/SmartForm authentication. This is only applicable if you have specified a SmartForms/SAML Authentication element in the \"Crawl Authentication\" area.";
  public static final String JS_ENABLED_AUTH_DEFAULT = "false";

  // The page load, AJAX and script timeouts share the default 20000 ms and the field range -1 to
  // 180000. 180000 ms is three minutes, and per the descriptions -1 removes the limit.
  public static final String JS_TIMEOUT_PROP = "jsPageLoadTimeout";
  public static final String JS_TIMEOUT_TITLE = "Timeout";
  public static final String JS_TIMEOUT_DESC = "The time to wait in milliseconds for a page load to complete. If the timeout is -1, page loads can be indefinite. Maximum: 180,000ms i.e. 3 minutes";
  public static final String JS_TIMEOUT_DEFAULT = "20000";

  public static final String JS_AJAX_TIMEOUT_PROP = "jsAjaxTimeout";
  public static final String JS_AJAX_TIMEOUT_TITLE = "AJAX Timeout";
  public static final String JS_AJAX_TIMEOUT_DESC = "The time in milliseconds after which an AJAX request will be ignored when considering whether all AJAX requests have completed. Maximum: 180,000ms i.e. 3 minutes";
  public static final String JS_AJAX_TIMEOUT_DEFAULT = "20000";

  public static final String JS_SCRIPT_TIMEOUT_PROP = "jsScriptTimeout";
  public static final String JS_SCRIPT_TIMEOUT_TITLE = "Script Timeout";
  public static final String JS_SCRIPT_TIMEOUT_DESC = "The time to wait in milliseconds wait for an asynchronous script to finish execution. If the timeout is -1, then the script will be allowed to run indefinitely. Maximum: 30,000ms";
  public static final String JS_SCRIPT_TIMEOUT_DEFAULT = "20000";

  // Declared before its _PROP constant, unlike most settings. The default 5000 ms is how long the
  // browser gets to quit before its process is killed, and the field allows -1 up to 9999999.
  public static final String QUIT_TIMEOUT_DEFAULT = "5000";
  public static final String QUIT_TIMEOUT_PROP = "quitTimeoutMs";
  public static final String QUIT_TIMEOUT_TITLE = "Web Driver Quit Timeout (milliseconds)";
  public static final String QUIT_TIMEOUT_DESC = "The amount of time to wait for a web browser to quit before killing the browser process.";

  // Enables the min and max waits below. With the defaults 5000 and 20000, per the descriptions:
  // if the count never goes above 0 within 5000 ms the page counts as loaded; if it rises to 3 and
  // falls back to 0 at 1200 ms, loading ends then; if it never reaches 0, waiting stops at 20000
  // ms.
  public static final String USE_REQUESTCOUNTER_PROP = "useRequestCounter";
  public static final String USE_REQUESTCOUNTER_TITLE = "Use Request Counter";
  public static final String USE_REQUESTCOUNTER_DESC = "Use the request counter plugin to wait for all pending ajax requests to be complete " +
      "before loading the page contents.";
  public static final String USE_REQUESTCOUNTER_DEFAULT = "true";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_DEFAULT = "5000";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_PROP = "requestCounterMinWaitMs";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_TITLE = "Request counter min wait (ms)";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_DESC =
      "When the requestcounter is enabled, often early on the requestcount may say there are 0 pending requests" +
          "... but there may still be ajax requests that haven't run yet. " +
          "This parameter provides a certain time in milliseconds to wait " +
          "for a non-zero count to be returned. If a requestcount is non-zero at any point, " +
          "then the next requestcount = 0 is assumed to signify this page is done loading.";

  public static final String REQUEST_COUNTER_MAX_WAIT_MS_DEFAULT = "20000";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_PROP = "requestCounterMaxWaitMs";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_TITLE = "Request counter max wait (ms)";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_DESC = "The request counter plugin counts active ajax requests after a page was loaded " +
      "until there are no more pending ajax requests. This parameter says how long to wait in milliseconds " +
      "for the requestcount to go to 0 before giving up.";

  // These three browser settings are hidden and carry NOT_IN_USE_DESCRIPTION, so saved
  // configurations that still contain them pass validation.
  public static final String USE_FIREFOX_PROP = "useFirefox";
  public static final String USE_FIREFOX_TITLE = "Use Firefox [DEPRECATED]";
  public static final String USE_FIREFOX_DEFAULT = "false";

  public static final String FIREFOX_HEADLESS_BROWSER_PROP = "firefoxHeadlessBrowser";
  public static final String FIREFOX_HEADLESS_BROWSER_TITLE = "Run Firefox in Headless Mode [DEPRECATED]";
  public static final String FIREFOX_HEADLESS_BROWSER_DEFAULT = "true";

  public static final String FIREFOX_BINARY_PATH_PROP = "firefoxBinaryPath";
  public static final String FIREFOX_BINARY_PATH_TITLE = "Firefox Custom Binary Path [DEPRECATED]";

  // The key constant lacks the _PROP suffix the other settings use; the schema name is
  // "f.useHighPerfJsEval" and the default is "false".
  public static final String USE_HIGH_PERF_JS_EVAL = "useHighPerfJsEval";
  public static final String USE_HIGH_PERF_JS_EVAL_TITLE = "High Performance Mode";
  public static final String USE_HIGH_PERF_JS_EVAL_DEFAULT = "false";

  // Has no title constant; the field uses the key "chromeBinaryPath" as its title and gives its
  // own description inline.
  public static final String CHROME_BINARY_PATH_PROP = "chromeBinaryPath";

  // Held as a single String, not a list, so several arguments go into one value.
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_PROP = "chromeExtraCommandLineArgs";
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_TITLE = "Google Chrome Extra Command Line Options";
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_DESC = "Specify additional command line arguments to add to the chromium executable when it is run.";

  // Defaults to "true"; per its description it must stay true on a host without a desktop, and it
  // has effect only when crawlJS is on.
  public static final String HEADLESS_BROWSER_PROP = "headlessBrowser";
  public static final String HEADLESS_BROWSER_TITLE = "Headless Browser";
  public static final String HEADLESS_BROWSER_DESC = "Applicable only when \"Evaluate JavaScript\"  is selected, " +
      "deselect this checkbox if you want to actually see browser windows display while fetchers process web pages. " +
      "Otherwise, if selected, browsers will run in \"headless\" mode which means they will run in the background. " +
      "If running on a server with no desktop interface, this must stay selected.";
  public static final String HEADLESS_BROWSER_DEFAULT = "true";

  // Screenshots go into a field named "screenshot_bin", which the index schema must define as
  // binary or indexing fails. SCREENSHOT_FULLSCREEN only matters when takeScreenshot is true, and
  // both default to "false".
  public static final String TAKE_SCREENSHOT_PROP = "takeScreenshot";
  public static final String TAKE_SCREENSHOT_TITLE = "Index a screenshot of rendered page";
  public static final String TAKE_SCREENSHOT_DESC = "Applicable only when \"Evaluate JavaScript\"  is selected, " +
      "take a screenshot of the fully rendered page and index it. Screenshots will be indexed in a field called \"screenshot_bin\". " +
      "You must make sure your schema specifies this field as a binary field or indexing will fail. To add this, go to " +
      "System -> Solr Config -> Managed Schema then add <dynamicField indexed=\"true\" name=\"*_bin\" stored=\"true\" type=\"binary\"/>";
  public static final String TAKE_SCREENSHOT_DEFAULT = "false";
  public static final String SCREENSHOT_FULLSCREEN_PROP = "screenshotFullscreen";
  public static final String SCREENSHOT_FULLSCREEN_TITLE = "Screenshots Full Screen";
  public static final String SCREENSHOT_FULLSCREEN_DESC = "When taking a screenshot, capture the full screen.";
  public static final String SCREENSHOT_FULLSCREEN_DEFAULT = "false";

  // There are no _DEFAULT constants for the viewport or device factor settings. The fallback sizes
  // of 800 and 600 and the factor 1 appear only in the description text, not as schema defaults.
  public static final String VIEWPORT_WIDTH_PROP = "viewportWidth";
  public static final String VIEWPORT_WIDTH_TITLE = "Viewport Width";
  public static final String VIEWPORT_WIDTH_DESC = "Set an optional browser viewport width. If not specified, will default to 800.";

  public static final String VIEWPORT_HEIGHT_PROP = "viewportHeight";
  public static final String VIEWPORT_HEIGHT_TITLE = "Viewport Height";
  public static final String VIEWPORT_HEIGHT_DESC = "Set an optional browser viewport height. If not specified, will default to 600.";

  public static final String DEVICE_SCREEN_FACTOR_PROP = "deviceScreenFactor";
  public static final String DEVICE_SCREEN_FACTOR_TITLE = "Device Screen Factor";
  public static final String DEVICE_SCREEN_FACTOR_DESC = "Set an optional browser device screen factor.  " +
      "If not specified, will default to 1 (no scaling).";

  // Defaults to "false". The mobile width and height below are used only when this is on, as their
  // titles state.
  public static final String SIMULATE_MOBILE_PROP = "simulateMobile";
  public static final String SIMULATE_MOBILE_TITLE = "Simulate mobile";
  public static final String SIMULATE_MOBILE_DESC = "Simulate a mobile device";
  public static final String SIMULATE_MOBILE_DEFAULT = "false";

  public static final String MOBILE_SCREEN_WIDTH_PROP = "mobileScreenWidth";
  public static final String MOBILE_SCREEN_WIDTH_TITLE = "Mobile screen width (Only used for simulate mobile)";
  public static final String MOBILE_SCREEN_WIDTH_DESC = "If simulate mobile is checked, this species the device's emulated screen width.";

  public static final String MOBILE_SCREEN_HEIGHT_PROP = "mobileScreenHeight";
  public static final String MOBILE_SCREEN_HEIGHT_TITLE = "Mobile screen height (Only used for simulate mobile)";
  public static final String MOBILE_SCREEN_HEIGHT_DESC = "If simulate mobile is checked, this species the device's emulated screen height.";


  // After document.readyState is "complete" and no AJAX requests are pending, the content is held
  // back by 250 ms more by default so that late scripts can finish rendering.
  public static final String JS_EXTRA_LOAD_TIME_MS_PROP = "extraLoadTimeMs";
  public static final String JS_EXTRA_LOAD_TIME_MS_TITLE = "Extra time to wait for content after page load (ms)";
  public static final String JS_EXTRA_LOAD_TIME_MS_DESC = "The JavaScript evaluation process will first wait for the DOM 'document.readyState' to be set to 'complete'; " +
      "then it will wait until there are no more pending Ajax before emitting the page\u2019s contents. Use this property to wait an additional number of milliseconds before emitting " +
      "the contents. This gives background JavaScript routines a chance to finish rendering the page before the contents is emitted.";
  public static final String JS_EXTRA_LOAD_TIME_MS_DEFAULT = "250";

  // Cuts short the extraLoadTimeMs wait. With extraLoadTimeMs 250 and this at 0, any growth in
  // page size ends the wait early; at 500, the page must grow by at least 500 characters before
  // the wait stops early.
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP = "extraPageLoadDeltaChars";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE = "Stop waiting for extraLoadTimeMs if page size increases by this many bytes.";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC = "This parameter is used when the \"Extra time to wait for content after page load (ms)\" parameter is > 0. " +
      "It will stop the additional wait time if it sees the web page's content grows by at least this many characters. If set to 0 (the default) any increase in character count indicates the page load is finished.";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT = "0";


  // The three robots settings default to "true", so Allow and Disallow rules, Crawl-Delay, and
  // robots meta tags and headers are all obeyed unless they are switched off one by one.
  public static final String OBEY_ROBOTS_PROP = "obeyRobots";
  public static final String OBEY_ROBOTS_TITLE = "Obey robots.txt";
  public static final String OBEY_ROBOTS_DESC = "If true, Allow, Disallow and other rules found in a " +
      "robots.txt file will be obeyed.";
  public static final String OBEY_ROBOTS_DEFAULT = "true";

  // Only the Crawl-Delay rule; turning this off leaves Allow and Disallow handling governed by
  // obeyRobots.
  public static final String OBEY_ROBOTS_DELAY_PROP = "obeyRobotsDelay";
  public static final String OBEY_ROBOTS_DELAY_TITLE = "Obey robots.txt Crawl-Delay";
  public static final String OBEY_ROBOTS_DELAY_DESC = "If true, Crawl-Delay rules in robots.txt will be obeyed. " +
      "Disabling this option will speed up crawling, but is considered negative behavior for sites you do not control.";
  public static final String OBEY_ROBOTS_DELAY_DEFAULT = "true";

  public static final String OBEY_ROBOTS_META_PROP = "obeyRobotsMeta";
  public static final String OBEY_ROBOTS_META_TITLE = "Obey robots meta tags and headers";
  public static final String OBEY_ROBOTS_META_DESC = "If true, rules like 'noindex', 'nofollow' and others found in a " +
      "robots meta tag on a page or in the headers of the HTTP response are obeyed.";
  public static final String OBEY_ROBOTS_META_DEFAULT = "true";

  // Declared before its _PROP constant. Defaults to "true", so links carrying rel='nofollow' are
  // not followed.
  public static final String OBEY_LINK_NOFOLLOW_DEFAULT = "true";
  public static final String OBEY_LINK_NOFOLLOW_PROP = "obeyLinkNofollow";
  public static final String OBEY_LINK_NOFOLLOW_TITLE = "Obey link nofollow attributes";
  public static final String OBEY_LINK_NOFOLLOW_DESC = "If true, rel='nofollow' on links are obeyed";

  // Each listed tag is copied into an index field of the same name, so an entry "h1" fills a field
  // "h1". The ID, class and selector variants below work the same way, with the ID, class or
  // element name as the field name.
  public static final String TAG_FIELDS_PROP = "tagFields";
  public static final String TAG_FIELDS_TITLE = "Tag fields";
  public static final String TAG_FIELDS_DESC = "HTML tags of elements to put into their own field in the index. The field will have the same name as the tag.";

  public static final String TAG_ID_FIELDS_PROP = "tagIDFields";
  public static final String TAG_ID_FIELDS_TITLE = "Tag-ID fields";
  public static final String TAG_ID_FIELDS_DESC = "HTML tag IDs of elements to put into their own field in the index. The field will have the same name as the tag ID.";

  public static final String TAG_CLASS_FIELDS_PROP = "tagClassFields";
  public static final String TAG_CLASS_FIELDS_TITLE = "Tag-class fields";
  public static final String TAG_CLASS_FIELDS_DESC = "HTML tag classes of elements to put into their own field in the index. The field will have the same name as the tag class.";

  public static final String SELECTOR_FIELDS_PROP = "selectorFields";
  public static final String SELECTOR_FIELDS_TITLE = "Jsoup selector fields";
  public static final String SELECTOR_FIELDS_DESC = "List of Jsoup selectors for elements to put into their separate field in the index." +
      " The field will have the same name as the element. Syntax for jsoup selectors is available at " +
      "http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";
  // The default is JSON array text, ["body", "head"]. It is passed through
  // ArrayProperty(defaultValue = ...) on the field, not through the SchemaProperty defaultValue
  // attribute the scalar settings use.
  public static final String FILTERING_ROOT_TAGS_PROP = "filteringRootTags";
  public static final String FILTERING_ROOT_TAGS_TITLE = "Root elements to filter";
  public static final String FILTERING_ROOT_TAGS_DESC = "Root HTML elements whose child elements will be used to extract content. By default 'body' and 'head' elements are already included.";
  public static final String FILTERING_ROOT_TAGS_DEFAULT = "[\"body\", \"head\"]";

  // The four include settings (selectors, tags, classes, IDs) and the four exclude settings below
  // form matching sets; each is a list of strings bound under "f." plus its key.
  public static final String INCLUDE_SELECTORS_PROP = "includeSelectors";
  public static final String INCLUDE_SELECTORS_TITLE = "Jsoup inclusive selectors";
  public static final String INCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to include in the crawled content.";

  public static final String INCLUDE_TAGS_PROP = "includeTags";
  public static final String INCLUDE_TAGS_TITLE = "Included tags";
  public static final String INCLUDE_TAGS_DESC = "HTML tag names of elements to include in the crawled content.";

  public static final String INCLUDE_TAG_CLASSES_PROP = "includeTagClasses";
  public static final String INCLUDE_TAG_CLASSES_TITLE = "Included tag classes";
  public static final String INCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to include in the crawled content.";

  public static final String INCLUDE_TAG_IDS_PROP = "includeTagIDs";
  public static final String INCLUDE_TAG_IDS_TITLE = "Included tag IDs";
  public static final String INCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to include in the crawled content.";

  public static final String EXCLUDE_SELECTORS_PROP = "excludeSelectors";
  public static final String EXCLUDE_SELECTORS_TITLE = "Jsoup exclusive selectors";
  public static final String EXCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to exclude from the crawled content." +
      " Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";

  public static final String EXCLUDE_TAGS_PROP = "excludeTags";
  public static final String EXCLUDE_TAGS_TITLE = "Excluded tags";
  public static final String EXCLUDE_TAGS_DESC = "HTML tag names of elements to exclude from the crawled content.";

  public static final String EXCLUDE_TAG_CLASSES_PROP = "excludeTagClasses";
  public static final String EXCLUDE_TAG_CLASSES_TITLE = "Excluded tag classes";
  public static final String EXCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to exclude from the crawled content.";

  public static final String EXCLUDE_TAG_IDS_PROP = "excludeTagIDs";
  public static final String EXCLUDE_TAG_IDS_TITLE = "Excluded tag IDs";
  public static final String EXCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to exclude from the crawled content.";

  // Expected in host:port form. There is no default, so an unset value leaves the field null.
  public static final String PROXY_PROP = "proxy";
  public static final String PROXY_TITLE = "HTTP proxy address";
  public static final String PROXY_DESC = "Address of the HTTP proxy, if required. This should be entered in the format host:port.";

  // Defaults to "false", so meta refresh redirects are not followed unless enabled.
  public static final String RESPECT_META_EQUIV_REDIRECTS_PROP = "respectMetaEquivRedirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_TITLE = "Respect refresh redirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_DESC = "If true, the connector will follow metatags with refresh redirects such as <meta http-equiv=\"refresh\" />.";
  public static final String RESPECT_META_EQUIV_REDIRECTS_DEFAULT = "false";

  // Defaults to "false", so a redirect chain that returns to a URL it has already visited is not
  // followed.
  public static final String ALLOW_CIRCULAR_REDIRECTS_PROP = "allowCircularRedirects";
  public static final String ALLOW_CIRCULAR_REDIRECTS_TITLE = "Allow circular redirects";
  public static final String ALLOW_CIRCULAR_REDIRECTS_DESC = "If true, a request can be redirected to the same URL multiple times";
  public static final String ALLOW_CIRCULAR_REDIRECTS_DEFAULT = "false";

  // Defaults to "false", so certificate signers and origins are checked and self-signed
  // certificates fail. By its description, useIpAddressForSslConnections below works only when
  // this is true.
  public static final String ALLOW_ALL_CERTIFICATES_PROP = "allowAllCertificates";
  public static final String ALLOW_ALL_CERTIFICATES_TITLE = "Allow all HTTPS certificates";
  public static final String ALLOW_ALL_CERTIFICATES_DESC = "If false, security checks will be performed on all SSL/TLS certificate signers and origins. " +
      "This means self-signed certificates would not be supported.";
  public static final String ALLOW_ALL_CERTIFICATES_DEFAULT = "false";

  // Connects by IP address instead of host name, so no host name is offered for SNI; the
  // description ties it to servers that answer with an 'unrecognized name' error.
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_PROP = "useIpAddressForSslConnections";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_TITLE = "Use IP address for SSL connections";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DESC = "Use IP address instead of host name for SSL" +
      "connections. This is used to work around misconfigured HTTP server throwing 'unrecognized name' error when" +
      "SNI is enabled. (This only works if 'Allow all certificates' setting is also enabled)";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DEFAULT = "false";

  // The name, email and web address together identify the crawler to sites. The email and web
  // address default to empty strings, not null.
  public static final String USER_AGENT_NAME_PROP = "userAgentName";
  public static final String USER_AGENT_NAME_TITLE = "HTTP user-agent name";
  public static final String USER_AGENT_NAME_DESC = "Name the connector should use when identifying itself to a website in order to crawl it.";

  public static final String USER_AGENT_NAME_DEFAULT = "Ixsadex-Anda/2.0";

  public static final String USER_AGENT_EMAIL_PROP = "userAgentEmail";
  public static final String USER_AGENT_EMAIL_TITLE = "HTTP user-agent email address";
  public static final String USER_AGENT_EMAIL_DESC = "Email address to use as part of connector identification.";
  public static final String USER_AGENT_EMAIL_DEFAULT = "";

  public static final String USER_AGENT_WEB_ADDR_PROP = "userAgentWebAddr";
  public static final String USER_AGENT_WEB_ADDR_TITLE = "HTTP user-agent web address";
  public static final String USER_AGENT_WEB_ADDR_DESC = "Web address to use as part of connector identification.";
  public static final String USER_AGENT_WEB_ADDR_DEFAULT = "";

  // The four COOKIES_ values are the full list passed to StringProperty allowedValues on
  // cookieSpec, so any other value fails schema checks; the default is COOKIES_BROWSER_COMPAT.
  public static final String COOKIE_SPEC_PROP = "cookieSpec";
  public static final String COOKIE_SPEC_TITLE = "Cookie spec";
  public static final String COOKIES_BROWSER_COMPAT = "browser-compatibility";
  public static final String COOKIES_STANDARD = "rfc-2965";
  public static final String COOKIES_BEST_MATCH = "best-match";
  public static final String COOKIES_IGNORE = "ignore-all";

  // Defaults to "false". When enabled, a page is indexed only at the URL named in its canonical
  // tag.
  public static final String FOLLOW_CANONICAL_TAGS_PROP = "followCanonicalTags";
  public static final String FOLLOW_CANONICAL_TAGS_TITLE = "Deduplication via canonical tag";
  public static final String FOLLOW_CANONICAL_TAGS_DESC = "Deduplicate, by only indexing the document at the URL specified in the canonical tag. "
      + "https://en.wikipedia.org/wiki/Canonical_link_element";
  public static final String FOLLOW_CANONICAL_TAGS_DEFAULT = "false";

  // Resolving canonical URLs can loop, so the number of requests is capped; with the default 4,
  // resolving one page makes no more than four requests.
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_PROP = "canonicalTagsRedirectLimit";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_TITLE = "The maximum number of requests to perform while resolving the canonical URL for a page.";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_DESC = "Because canonical tag resolution may be cyclical, a limit must be applied to the total "
                                              + "number of requests. This value ensures that the resolution finishes in a reasonable amount of time.";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_DEFAULT = "4";

  // The schema name is plain "delete404" with no "f." prefix, which is why the Recrawl Rules group
  // lists it without one. The default "true" removes pages that answer 404 or 410.
  public static final String DELETE_404_PROP = "delete404";
  public static final String DELETE_404_TITLE = "Remove 404/410 pages";
  public static final String DELETE_404_DESC = "Select this option to delete indexed pages that return a 404 or 410 error.";
  public static final String DELETE_404_DEFAULT = "true";

  // The constant lacks the _PROP suffix; the schema name is "f.addedHeaders". The value holds one
  // "HeaderName: HeaderValue" pair per line.
  public static final String ADDED_HEADERS = "addedHeaders";
  public static final String ADDED_HEADERS_TITLE = "Headers to add to HTTP requests";
  public static final String ADDED_HEADERS_DESC = "Add these headers to http requests. This is useful for web sites that require certain headers to let you visit them. Write each header on its own line in the format HeaderName: HeaderValue";

  // Adds XPath-based link sources on top of the standard anchor, iframe, frame and link tags; an
  // expression like //option/@value takes attribute values as links.
  public static final String CUSTOM_LINK_SELECTORS_PROP = "customLinkSelectors";
  public static final String CUSTOM_LINK_SELECTORS_TITLE = "Custom XPath Link Selectors";
  public static final String CUSTOM_LINK_SELECTORS_DESC = "By default, only standard anchor tags, iframe tags, frame tags, and link tags are fetched. " +
      "This allows you to use one or more XPath expressions to parse links from custom places. Such as //option/@value";

  // The Kerberos (SPNEGO) login of the web fetcher; hidden properties.
  public static final String KERBEROS_ENABLED_PROP = "kerberosEnabled";
  public static final String KERBEROS_LOGIN_CONTEXT_NAME_PROP = "kerberosLoginContextName";
  public static final String KERBEROS_SPN_PROP = "kerberosSpn";
  public static final String KERBEROS_PRINCIPAL_PROP = "kerberosPrincipal";
  public static final String KERBEROS_KEYTAB_FILE_PROP = "kerberosKeytabFile";
  public static final String KERBEROS_KEYTAB_BASE64_PROP = "kerberosKeytabBase64";
  // The key is "kerberosPassword"; the field that uses it carries the "secret" hint as well as
  // "hidden".
  public static final String KERBEROS_WORDPASS_PROP = "kerberosPassword";

  // Shared description for every property kept only for configuration compatibility; all
  // properties using it are hidden.
  public static final String NOT_IN_USE_DESCRIPTION = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.";

  // Overrides the BaseConfig accessor with the narrower return type WebProperties, so callers
  // reach web settings without a cast. It returns the field as bound, which is null until a value
  // has been set.
  @Override
  public WebProperties getProperties() {
    return properties;
  }

  // Section labels shared with the group annotation below; changing a value renames that UI
  // section. The other sections use inline literals.
  protected static final String CRAWL_AUTHORIZATION = "Crawl Authorization";
  protected static final String JS_EVALUATION = "Javascript Evaluation";
  protected static final String CRAWLER_ID = "Crawler ID";
  protected static final String DOCUMENT_PARSING = "Document Parsing";

  // Its schema metadata comes from CommonSchemaPropertyMetadata; its default "_system" comes from
  // the class-level override on WebConfig.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  // All crawler settings live in this one nested object, which getProperties returns.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private WebProperties properties;

  @Annotations.SchemaPropertyGroups({
      // Groups proxy, certificate, robots, cookie and credential settings. The hidden Kerberos and
      // credentialsFile properties are listed here as well; their "hidden" hint decides whether
      // they show.
      @Annotations.SchemaPropertyGroup(label = CRAWL_AUTHORIZATION, properties = {
            "f.proxy", "f.allowAllCertificates", "f.useIpAddressForSslConnections", "f.obeyRobots", "f.obeyRobotsMeta", "f.obeyLinkNofollow",
            "f.maintainCookies", "f.basicAuth", "f.digestAuth", "f.ntlmAuth", "f.formAuth", "f.samlAuth", "f.credentialsFile",
            "f.kerberosEnabled", "f.kerberosLoginContextName", "f.kerberosSpn", "f.kerberosPrincipal", "f.kerberosKeytabFile", "f.kerberosKeytabBase64", "f.kerberosPassword"
      }),
      @Annotations.SchemaPropertyGroup(label = "Link Discovery", properties = {
            "f.sitemapURLs", "f.addedHeaders", "f.bulkStartLinks", "restrictToTree",
            "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath", "restrictToTreeIgnoredHostPrefixes",
            "f.respectMetaEquivRedirects", "f.allowCircularRedirects"
      }),
      @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {
            "depth", "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes", "f.maxSizeBytes",
            "f.index_items_discarded"
      }),
      @Annotations.SchemaPropertyGroup(label = CRAWLER_ID, properties = {
          "f.userAgentName", "f.userAgentEmail", "f.userAgentWebAddr"
      }),
      @Annotations.SchemaPropertyGroup(label = DOCUMENT_PARSING, properties = {
          "f.appendTrailingSlashToLinks", "f.defaultCharSet", "f.obeyCharSet", "f.defaultMIMEType", "f.filteringRootTags", "f.scrapeLinksBeforeFiltering",
          "f.includeTags", "f.includeTagClasses", "f.includeTagIDs", "f.includeSelectors", "f.excludeTags", "f.excludeTagClasses", "f.excludeTagIDs",
          "f.excludeSelectors", "f.tagFields", "f.tagIDFields", "f.tagClassFields", "f.selectorFields", "f.customLinkSelectors"
      }),
      @Annotations.SchemaPropertyGroup(label = "Crawl Performance", properties = {
            "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads", "failFastOnStartLinkFailure", "retryEmit",
            "parserRetryCount", "f.timeoutMS", "f.requestRetryCount", "f.obeyRobotsDelay"
      }),
      @Annotations.SchemaPropertyGroup(label = "Dedupe", properties = {
          "dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript", "f.followCanonicalTags",
          "f.canonicalTagsRedirectLimit"
      }),
      @Annotations.SchemaPropertyGroup(label = JS_EVALUATION, properties = {
          "f.crawlJS", "f.jsEnabledAuth", "f.jsPageLoadTimeout", "f.jsScriptTimeout", "f.jsAjaxTimeout", "f.extraLoadTimeMs", "f.extraPageLoadDeltaChars",
          "f.useHighPerfJsEval", "f.headlessBrowser", "f.takeScreenshot", "f.screenshotFullscreen",
          "f.viewportWidth", "f.viewportHeight",  "f.deviceScreenFactor", "f.simulateMobile", "f.mobileScreenWidth", "f.mobileScreenHeight", "f.chromeBinaryPath",
          "f.chromeExtraCommandLineArgs", "f.quitTimeoutMs", "f.useRequestCounter", "f.requestCounterMinWaitMs", "f.requestCounterMaxWaitMs"
      }),
      @Annotations.SchemaPropertyGroup(label = "Recrawl Rules", properties = {
            "refreshAll", "refreshStartLinks", "refreshErrors", "sitemap_incremental_crawling", "refreshOlderThan", "refreshIDPrefixes",
            "refreshIDRegexes", "refreshScript", "forceRefresh", "forceRefreshClearSignatures", "delete", "delete404", "deleteErrorsAfter"
      }),
      @Annotations.SchemaPropertyGroup(label = "Crawl History", properties = {
            "f.discardLinkURLQueries", "f.discardLinkURLAnchors", "retainOutlinks", "aliasExpiration", "crawlDBType", "commitAfterItems"
      }),
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {
            "initial_mapping"
      })
  })
  @Annotations.SchemaPropertyOverrides(values = {
      @Annotations.SchemaPropertyOverride(field = "fetchDelayMSPerHost", defaultValue = "true"),
      @Annotations.SchemaPropertyOverride(field = "delete", hints = "advanced"),
      @Annotations.SchemaPropertyOverride(
          field = "deleteErrorsAfter",
          description = "Number of times a website can error out, for example with a 500 error or a connection timeout, before a document is removed" +
              " from the index. The default of -1 means such documents are never removed. Note that pages that return a 404 status " +
              "code can be configured to be removed immediately regardless of this setting.",
          hints = "advanced"
      ),
      @Annotations.SchemaPropertyOverride(field = "restrictToTreeIgnoredHostPrefixes", defaultValueArray = { "www." }),
      @Annotations.SchemaPropertyOverride(field = "restrictToTree", description = "If true, only URLs that match the startLinks URL domain will be followed"),
      @Annotations.SchemaPropertyOverride(
          field = "startLinks",
          description = "The URL(s) that the crawler will start crawling from, for example: https://en.wikipedia.org/wiki/Main_Page",
          required = true
      )
  })
  public static class WebProperties extends AndaBaseProps {
    // Has effect only on crawls without authentication; by the description, crawls with
    // authentication already keep cookies.
    public static final String MAINTAIN_COOKIES = "maintainCookies";
    public static final String MAINTAIN_COOKIES_TITLE =  "Maintain Cookies for No-Auth Crawls";
    public static final String MAINTAIN_COOKIES_DESC = "If you are not using authentication, then by default cookies are not stored " +
        "in between web requests (stateless). If checked, cookies will be maintained between requests during the " +
        "web crawl even when you are not using authentication. If you are using authentication, this checkbox has no effect on " +
        "the crawl and can be ignored.";
    public static final String MAINTAIN_COOKIES_DEFAULT = "false";

    // Each of the five authentication types pairs a key with a list field of its own config class
    // (BasicAuthConfig, DigestAuthConfig and so on), so several credential sets of one type can be
    // given.
    public static final String BASIC_AUTH_PROP = "basicAuth";
    public static final String BASIC_UATH_TITLE = "Basic Authentication";
    public static final String BASIC_AUTH_DESC = "Settings for Basic authentiation";

    public static final String DIGEST_AUTH_PROP = "digestAuth";
    public static final String DIGEST_UATH_TITLE = "Digest Authentication";
    public static final String DIGEST_AUTH_DESC = "Settings for Digest authentication";

    public static final String NTLM_AUTH_PROP = "ntlmAuth";
    public static final String NTLM_UATH_TITLE = "NTLM Authentication";
    public static final String NTLM_AUTH_DESC = "Settings for NTLM authentication";

    public static final String FORM_AUTH_PROP = "formAuth";
    public static final String FORM_UATH_TITLE = "Form Authentication";
    public static final String FORM_AUTH_DESC = "Settings for Form based authentication";

    public static final String SAML_AUTH_PROP = "samlAuth";
    public static final String SAML_UATH_TITLE = "SAML/Smart Form Authentication";
    public static final String SAML_AUTH_DESC = "Settings for SAML/Smart Form based authentication " +
        "allows you to visit one or more web pages that contain form inputs such as username, password, security questions, etc., " +
        "submitting each one in turn in order to become authenticated.";

    // A SchemaPropertyRef takes its name, title and default from AndaCommonProps instead of
    // declaring them here, so these names have no "f." prefix; that matches the bare entries in
    // the Limit Documents group.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeExtensions;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeRegexes;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeExtensions;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeRegexes;

    // Boxed types such as Boolean and Integer here can be null, telling "unset" apart from false
    // or 0, unlike the primitive fields further down, which read false or 0 until a value is
    // bound.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Integer aliasExpiration;

    // restrictToTree and its three related settings come from AndaCommonProps; the override above
    // rewords restrictToTree so that only URLs in the start links' domain are followed.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTree;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeAllowSubdomains;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeUseHostAndPath;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> restrictToTreeIgnoredHostPrefixes;

    // A primitive int read against the 4194304-byte default; NumberProperty sets no bounds here,
    // unlike the IntegerProperty ranges on the JavaScript fields.
    @Annotations.SchemaProperty(
        name = "f.maxSizeBytes",
        title = MAX_SIZE_BYTES_TITLE,
        description = MAX_SIZE_BYTES_DESC,
        defaultValue = MAX_SIZE_BYTES_DEFAULT
    )
    @Annotations.NumberProperty
    private int maxSizeBytes;

    // The "advanced" hint marks this for the advanced view; the value is in milliseconds, with a
    // 10000 default.
    @Annotations.SchemaProperty(
        name = "f.timeoutMS",
        title = TIMEOUT_MS_TITLE,
        description = TIMEOUT_MS_DESC,
        defaultValue = TIMEOUT_MS_DEFAULT,
        hints = "advanced"
    )
    @Annotations.NumberProperty
    private int timeoutMS;

    // minimum = 0 rejects negative retry counts at schema level; the int field reads 0 when
    // nothing is bound, which matches the default.
    @Annotations.SchemaProperty(name = "f.requestRetryCount", title = REQUEST_RETRY_COUNT_TITLE, description = REQUEST_RETRY_COUNT_DESC, defaultValue = REQUEST_RETRY_COUNT_DEFAULT)
    @Annotations.NumberProperty(minimum = 0)
    private int requestRetryCount;

    // The name is built as "f." + DEFAULT_CHAR_SET_PROP, which is "f.defaultCharSet", and it
    // defaults to "UTF-8".
    @Annotations.SchemaProperty(
        name = "f." + DEFAULT_CHAR_SET_PROP,
        title = DEFAULT_CHAR_SET_TITLE, description = DEFAULT_CHAR_SET_DESC, hints = "advanced",
        defaultValue = DEFAULT_CHAR_SET_DEFAULT
    )
    private String defaultCharSet;

    // A primitive boolean bound under "f.obeyCharSet" with default "true".
    @Annotations.SchemaProperty(name = "f.obeyCharSet", title = OBEY_CHAR_SET_TITLE, description = OBEY_CHAR_SET_DESC, defaultValue = OBEY_CHAR_SET_DEFAULT, hints = "advanced")
    private boolean obeyCharset;

    // Built as "f." + DEFAULT_MIME_TYPE_PROP; the default is application/octet-stream, the generic
    // binary type.
    @Annotations.SchemaProperty(
        name = "f." + DEFAULT_MIME_TYPE_PROP,
        title = DEFAULT_MIME_TYPE_TITLE,
        description = DEFAULT_MIME_TYPE_DESC,
        defaultValue = DEFAULT_MIME_TYPE_DEFAULT,
        hints = "advanced"
    )
    private String defaultMIMEType;

    // Uses the literal name "f.sitemapURLs" rather than a constant; it must stay equal to the
    // entry in the Link Discovery group.
    @Annotations.SchemaProperty(name = "f.sitemapURLs", title = SITEMAP_URLS_TITLE, description = SITEMAP_URLS_DESC)
    @Annotations.ArrayProperty
    private List<String> sitemapURLs;

    // A boxed Boolean, so an unbound value is null rather than false, although the schema default
    // is "false".
    @Annotations.SchemaProperty(name = "f." + MAINTAIN_COOKIES, title = MAINTAIN_COOKIES_TITLE, description = MAINTAIN_COOKIES_DESC, defaultValue = MAINTAIN_COOKIES_DEFAULT, hints = "advanced")
    @Annotations.BooleanProperty
    private Boolean maintainCookies;

    // A single multi-line String; the "lengthy" hint asks for a large text editor.
    @Annotations.SchemaProperty(name = "f." + BULK_START_LINKS_PROP, title = BULK_START_LINKS_TITLE, description = BULK_START_LINKS_DESC, hints = "lengthy")
    @Annotations.StringProperty
    private String bulkStartLinks;

    // Hidden, and described by NOT_IN_USE_DESCRIPTION; it stays in the schema so stored
    // configurations that include it still validate.
    @Annotations.SchemaProperty(name = "f." + CREDENTIALS_FILE_PROP, title = CREDENTIALS_FILE_PROP, description = NOT_IN_USE_DESCRIPTION, hints = "hidden")
    private String credentialsFile;

    // A primitive boolean that reads false unless bound, so Kerberos login stays off by default.
    // The settings below configure it.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_ENABLED_PROP, title = KERBEROS_ENABLED_PROP, hints = "hidden", description = "Authenticate to the sites with Kerberos (SPNEGO).")
    @Annotations.BooleanProperty
    private boolean kerberosEnabled;

    // The name of the JAAS login configuration entry that the Kerberos login uses.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_LOGIN_CONTEXT_NAME_PROP, title = KERBEROS_LOGIN_CONTEXT_NAME_PROP, hints = "hidden", description = "The name of the JAAS login context of the Kerberos login.")
    private String kerberosLoginContextName;

    // By its description, when empty the HTTP service of each site's host is the service
    // principal, as in HTTP@host.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_SPN_PROP, title = KERBEROS_SPN_PROP, hints = "hidden", description = "The service principal of the sites, such as HTTP@host; by default the HTTP service of each site's host.")
    private String kerberosSpn;

    @Annotations.SchemaProperty(name = "f." + KERBEROS_PRINCIPAL_PROP, title = KERBEROS_PRINCIPAL_PROP, hints = "hidden", description = "The Kerberos principal to log in as.")
    private String kerberosPrincipal;

    // The keytab can be given as a file path or, in the next field, as Base64 text.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_KEYTAB_FILE_PROP, title = KERBEROS_KEYTAB_FILE_PROP, hints = "hidden", description = "The path of the principal's keytab.")
    private String kerberosKeytabFile;

    // The keytab content encoded with standard Base64, as an alternative to the keytab file path
    // above.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_KEYTAB_BASE64_PROP, title = KERBEROS_KEYTAB_BASE64_PROP, hints = "hidden", description = "The principal's keytab, Base64-encoded.")
    private String kerberosKeytabBase64;

    // The "secret" hint marks the value as sensitive, next to "hidden". By the description, it is
    // used only when no keytab is given.
    @Annotations.SchemaProperty(name = "f." + KERBEROS_WORDPASS_PROP, title = KERBEROS_WORDPASS_PROP, hints = {"secret", "hidden"}, description = "The principal's password, used when no keytab is given.")
    private String kerberosPassword;

    // The credential lists carry no access modifier, so they are package-private, unlike the
    // private fields around them. Each holds zero or more entries of its type.
    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = "f." + BASIC_AUTH_PROP, title = BASIC_UATH_TITLE, description = BASIC_AUTH_DESC)
    List<BasicAuthConfig> basicCredentials;

    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = "f." + DIGEST_AUTH_PROP, title = DIGEST_UATH_TITLE, description = DIGEST_AUTH_DESC)
    List<DigestAuthConfig> digestCredentials;

    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = "f." + NTLM_AUTH_PROP, title = NTLM_UATH_TITLE, description = NTLM_AUTH_DESC)
    List<NtlmAuthConfig> ntlmCredentials;

    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = "f." + FORM_AUTH_PROP, title = FORM_UATH_TITLE, description = FORM_AUTH_DESC)
    List<FormAuthConfig> formCredentials;

    // These entries drive the SAML/Smart Form login that jsEnabledAuth refers to, submitting each
    // form page in turn.
    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = "f." + SAML_AUTH_PROP, title = SAML_UATH_TITLE, description = SAML_AUTH_DESC)
    List<SAMLAuthConfig> samlAuthCredentials;

    // Typed with AccessTokenConfig from the token authentication package; the name is a literal
    // rather than a key constant, and no title or description constant goes with it.
    @Annotations.SchemaProperty(name = "f.accessTokenConfig", title = "Access Token Config")
    AccessTokenConfig accessTokenConfig;

    // appendTrailingSlashToLinks and the two discard settings below are primitive booleans; their
    // schema defaults false, false and true are what the UI offers, while an unbound field reads
    // false.
    @Annotations.SchemaProperty(name = "f." + APPEND_TRAILING_SLASH_TO_LINKS_PROP, title = APPEND_TRAILING_SLASH_TO_LINKS_TITLE,
        description = APPEND_TRAILING_SLASH_TO_LINKS_DESC, hints = "advanced", defaultValue = APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean appendTrailingSlashToLinks;

    @Annotations.SchemaProperty(name = "f." + DISCARD_LINK_URL_QUERIES_PROP, title = DISCARD_LINK_URL_QUERIES_TITLE,
        description = DISCARD_LINK_URL_QUERIES_DESC, hints = "advanced", defaultValue = DISCARD_LINK_URL_QUERIES_DEFAULT)
    @Annotations.BooleanProperty
    private boolean discardLinkURLQueries;

    @Annotations.SchemaProperty(name = "f." + DISCARD_LINK_URL_ANCHORS_PROP, title = DISCARD_LINK_URL_ANCHORS_TITLE,
        description = DISCARD_LINK_URL_ANCHORS_DESC, hints = "advanced", defaultValue = DISCARD_LINK_URL_ANCHORS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean discardLinkURLAnchors;

    // When true, link extraction runs before the include and exclude filtering set in the Document
    // Parsing group.
    @Annotations.SchemaProperty(name = "f." + SCRAPE_LINKS_BEFORE_FILTERING_PROP, title = SCRAPE_LINKS_BEFORE_FILTERING_TITLE,
        description = SCRAPE_LINKS_BEFORE_FILTERING_DESC, hints = "advanced", defaultValue = SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT)
    @Annotations.BooleanProperty
    private boolean scrapeLinksBeforeFiltering;

    // Primitive boolean, default "false"; the other JavaScript fields have effect only when this
    // is true.
    @Annotations.SchemaProperty(name = "f." + CRAWL_JS_PROP, title = CRAWL_JS_TITLE, description = CRAWL_JS_DESC, defaultValue = CRAWL_JS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean crawlJS;

    @Annotations.SchemaProperty(name = "f." + JS_ENABLED_AUTH_PROP, title = JS_ENABLED_AUTH_TITLE, description = JS_ENABLED_AUTH_DESC, defaultValue = JS_ENABLED_AUTH_DEFAULT)
    @Annotations.BooleanProperty
    private boolean jsEnabledAuth;

    // IntegerProperty bounds the value to -1 through 180000 ms. -1 allows an unlimited page load,
    // and 180000 is three minutes.
    @Annotations.SchemaProperty(name = "f." + JS_TIMEOUT_PROP, title = JS_TIMEOUT_TITLE, description = JS_TIMEOUT_DESC, defaultValue = JS_TIMEOUT_DEFAULT)
    @Annotations.IntegerProperty(minimum = -1, maximum=180000)
    private int jsPageLoadTimeout;

    // Has the same -1 to 180000 range as the page load timeout; -1 lets a script run without
    // limit.
    @Annotations.SchemaProperty(name = "f." + JS_SCRIPT_TIMEOUT_PROP, title = JS_SCRIPT_TIMEOUT_TITLE, description = JS_SCRIPT_TIMEOUT_DESC, defaultValue = JS_SCRIPT_TIMEOUT_DEFAULT)
    @Annotations.IntegerProperty(minimum = -1, maximum=180000)
    private int jsScriptTimeout;

    // Per its description, an AJAX request older than this many milliseconds is ignored when
    // judging whether all requests have finished.
    @Annotations.SchemaProperty(name = "f." + JS_AJAX_TIMEOUT_PROP, title = JS_AJAX_TIMEOUT_TITLE, description = JS_AJAX_TIMEOUT_DESC, defaultValue = JS_AJAX_TIMEOUT_DEFAULT)
    @Annotations.IntegerProperty(minimum = -1, maximum=180000)
    private int jsAjaxTimeout;

    // Allowed from -1 up to Integer.MAX_VALUE; the default 250 ms is added after the readyState
    // and AJAX checks pass.
    @Annotations.SchemaProperty(name = "f." + JS_EXTRA_LOAD_TIME_MS_PROP, title = JS_EXTRA_LOAD_TIME_MS_TITLE, description = JS_EXTRA_LOAD_TIME_MS_DESC, defaultValue = JS_EXTRA_LOAD_TIME_MS_DEFAULT)
    @Annotations.IntegerProperty(minimum = -1, maximum = Integer.MAX_VALUE)
    private int extraLoadTimeMs;

    // A minimum of 0 keeps the value non-negative; 0 means any growth in size ends the extra wait.
    @Annotations.SchemaProperty(name = "f." + JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP, title = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE, description = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC, defaultValue = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT)
    @Annotations.IntegerProperty(minimum = 0, maximum = Integer.MAX_VALUE)
    private int extraPageLoadDeltaChars;

    // This Firefox setting and firefoxHeadlessBrowser below are hidden and use
    // NOT_IN_USE_DESCRIPTION; they are kept only so that configurations containing them validate.
    @Annotations.SchemaProperty(name = "f." + USE_FIREFOX_PROP, title = USE_FIREFOX_TITLE, description = NOT_IN_USE_DESCRIPTION, defaultValue = USE_FIREFOX_DEFAULT, hints = "hidden")
    @Annotations.BooleanProperty
    private boolean useFirefox;

    @Annotations.SchemaProperty(name = "f." + FIREFOX_HEADLESS_BROWSER_PROP, title = FIREFOX_HEADLESS_BROWSER_TITLE, description = NOT_IN_USE_DESCRIPTION,
        defaultValue = FIREFOX_HEADLESS_BROWSER_DEFAULT, hints = "hidden")
    @Annotations.BooleanProperty
    private boolean firefoxHeadlessBrowser;

    // Milliseconds to wait for the browser to quit before its process is killed; allowed from -1
    // to 9999999, with a 5000 default.
    @Annotations.SchemaProperty(
        name = "f." + QUIT_TIMEOUT_PROP,
        title = QUIT_TIMEOUT_TITLE,
        description = QUIT_TIMEOUT_DESC,
        defaultValue = QUIT_TIMEOUT_DEFAULT,
        hints = "advanced"
    )
    @Annotations.IntegerProperty(minimum = -1, maximum = 9999999)
    private int quitTimeoutMs;

    // Default true; the min and max wait fields below govern how long the counter is polled.
    @Annotations.SchemaProperty(
        name = "f." + USE_REQUESTCOUNTER_PROP,
        title = USE_REQUESTCOUNTER_TITLE,
        description = USE_REQUESTCOUNTER_DESC,
        defaultValue = USE_REQUESTCOUNTER_DEFAULT
    )
    @Annotations.BooleanProperty
    private boolean useRequestCounter;


    // Declared long but bounded with IntegerProperty to 0 through 99999999, which also fits in an
    // int. 0 removes the initial wait for a non-zero count.
    @Annotations.SchemaProperty(
        name = "f." + REQUEST_COUNTER_MIN_WAIT_MS_PROP,
        title = REQUEST_COUNTER_MIN_WAIT_MS_TITLE,
        description = REQUEST_COUNTER_MIN_WAIT_MS_DESC,
        defaultValue = REQUEST_COUNTER_MIN_WAIT_MS_DEFAULT
    )
    @Annotations.IntegerProperty(minimum = 0, maximum = 99999999)
    private long requestCounterMinWaitMs;

    // The minimum of 1 keeps a positive upper limit on waiting for the count to drop to 0; the
    // default is 20000 ms.
    @Annotations.SchemaProperty(
        name = "f." + REQUEST_COUNTER_MAX_WAIT_MS_PROP,
        title = REQUEST_COUNTER_MAX_WAIT_MS_TITLE,
        description = REQUEST_COUNTER_MAX_WAIT_MS_DESC,
        defaultValue = REQUEST_COUNTER_MAX_WAIT_MS_DEFAULT
    )
    @Annotations.IntegerProperty(minimum = 1, maximum = 99999999)
    private long requestCounterMaxWaitMs;


    // A hidden String that uses NOT_IN_USE_DESCRIPTION like the other Firefox settings.
    @Annotations.SchemaProperty(name = "f." + FIREFOX_BINARY_PATH_PROP, title = FIREFOX_BINARY_PATH_TITLE, description = NOT_IN_USE_DESCRIPTION, hints = "hidden")
    @Annotations.StringProperty
    private String firefoxBinaryPath;

    // Hidden; false chooses the PhantomJS worker.
    @Annotations.SchemaProperty(name = "f." + USE_HIGH_PERF_JS_EVAL, title = USE_HIGH_PERF_JS_EVAL_TITLE, description = "Evaluate JavaScript with Chrome (through ChromeDriver) instead of PhantomJS.",
        defaultValue = USE_HIGH_PERF_JS_EVAL_DEFAULT, hints = "hidden")
    @Annotations.BooleanProperty
    private boolean useHighPerfJsEval;

    // Default true. Turning it off shows browser windows, which needs a desktop session on the
    // host.
    @Annotations.SchemaProperty(name = "f." + HEADLESS_BROWSER_PROP, title = HEADLESS_BROWSER_TITLE, description = HEADLESS_BROWSER_DESC, defaultValue = HEADLESS_BROWSER_DEFAULT)
    @Annotations.BooleanProperty
    private boolean headlessBrowser;

    // Produces the "screenshot_bin" field, so the index must declare that field as binary first.
    @Annotations.SchemaProperty(name = "f." + TAKE_SCREENSHOT_PROP, title = TAKE_SCREENSHOT_TITLE, description = TAKE_SCREENSHOT_DESC, defaultValue = TAKE_SCREENSHOT_DEFAULT)
    @Annotations.BooleanProperty
    private boolean takeScreenshot;

    // Default false; read only together with takeScreenshot.
    @Annotations.SchemaProperty(name = "f." + SCREENSHOT_FULLSCREEN_PROP, title = SCREENSHOT_FULLSCREEN_TITLE,
        description = SCREENSHOT_FULLSCREEN_DESC, defaultValue = SCREENSHOT_FULLSCREEN_DEFAULT)
    @Annotations.BooleanProperty
    private boolean screenshotFullscreen;

    // Viewport width and height allow 1 through 9999999 and have no schema default; an unbound int
    // reads 0, and the 800 and 600 values appear only in the descriptions.
    @Annotations.SchemaProperty(name = "f." + VIEWPORT_WIDTH_PROP, title = VIEWPORT_WIDTH_TITLE, description = VIEWPORT_WIDTH_DESC)
    @Annotations.IntegerProperty(minimum = 1, maximum = 9999999)
    private int viewportWidth;

    @Annotations.SchemaProperty(name = "f." + VIEWPORT_HEIGHT_PROP, title = VIEWPORT_HEIGHT_TITLE, description = VIEWPORT_HEIGHT_DESC)
    @Annotations.IntegerProperty(minimum = 1, maximum = 9999999)
    private int viewportHeight;

    // An int with minimum 1, where 1 means no scaling; the type cannot hold fractional factors
    // such as 1.5.
    @Annotations.SchemaProperty(name = "f." + DEVICE_SCREEN_FACTOR_PROP, title = DEVICE_SCREEN_FACTOR_TITLE, description = DEVICE_SCREEN_FACTOR_DESC)
    @Annotations.IntegerProperty(minimum = 1, maximum = 99999)
    private int deviceScreenFactor;

    // Turns on mobile device emulation; marked advanced and defaults to false.
    @Annotations.SchemaProperty(name = "f." + SIMULATE_MOBILE_PROP, title = SIMULATE_MOBILE_TITLE, description = SIMULATE_MOBILE_DESC, defaultValue = SIMULATE_MOBILE_DEFAULT,
                                hints = "advanced")
    @Annotations.BooleanProperty
    private boolean simulateMobile;

    // The mobile width and height share the 1 to 9999999 range and apply only when simulateMobile
    // is true.
    @Annotations.SchemaProperty(name = "f." + MOBILE_SCREEN_WIDTH_PROP, title = MOBILE_SCREEN_WIDTH_TITLE, description = MOBILE_SCREEN_WIDTH_DESC,
                                hints = "advanced")
    @Annotations.IntegerProperty(minimum = 1, maximum = 9999999)
    private int mobileScreenWidth;

    @Annotations.SchemaProperty(name = "f." + MOBILE_SCREEN_HEIGHT_PROP, title = MOBILE_SCREEN_HEIGHT_TITLE, description = MOBILE_SCREEN_HEIGHT_DESC,
                                hints = "advanced")
    @Annotations.IntegerProperty(minimum = 1, maximum = 9999999)
    private int mobileScreenHeight;

    // Uses the key as its title and gives an inline description; unset leaves the String null.
    @Annotations.SchemaProperty(name = "f." + CHROME_BINARY_PATH_PROP, title = CHROME_BINARY_PATH_PROP, description = "The path of the Chrome or Chromium binary.", hints = "advanced")
    @Annotations.StringProperty
    private String chromeBinaryPath;

    // A single String holding all extra browser command-line arguments.
    @Annotations.SchemaProperty(name = "f." + CHROME_EXTRA_COMMAND_LINE_ARGS_PROP, title = CHROME_EXTRA_COMMAND_LINE_ARGS_TITLE,
        description = CHROME_EXTRA_COMMAND_LINE_ARGS_DESC, hints = "advanced")
    @Annotations.StringProperty
    private String chromeExtraCommandLineArgs;

    // These three obey settings default to true; obeyRobotsDelay below covers only Crawl-Delay and
    // is marked advanced.
    @Annotations.SchemaProperty(name = "f." + OBEY_ROBOTS_PROP, title = OBEY_ROBOTS_TITLE, description = OBEY_ROBOTS_DESC, defaultValue = OBEY_ROBOTS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean obeyRobots;

    @Annotations.SchemaProperty(name = "f." + OBEY_ROBOTS_META_PROP, title = OBEY_ROBOTS_META_TITLE, description = OBEY_ROBOTS_META_DESC, defaultValue = OBEY_ROBOTS_META_DEFAULT)
    @Annotations.BooleanProperty
    private boolean obeyRobotsMeta;

    // Default true, so links marked rel='nofollow' are not followed.
    @Annotations.SchemaProperty(name = "f." + OBEY_LINK_NOFOLLOW_PROP, title = OBEY_LINK_NOFOLLOW_TITLE, description = OBEY_LINK_NOFOLLOW_DESC, defaultValue = OBEY_LINK_NOFOLLOW_DEFAULT)
    @Annotations.BooleanProperty
    private boolean obeyLinkNofollow;

    // Grouped under Crawl Performance rather than Crawl Authorization, since it changes how fast
    // requests go.
    @Annotations.SchemaProperty(name = "f." + OBEY_ROBOTS_DELAY_PROP, title = OBEY_ROBOTS_DELAY_TITLE, description = OBEY_ROBOTS_DELAY_DESC, defaultValue = OBEY_ROBOTS_DELAY_DEFAULT, hints = "advanced")
    @Annotations.BooleanProperty
    private boolean obeyRobotsDelay;

    // Each entry becomes an index field of the same name; the lists stay null when unbound,
    // because no default is given.
    @Annotations.SchemaProperty(name = "f." + TAG_FIELDS_PROP, title = TAG_FIELDS_TITLE, description = TAG_FIELDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagFields;

    @Annotations.SchemaProperty(name = "f." + TAG_ID_FIELDS_PROP, title = TAG_ID_FIELDS_TITLE, description = TAG_ID_FIELDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagIDFields;

    @Annotations.SchemaProperty(name = "f." + TAG_CLASS_FIELDS_PROP, title = TAG_CLASS_FIELDS_TITLE, description = TAG_CLASS_FIELDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagClassFields;

    @Annotations.SchemaProperty(name = "f." + SELECTOR_FIELDS_PROP, title = SELECTOR_FIELDS_TITLE, description = SELECTOR_FIELDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> selectorFields;

    // Unlike the other lists, this one has a default, ["body", "head"], given on ArrayProperty;
    // the include and exclude filters below work on children of these root elements.
    @Annotations.SchemaProperty(
        name = "f." + FILTERING_ROOT_TAGS_PROP,
        title = FILTERING_ROOT_TAGS_TITLE,
        description = FILTERING_ROOT_TAGS_DESC,
        hints = "advanced"
    )
    @Annotations.ArrayProperty(defaultValue = FILTERING_ROOT_TAGS_DEFAULT)
    private List<String> filteringRootTags;

    // Uses Jsoup selector syntax; matching elements are kept in the crawled content.
    @Annotations.SchemaProperty(name = "f." + INCLUDE_SELECTORS_PROP, title = INCLUDE_SELECTORS_TITLE, description = INCLUDE_SELECTORS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeSelectors;

    @Annotations.SchemaProperty(name = "f." + INCLUDE_TAGS_PROP, title = INCLUDE_TAGS_TITLE, description = INCLUDE_TAGS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTags;

    @Annotations.SchemaProperty(name = "f." + INCLUDE_TAG_CLASSES_PROP, title = INCLUDE_TAG_CLASSES_TITLE, description = INCLUDE_TAG_CLASSES_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTagClasses;

    @Annotations.SchemaProperty(name = "f." + INCLUDE_TAG_IDS_PROP, title = INCLUDE_TAG_IDS_TITLE, description = INCLUDE_TAG_IDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTagIDs;

    // The exclude selectors use Jsoup syntax, like the include selectors above.
    @Annotations.SchemaProperty(name = "f." + EXCLUDE_SELECTORS_PROP, title = EXCLUDE_SELECTORS_TITLE, description = EXCLUDE_SELECTORS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeSelectors;

    @Annotations.SchemaProperty(name = "f." + EXCLUDE_TAGS_PROP, title = EXCLUDE_TAGS_TITLE, description = EXCLUDE_TAGS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTags;

    @Annotations.SchemaProperty(name = "f." + EXCLUDE_TAG_CLASSES_PROP, title = EXCLUDE_TAG_CLASSES_TITLE, description = EXCLUDE_TAG_CLASSES_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTagClasses;

    @Annotations.SchemaProperty(name = "f." + EXCLUDE_TAG_IDS_PROP, title = EXCLUDE_TAG_IDS_TITLE, description = EXCLUDE_TAG_IDS_DESC, hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTagIDs;

    // Expected in host:port form; null when unset.
    @Annotations.SchemaProperty(name = "f." + PROXY_PROP, title = PROXY_TITLE, description = PROXY_DESC)
    private String proxy;

    // Default false, so meta refresh redirects are not followed.
    @Annotations.SchemaProperty(name = "f." + RESPECT_META_EQUIV_REDIRECTS_PROP, title = RESPECT_META_EQUIV_REDIRECTS_TITLE,
        description = RESPECT_META_EQUIV_REDIRECTS_DESC, defaultValue = RESPECT_META_EQUIV_REDIRECTS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean respectMetaEquivRedirects;

    // Default false, so a redirect back to a URL already visited in the same chain is not
    // followed.
    @Annotations.SchemaProperty(name = "f." + ALLOW_CIRCULAR_REDIRECTS_PROP, title = ALLOW_CIRCULAR_REDIRECTS_TITLE,
        description = ALLOW_CIRCULAR_REDIRECTS_DESC, defaultValue = ALLOW_CIRCULAR_REDIRECTS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean allowCircularRedirects;

    // When true, only the document at the canonical URL is indexed; the number of requests spent
    // resolving it is capped by canonicalTagsRedirectLimit.
    @Annotations.SchemaProperty(
        name = "f."+FOLLOW_CANONICAL_TAGS_PROP,
        title = FOLLOW_CANONICAL_TAGS_TITLE,
        description = FOLLOW_CANONICAL_TAGS_DESC,
        defaultValue = FOLLOW_CANONICAL_TAGS_DEFAULT,
        hints = "advanced"
    )
    @Annotations.BooleanProperty
    private boolean followCanonicalTags;

    // An int read against the default 4; NumberProperty sets no bounds here.
    @Annotations.SchemaProperty(
        name = "f."+CANONICAL_TAGS_REDIRECT_LIMIT_PROP,
        title = CANONICAL_TAGS_REDIRECT_LIMIT_TITLE,
        description = CANONICAL_TAGS_REDIRECT_LIMIT_DESC,
        defaultValue = CANONICAL_TAGS_REDIRECT_LIMIT_DEFAULT,
        hints = "advanced"
    )
    @Annotations.NumberProperty
    private int canonicalTagsRedirectLimit;

    // Default false, so certificates are checked; useIpAddressForSslConnections relies on this
    // being true.
    @Annotations.SchemaProperty(name = "f." + ALLOW_ALL_CERTIFICATES_PROP, title = ALLOW_ALL_CERTIFICATES_TITLE,
        description = ALLOW_ALL_CERTIFICATES_DESC, defaultValue = ALLOW_ALL_CERTIFICATES_DEFAULT)
    @Annotations.BooleanProperty
    private boolean allowAllCertificates;

    // Swaps the host name for the IP address on SSL connections; this only helps when
    // allowAllCertificates is true, per its description.
    @Annotations.SchemaProperty(name = "f." + USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_PROP,
        title = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_TITLE,
        description = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DESC, defaultValue = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DEFAULT)
    @Annotations.BooleanProperty
    private boolean useIpAddressForSslConnections;

    // The user agent name, email and web address make up the crawler's identity; the email and web
    // address default to empty strings.
    @Annotations.SchemaProperty(
        name = "f." + USER_AGENT_NAME_PROP,
        title = USER_AGENT_NAME_TITLE,
        description = USER_AGENT_NAME_DESC,
        defaultValue = USER_AGENT_NAME_DEFAULT,
        hints = "advanced"
    )
    private String userAgentName;

    @Annotations.SchemaProperty(
        name = "f." + USER_AGENT_EMAIL_PROP,
        title = USER_AGENT_EMAIL_TITLE,
        description = USER_AGENT_EMAIL_DESC,
        defaultValue = USER_AGENT_EMAIL_DEFAULT,
        hints = "advanced"
    )
    private String userAgentEmail;

    @Annotations.SchemaProperty(
        name = "f." + USER_AGENT_WEB_ADDR_PROP,
        title = USER_AGENT_WEB_ADDR_TITLE,
        description = USER_AGENT_WEB_ADDR_DESC,
        defaultValue = USER_AGENT_WEB_ADDR_DEFAULT,
        hints = "advanced"
    )
    private String userAgentWebAddr;

    // StringProperty allowedValues limits the value to the four COOKIES_ constants; the default is
    // COOKIES_BROWSER_COMPAT, "browser-compatibility".
    @Annotations.SchemaProperty(name = "f." + COOKIE_SPEC_PROP, title = COOKIE_SPEC_TITLE, defaultValue = COOKIES_BROWSER_COMPAT)
    @Annotations.StringProperty(
        allowedValues = {
            COOKIES_BROWSER_COMPAT,
            COOKIES_STANDARD,
            COOKIES_BEST_MATCH,
            COOKIES_IGNORE
        }
    )
    private String cookieSpec;

    // The name has no "f." prefix, matching the Crawl Performance entry. With minimum 0, maximum 5
    // and exclusiveMaximum true, accepted values are 0 through 4. The boxed Integer is null when
    // unbound.
    @Annotations.SchemaProperty(
        name = "parserRetryCount",
        description = "The maximum number of times the configured parser will try getting content before giving up",
        title = "Max Parser Retries",
        defaultValue = "0"
    )
    @Annotations.IntegerProperty(minimum = 0, maximum = 5, exclusiveMaximum = true)
    private Integer parserRetryCount;

    // Bound under the bare name "delete404", so the Recrawl Rules group lists it without "f.". The
    // Boolean is null when unbound, while the schema default is "true".
    @Annotations.SchemaProperty(
        name = DELETE_404_PROP,
        title = DELETE_404_TITLE,
        description = DELETE_404_DESC,
        defaultValue = DELETE_404_DEFAULT,
        hints = "advanced"
    )
    private Boolean delete404;

    /**
     * Additional headers to add to all http requests when crawling. Enter a newline-delimited list of headers in the
     * format "headerName: headerValue", one on each line.
     */
    @Annotations.SchemaProperty(name = "f." + ADDED_HEADERS, title = ADDED_HEADERS_TITLE, description = ADDED_HEADERS_DESC, hints = "lengthy")
    private String addedHeaders;

    // Bound under "f.customLinkSelectors"; each string is one XPath expression.
    @Annotations.SchemaProperty(name = "f." + CUSTOM_LINK_SELECTORS_PROP, title = CUSTOM_LINK_SELECTORS_TITLE, description = CUSTOM_LINK_SELECTORS_DESC)
    private List<String> customLinkSelectors;

    // Metadata comes from AndaCommonProps, but the default is "true" through the override on
    // WebProperties.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean fetchDelayMSPerHost;

    // This and the remaining fields take their whole schema entry from AndaCommonProps; the boxed
    // types leave null for "unset".
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private String rewriteLinkScript;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean diagnosticMode;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean trackEmbeddedIDs;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean enabledSitemapIncrementalCrawling;

    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean indexDiscardedItems;
  }
}
