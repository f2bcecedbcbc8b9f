/*
 * Turns connector settings and incoming tweets into what twitter4j and the pipeline need, through
 * two stateless static methods. createConfigBuilder reads the four OAuth values from a DataSource,
 * trims them and returns a twitter4j ConfigurationBuilder with debug on, which the caller builds
 * from. processStatus flattens one twitter4j Status into a PipelineDocument: tweet and user
 * attributes become single string fields, and each contributor, mention, URL, hashtag and media
 * entity adds its own group of fields. The tweet text also becomes the document body as UTF-8
 * bytes, marked text/plain.
 */
package com.ixsadex.connectors.twitter;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.connectors.models.DataSource;

import java.nio.charset.Charset;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
  public static ConfigurationBuilder createConfigBuilder(DataSource source) {
    // These keys are the property names declared in TwitterBaseConfig; each value must be non-null
    // because trim is called on it, and trimming drops stray whitespace around pasted credentials.
    String consumerKey = source.getString("consumer_key");
    String consumerSecret = source.getString("consumer_secret");
    String accessToken = source.getString("access_token");
    String tokenSecret = source.getString("token_secret");

    ConfigurationBuilder cb = new ConfigurationBuilder();
    cb.setDebugEnabled(true)
        .setOAuthConsumerKey(consumerKey.trim())
        .setOAuthConsumerSecret(consumerSecret.trim())
        .setOAuthAccessToken(accessToken.trim())
        .setOAuthAccessTokenSecret(tokenSecret.trim());
    return cb;
  }

  public static PipelineDocument processStatus(Status status) {
    PipelineDocument content = new PipelineDocument();
    // The tweet's numeric id as a decimal string, for example 123 becomes "123", so the same tweet
    // processed twice gets the same document id.
    content.setId(String.valueOf(status.getId()));
    User user = status.getUser();
    content.addField("tweet", status.getText());
    content.addField("userName", user.getName());
    content.addField("userId", String.valueOf(user.getId()));
    content.addField("userScreenName", user.getScreenName());
    content.addField("userLang", user.getLang());
    content.addField("userLocation", user.getLocation());
    content.addField("source", status.getSource());
    // Geolocation is optional; when present it is stored as "latitude,longitude", for example 40.7
    // and -74.0 give "40.7,-74.0".
    if (status.getGeoLocation() != null) {
      content.addField("location", status.getGeoLocation().getLatitude() + "," + status.getGeoLocation().getLongitude());
    }
    content.addField("createdAt", DateUtils.solrFormat(status.getCreatedAt()));
    content.addField("retweetCount", String.valueOf(status.getRetweetCount()));
    content.addField("isRetweet", String.valueOf(status.isRetweet()));
    content.addField("isRetweetedByMe", String.valueOf(status.isRetweetedByMe()));
    content.addField("isFavorited", String.valueOf(status.isFavorited()));
    content.addField("isPossiblySensitive", String.valueOf(status.isPossiblySensitive()));
    content.addField("isTruncated", String.valueOf(status.isTruncated()));
    // These reply fields are written even for tweets that are not replies, so they then carry
    // whatever placeholder twitter4j returns.
    content.addField("inReplyToStatusId", String.valueOf(status.getInReplyToStatusId()));
    // The screen name is a String, so String.valueOf turns a null into the four-character text
    // "null" rather than skipping the field.
    content.addField("inReplyToScreenName", String.valueOf(status.getInReplyToScreenName()));
    content.addField("inReplyToUserId", String.valueOf(status.getInReplyToUserId()));

    long[] contributors = status.getContributors();
    // A null or empty array adds nothing; otherwise each contributor id is added as a separate
    // value of the same "contributor" field.
    if (contributors != null && contributors.length > 0) {
      for (int i = 0; i < contributors.length; i++) {
        content.addField("contributor", String.valueOf(contributors[i]));
      }
    }
    Place place = status.getPlace();
    // Place fields appear only when the tweet is tagged with a place.
    if (place != null) {
      content.addField("placeFullName", place.getFullName());
      content.addField("placeCountry", place.getCountry());
      content.addField("placeAddress", place.getStreetAddress());
      content.addField("placeType", place.getPlaceType());
      content.addField("placeCountryCode", place.getCountryCode());
      content.addField("placeURL", place.getURL());
      content.addField("placeId", place.getId());
      content.addField("placeName", place.getName());
    }

    UserMentionEntity[] userMentions = status.getUserMentionEntities();
    if (userMentions != null && userMentions.length > 0) {
      // The four fields of one mention are added together in a fixed order, and start and end are
      // character offsets of the mention within the tweet text.
      for (UserMentionEntity mention : userMentions) {
        content.addField("userMentionName", mention.getName());

        content.addField("userMentionScreenName", mention.getScreenName());
        content.addField("userMentionStart", String.valueOf(mention.getStart()));
        content.addField("userMentionEnd", String.valueOf(mention.getEnd()));
      }
    }
    URLEntity[] urls = status.getURLEntities();
    if (urls != null && urls.length > 0) {
      // Each link adds its short, expanded and display forms side by side.
      for (URLEntity url : urls) {
        content.addField("url", url.getURL());
        content.addField("urlExpanded", url.getExpandedURL());
        content.addField("urlDisplay", url.getDisplayURL());
      }
    }
    HashtagEntity[] tags = status.getHashtagEntities();
    if (tags != null && tags.length > 0) {
      for (HashtagEntity tag : tags) {
        content.addField("tagText", tag.getText());
        content.addField("tagStart", String.valueOf(tag.getStart()));
        content.addField("tagEnd", String.valueOf(tag.getEnd()));
      }
    }
    MediaEntity[] media = status.getMediaEntities();
    if (media != null && media.length > 0) {
      // Each media entity adds its id and media URL as a pair.
      for (MediaEntity entity : media) {
        content.addField("mediaId", String.valueOf(entity.getId()));
        content.addField("mediaUrl", entity.getMediaURL());
      }
    }
    // The text is kept both as the "tweet" field and as the raw body, and the Content-type field
    // tells later stages that the body is plain text.
    content.setContent(status.getText().getBytes(Charset.forName("UTF-8")));
    content.addField("Content-type", "text/plain");
    return content;
  }

}
