package com.ixsadex.connectors.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class StringUtils {

  /**
   * The Z is literal text, so it agrees with the UTC zone that dateFormat sets.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  private StringUtils() {
  }

  /**
   * True for Boolean.TRUE and for a value whose text is "true", "yes", "on" or "1".
   */
  public static boolean getBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value == null) {
      return false;
    }
    // Any other text, including an empty one, gives false.
    String text = value.toString().trim().toLowerCase();
    return text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("1");
  }

  /**
   * The items of a value that is a collection, or of a text whose items are separated by commas
   * (trimmed, the empty ones left out).
   */
  public static <T> List<T> getList(Class<T> type, Object value) {
    if (value == null) {
      return new ArrayList<>();
    }
    Collection<?> items = value instanceof Collection ? (Collection<?>) value
        : Arrays.stream(value.toString().split(",")).map(String::trim).filter(item -> !item.isEmpty())
            .collect(Collectors.toList());
    // Each item is cast, so an item of another type throws ClassCastException. Text input yields
    // String items only.
    return items.stream().map(type::cast).collect(Collectors.toList());
  }

  public static String formatDate(Date date) {
    return dateFormat().format(date);
  }

  public static Date parseDate(String text) throws ParseException {
    return dateFormat().parse(text);
  }

  /**
   * A new instance is built on every call because SimpleDateFormat is not thread-safe.
   */
  private static SimpleDateFormat dateFormat() {
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
}
