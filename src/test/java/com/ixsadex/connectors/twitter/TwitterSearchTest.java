/*
 * Runs the twitter_search data source against a local search API, which twitter4j reaches through
 * the twitter4j.restBaseURL property. Setup sets that property and posts four tweets, and teardown
 * clears it. The data source searches for solr and crawl in English. One test checks which tweets
 * are indexed and the entity fields taken from them. The other omits the OAuth keys and expects
 * the run to be refused.
 */
package com.ixsadex.connectors.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.manager.ServiceFixture;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.twitter.TwitterApi;

/**
 * Twitter search data sources run from the start against the stand-in of Twitter's search API.
 */
public class TwitterSearchTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private TwitterApi twitter;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void twitter() throws Exception {
    twitter = new TwitterApi(0, "key");
    // The property must be set before the run so that twitter4j sends its requests to the local
    // API.
    System.setProperty("twitter4j.restBaseURL", twitter.restBaseURL());
    // Only tweet 1 carries a hashtag, a mention, a link and a place. The place's two parts are
    // indexed joined as Berlin, Germany.
    twitter.tweet(1, "alice", "Solr search is fast #search @bob https://example.com/solr", "en", "Berlin", "Germany");
    twitter.tweet(2, "bob", "Connectors crawl the web #crawl", "en", null, null);
    twitter.tweet(3, "carol", "La recherche Solr", "fr", null, null);
    twitter.tweet(4, "dave", "Lunch time", "en", null, null);
  }

  @After
  public void stop() {
    twitter.close();
    System.clearProperty("twitter4j.restBaseURL");
  }

  /**
   * keys is placed before the queries, so when it is not empty it must end with a comma and a
   * space.
   */
  private boolean search(String id, String keys) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.twitter-search", "twitter_search", "{" + keys
        + "\"queries\": [\"solr\", \"crawl\"], \"lang\": \"en\"}"));
  }

  @Test
  public void tweetsOfEveryQueryAreIndexedWithTheirEntities() throws Exception {
    boolean ok = search("tweets", "\"consumer_key\": \"key\", \"consumer_secret\": \"secret\", \"access_token\": \"token\", "
        + "\"token_secret\": \"tokensecret\", ");
    assertTrue(service.out.toString(), ok);
    Map<String, SolrDocument> docs = service.indexedById();
    // the French tweet is of another language, the fourth matches no query
    assertEquals(Set.of("1", "2"), docs.keySet());
    SolrDocument tweet = docs.get("1");
    assertEquals("alice", tweet.getFirstValue("userScreenName"));
    // The hashtag is indexed without its # sign.
    assertEquals(List.of("search"), tweet.getFieldValues("tagText"));
    assertEquals("bob", tweet.getFirstValue("userMentionScreenName"));
    assertEquals("https://example.com/solr", tweet.getFirstValue("url"));
    assertEquals("Berlin, Germany", tweet.getFirstValue("placeFullName"));
  }

  @Test
  public void theOAuthKeysAreRequired() throws Exception {
    // With no keys, validation names consumer_key as a missing required value and the run returns
    // false.
    assertFalse(search("nokeys", ""));
    assertTrue(service.out.toString(), service.out.toString().contains("field=properties.consumer_key, value=null, error=value.required"));
  }
}
