package stubs.webdriver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the "chrome-remote-interface-js-eval-tool" program that the Chrome web driver
 * worker runs for each page (it is not part of this program): it drives the browser that listens
 * on the given remote debugging port through the DevTools protocol, loads the URL, waits until the
 * page's requests are done, and prints the rendered page between the markers the worker reads (and
 * a screenshot, when asked). The worker runs it from its var.dir as
 * chrome-remote-interface-js-eval-tool-linux, a script that starts this class.
 */
public class JsEvalTool {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final long TIMEOUT_MS = 60_000;

  private final Map<Integer, CompletableFuture<JsonNode>> replies = new HashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private final AtomicInteger pending = new AtomicInteger();
  private volatile boolean requested;
  private volatile boolean loaded;
  private WebSocket socket;

  public static void main(String[] args) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      String name = args[i].substring(2);
      boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
      options.put(name, flag ? "true" : args[++i]);
    }
    try {
      new JsEvalTool().run(options);
      System.exit(0);
    } catch (Exception e) {
      System.out.println("[LW FUSION ERROR] " + e);
      System.exit(1);
    }
  }

  private void run(Map<String, String> options) throws Exception {
    String port = options.get("port");
    HttpClient http = HttpClient.newHttpClient();
    JsonNode targets = JSON.readTree(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json")).build(),
        HttpResponse.BodyHandlers.ofString()).body());
    String debugger = null;
    for (JsonNode target : targets) {
      if ("page".equals(target.path("type").asText())) {
        debugger = target.path("webSocketDebuggerUrl").asText();
        break;
      }
    }
    if (null == debugger) {
      throw new IllegalStateException("No page to drive on port " + port);
    }
    socket = http.newWebSocketBuilder().buildAsync(URI.create(debugger), new Listener()).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    call("Page.enable", Map.of());
    call("Network.enable", Map.of());
    if (options.containsKey("userAgent")) {
      call("Network.setUserAgentOverride", Map.of("userAgent", options.get("userAgent")));
    }
    boolean mobile = options.containsKey("mobile");
    if (options.containsKey("viewportWidth") || options.containsKey("deviceScaleFactor") || mobile) {
      call("Emulation.setDeviceMetricsOverride", Map.of(
          "width", Integer.parseInt(options.getOrDefault(mobile ? "mobileWidth" : "viewportWidth", "0")),
          "height", Integer.parseInt(options.getOrDefault(mobile ? "mobileHeight" : "viewportHeight", "0")),
          "deviceScaleFactor", Double.parseDouble(options.getOrDefault("deviceScaleFactor", "0")),
          "mobile", mobile));
    }
    call("Page.navigate", Map.of("url", options.get("url")));
    waitForRequests(Long.parseLong(options.getOrDefault("requestCounterMinWaitMs", "0")),
        Long.parseLong(options.getOrDefault("requestCounterMaxWaitMs", String.valueOf(TIMEOUT_MS))));
    JsonNode html = call("Runtime.evaluate", Map.of("expression", "document.documentElement.outerHTML", "returnByValue", true));
    System.out.println("[LW FUSION PAGE CONTENTS]");
    System.out.println(html.path("result").path("value").asText());
    System.out.println("[LW END FUSION PAGE CONTENTS]");
    if (options.containsKey("takeScreenshot")) {
      JsonNode shot = call("Page.captureScreenshot", Map.of("captureBeyondViewport", options.containsKey("screenshotFullscreen")));
      System.out.println("[LW FUSION SCREENSHOT] " + shot.path("data").asText());
    }
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Waits for the page to load and its requests to end: until none is pending, and, when none was
   * seen, at least the minimum wait; at most the maximum wait after the load.
   */
  private void waitForRequests(long minWaitMs, long maxWaitMs) throws Exception {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (!loaded && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start < maxWaitMs) {
      long waited = System.currentTimeMillis() - start;
      if (pending.get() <= 0 && (requested || waited >= minWaitMs)) {
        return;
      }
      Thread.sleep(100);
    }
  }

  private JsonNode call(String method, Map<String, Object> params) throws Exception {
    int id = ids.incrementAndGet();
    CompletableFuture<JsonNode> reply = new CompletableFuture<>();
    synchronized (replies) {
      replies.put(id, reply);
    }
    socket.sendText(JSON.writeValueAsString(Map.of("id", id, "method", method, "params", params)), true)
        .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    JsonNode answer = reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    if (answer.has("error")) {
      throw new IllegalStateException(method + ": " + answer.get("error"));
    }
    return answer.path("result");
  }

  private void onMessage(JsonNode message) {
    if (message.has("id")) {
      CompletableFuture<JsonNode> reply;
      synchronized (replies) {
        reply = replies.remove(message.get("id").asInt());
      }
      if (null != reply) {
        reply.complete(message);
      }
      return;
    }
    switch (message.path("method").asText()) {
      case "Network.requestWillBeSent":
        requested = true;
        pending.incrementAndGet();
        break;
      case "Network.loadingFinished":
      case "Network.loadingFailed":
        pending.decrementAndGet();
        break;
      case "Page.loadEventFired":
        loaded = true;
        break;
      default:
        break;
    }
  }

  private class Listener implements WebSocket.Listener {

    private final StringBuilder text = new StringBuilder();

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      text.append(data);
      if (last) {
        try {
          onMessage(JSON.readTree(text.toString()));
        } catch (Exception e) {
          System.out.println("[LW FUSION ERROR] " + e);
        }
        text.setLength(0);
      }
      webSocket.request(1);
      return null;
    }
  }
}
