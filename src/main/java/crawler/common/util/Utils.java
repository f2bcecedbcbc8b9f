package crawler.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Small helpers of the crawl engine: threads, queues, and compact storage of string sets.
 */
public class Utils {

  public static final String NEWLINE = System.lineSeparator();

  /**
   * Printable ASCII characters that a URI may not hold. encodeURL escapes these.
   */
  private static final String UNSAFE_URI_CHARACTERS = "\"<>\\^`{|}";

  private Utils() {
  }

  /**
   * The text with each line indented by the given number of tabs.
   */
  public static String tab(String text, int tabs) {
    String indent = "\t".repeat(tabs);
    // null text becomes "null". Only NEWLINE breaks lines, so text with other line endings has
    // only its first line indented.
    return indent + String.valueOf(text).replace(NEWLINE, NEWLINE + indent);
  }

  /**
   * Sleeps, keeping the thread's interrupt flag when it is interrupted.
   */
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Waits for the thread to end; an interrupt stops the wait and is kept on the waiting thread.
   */
  public static void doThreadJoin(Thread thread) {
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * startNanos must come from System.nanoTime. Subtracting before comparing stays correct even if
   * nanoTime wraps around.
   */
  public static boolean timeout(long startNanos, int ms) {
    return System.nanoTime() - startNanos >= TimeUnit.MILLISECONDS.toNanos(ms);
  }

  /**
   * The next element, or null when none comes within the time.
   */
  public static <T> T dequeue(BlockingQueue<T> queue, long ms) {
    try {
      return queue.poll(ms, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  public static <T> T dequeue(BlockingQueue<T> queue) {
    // Never waits; returns null when the queue is empty.
    return queue.poll();
  }

  public static <T> void enqueue(BlockingQueue<T> queue, T element) {
    try {
      // put blocks while the queue is full. On interrupt the element is not queued, so the method
      // throws after keeping the flag.
      queue.put(element);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while queueing", e);
    }
  }

  public static void waitForTermination(ExecutorService executor) {
    try {
      // Waits without limit, one second at a time. It returns only after the executor was shut
      // down and its tasks ended.
      while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
        continue;
      }
    } catch (InterruptedException e) {
      // On interrupt the running tasks are interrupted and the wait is given up.
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  public static byte[] compress(byte[] bytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the gzip stream writes its trailer, so the bytes are read only after the try block.
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(bytes);
    }
    return out.toByteArray();
  }

  public static byte[] decompress(byte[] bytes) throws IOException {
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
      return gzip.readAllBytes();
    }
  }

  public static byte[] stringArrayToByteArray(String[] strings) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      // The count comes first, then each string in modified UTF-8. writeUTF throws if one string
      // encodes to more than 65535 bytes.
      out.writeInt(strings.length);
      for (String s : strings) {
        out.writeUTF(s);
      }
    }
    return bytes.toByteArray();
  }

  public static String[] byteArrayToStringArray(byte[] bytes) throws IOException {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      // Reads the layout that stringArrayToByteArray writes. Truncated input throws EOFException.
      String[] strings = new String[in.readInt()];
      for (int i = 0; i < strings.length; i++) {
        strings[i] = in.readUTF();
      }
      return strings;
    }
  }

  /**
   * The URL with each character that a URI may not hold (such as a space or a non-ASCII letter)
   * percent-encoded in UTF-8; '%' escapes already there are kept.
   */
  public static String encodeURL(String url) {
    return encodeURL(url, StandardCharsets.UTF_8);
  }

  public static String encodeURL(String url, Charset charset) {
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < url.length(); ) {
      // Works on code points, so a surrogate pair is encoded as one character.
      int c = url.codePointAt(i);
      i += Character.charCount(c);
      if (c < 128 && c > 32 && UNSAFE_URI_CHARACTERS.indexOf(c) < 0 && c != 127) {
        res.append((char) c);
      } else {
        // Example: a space becomes %20, and "é" in UTF-8 becomes %C3%A9.
        for (byte b : new String(Character.toChars(c)).getBytes(charset)) {
          res.append('%').append(String.format("%02X", b & 0xff));
        }
      }
    }
    return res.toString();
  }
}
