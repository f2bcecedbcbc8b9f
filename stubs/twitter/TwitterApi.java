package stubs.twitter;

import static stubs.http.JsonExchanges.parameters;
import static stubs.http.JsonExchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's REST API 1.1 search (search/tweets.json) on 127.0.0.1, for one OAuth
 * consumer: it answers from the tweets it is given, those whose text holds every word of the query
 * (case aside) in the requested language, with the hashtags, mentions and links found in their
 * text as entities. Twitter4j's setting twitter4j.restBaseURL, set to {@link #restBaseURL()},
 * points the connector at it. Usage: TwitterApi port consumerKey (with two tweets, for a try).
 */
public class TwitterApi implements AutoCloseable {

  private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
  private static final Pattern ENTITY = Pattern.compile("#(\\w+)|@(\\w+)|(https?://\\S+)");

  private final HttpServer server;
  private final String consumerKey;
  private final List<Map<String, Object>> tweets = new CopyOnWriteArrayList<>();

  public TwitterApi(int port, String consumerKey) throws IOException {
    this.consumerKey = consumerKey;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/1.1/search/tweets.json", this::search);
    server.start();
  }

  public String restBaseURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/";
  }

  /**
   * A tweet of a user, in a language, from a place (a city of a country) or none.
   */
  public void tweet(long id, String screenName, String text, String lang, String city, String country) {
    Map<String, Object> tweet = new LinkedHashMap<>();
    tweet.put("id", id);
    tweet.put("text", text);
    tweet.put("lang", lang);
    tweet.put("created_at", CREATED.format(ZonedDateTime.now()));
    tweet.put("source", "web");
    tweet.put("user", Map.of("id", Math.abs(screenName.hashCode()), "screen_name", screenName, "name", screenName,
        "lang", lang, "location", country == null ? "" : country, "created_at", CREATED.format(ZonedDateTime.now())));
    if (city != null) {
      tweet.put("place", Map.of("id", Integer.toHexString(city.hashCode()), "name", city, "full_name", city + ", " + country,
          "country", country, "country_code", country.substring(0, 2).toUpperCase(Locale.ROOT), "place_type", "city",
          "url", "https://api.twitter.com/1.1/geo/id/" + Integer.toHexString(city.hashCode()) + ".json"));
    }
    List<Object> hashtags = new ArrayList<>();
    List<Object> mentions = new ArrayList<>();
    List<Object> urls = new ArrayList<>();
    Matcher m = ENTITY.matcher(text);
    while (m.find()) {
      List<Integer> indices = List.of(m.start(), m.end());
      if (m.group(1) != null) {
        hashtags.add(Map.of("text", m.group(1), "indices", indices));
      } else if (m.group(2) != null) {
        mentions.add(Map.of("screen_name", m.group(2), "name", m.group(2), "id", Math.abs(m.group(2).hashCode()),
            "indices", indices));
      } else {
        urls.add(Map.of("url", m.group(3), "expanded_url", m.group(3), "display_url", m.group(3).replaceFirst("^https?://", ""),
            "indices", indices));
      }
    }
    tweet.put("entities", Map.of("hashtags", hashtags, "user_mentions", mentions, "urls", urls));
    tweets.add(tweet);
  }

  private void search(HttpExchange exchange) throws IOException {
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    // Only the consumer key in the OAuth header is checked. Unlike Twitter, the request's
    // signature, timestamp and nonce are never verified, so any header naming the key passes.
    if (!auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=\"" + consumerKey + "\"")) {
      send(exchange, 401, Map.of("errors", List.of(Map.of("code", 32, "message", "Could not authenticate you."))));
      return;
    }
    Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
    String query = params.getOrDefault("q", "");
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> tweet : tweets) {
      String text = ((String) tweet.get("text")).toLowerCase(Locale.ROOT);
      boolean matches = params.get("lang") == null || params.get("lang").equals(tweet.get("lang"));
      // Each whitespace-separated word must occur as a substring of the text, and Twitter's search
      // operators (OR, quoted phrases, a leading minus) are matched as plain text. A missing or
      // empty q splits to one empty word, which every text contains, so all tweets in the language
      // match instead of giving Twitter's error.
      for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
        matches &= text.contains(word);
      }
      // Unlike Twitter, count is not capped at 100, and max_id, since_id and result_type are
      // ignored.
      if (matches && found.size() < Integer.parseInt(params.getOrDefault("count", "15"))) {
        found.add(tweet);
      }
    }
    send(exchange, 200, Map.of("statuses", found, "search_metadata", Map.of("completed_in", 0.001, "count", found.size(),
        "max_id", 0, "since_id", 0, "query", query, "refresh_url", "?q=" + query)));
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    TwitterApi twitter = new TwitterApi(Integer.parseInt(args[0]), args[1]);
    twitter.tweet(1, "alice", "Search engines are fun #search @bob https://example.com", "en", "Berlin", "Germany");
    twitter.tweet(2, "bob", "Lunch time", "en", null, null);
    System.out.println("Twitter at " + twitter.restBaseURL());
  }
}
