package crawler.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class DateUtil {

  private DateUtil() {
  }

  /**
   * The date format of HTTP headers, such as "Tue, 15 Nov 1994 08:12:31 GMT". A new instance on
   * each call, since the format is not thread-safe.
   */
  public static SimpleDateFormat getRFC2822DateFormatter() {
    // Locale.US keeps day and month names in English. The GMT zone below keeps output independent
    // of the host's zone.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }
}
