package com.ixsadex.connectors.webdriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The operating system, and the processes (found by a piece of their command line) that the web
 * driver workers start: their ids, command lines and the TCP ports they listen on.
 */
public class OSUtils {

  private static final Logger LOG = LoggerFactory.getLogger(OSUtils.class);

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  private OSUtils() {
  }

  public static boolean isWindows() {
    return OS_NAME.contains("win");
  }

  public static boolean isMac() {
    return OS_NAME.contains("mac");
  }

  public static boolean isNix() {
    return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix");
  }

  /**
   * Never null. The set is empty when no command line holds the needle.
   */
  public static Set<Integer> getProcessIds(String needle) {
    return commandLines(needle).keySet();
  }

  public static void killPid(Integer pid) {
    // Does nothing when the process has already exited. It does not wait for the process to end.
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
  }

  public static List<String> getCommandLinesFor(String needle) {
    return new ArrayList<>(commandLines(needle).values());
  }

  /**
   * The TCP ports that the matching processes listen on, read from /proc (Linux only).
   */
  public static Set<Integer> getPortsListenedToByProcess(String needle) {
    Set<String> sockets = new HashSet<>();
    for (Integer pid : getProcessIds(needle)) {
      // listFiles returns null when the directory is missing or unreadable, e.g. where there is no
      // /proc.
      File[] fds = new File("/proc/" + pid + "/fd").listFiles();
      for (File fd : null == fds ? new File[0] : fds) {
        try {
          String target = Files.readSymbolicLink(fd.toPath()).toString();
          if (target.startsWith("socket:[")) {
            // A link target such as "socket:[12345]" yields the inode "12345".
            sockets.add(target.substring("socket:[".length(), target.length() - 1));
          }
        } catch (IOException | UnsupportedOperationException e) {
          LOG.debug("Cannot read {}", fd, e);
        }
      }
    }
    // The set keeps first-seen order and drops ports found in both tcp and tcp6.
    Set<Integer> ports = new LinkedHashSet<>();
    for (Path table : List.of(Paths.get("/proc/net/tcp"), Paths.get("/proc/net/tcp6"))) {
      try (Stream<String> lines = Files.lines(table)) {
        // The header line is skipped. Field 3 is the state, where 0A is LISTEN. Field 9 is the
        // socket inode. Field 1 is the local address:port in hex, e.g. "0100007F:1F90" gives port
        // 8080.
        lines.skip(1).map(line -> line.trim().split("\\s+"))
            .filter(fields -> fields.length > 9 && "0A".equals(fields[3]) && sockets.contains(fields[9]))
            .forEach(fields -> ports.add(Integer.parseInt(fields[1].substring(fields[1].lastIndexOf(':') + 1), 16)));
      } catch (IOException e) {
        LOG.debug("Cannot read {}", table, e);
      }
    }
    return ports;
  }

  /**
   * The command lines that hold the needle, by process id: from /proc where there is one (it holds
   * command lines of any length), else as the JVM sees them.
   */
  private static Map<Integer, String> commandLines(String needle) {
    Map<Integer, String> res = new LinkedHashMap<>();
    // Only the numeric entries of /proc are process directories.
    File[] procs = new File("/proc").listFiles(f -> f.getName().matches("\\d+"));
    if (null != procs) {
      for (File proc : procs) {
        try {
          // cmdline separates arguments with NUL bytes, which become spaces here before matching.
          String line = new String(Files.readAllBytes(new File(proc, "cmdline").toPath())).replace('\0', ' ').trim();
          if (line.contains(needle)) {
            res.put(Integer.parseInt(proc.getName()), line);
          }
        } catch (IOException e) {
          // A process can exit between listing /proc and reading its cmdline. It is then skipped.
          LOG.trace("Process {} is gone", proc.getName());
        }
      }
      return res;
    }
    // Used only without /proc. Processes whose command line the JVM cannot read are skipped.
    ProcessHandle.allProcesses().forEach(p -> p.info().commandLine().filter(line -> line.contains(needle))
        .ifPresent(line -> res.put((int) p.pid(), line)));
    return res;
  }
}
