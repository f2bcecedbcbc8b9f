/*
 * Computes line-level differences between text files that must already be sorted in ascending
 * String.compareTo order, reading them with line iterators instead of loading them whole.
 * getRemovedLines writes each left-hand line that is absent from the right-hand file followed by
 * "\tDELETE". removeLines merges an original file against a list of lines to drop and writes every
 * other original line.
 */
package com.ixsadex.connectors.smb2.util;

import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class DiffTextFilesUtil {

  /**
   * Number of left-hand lines loaded per pass. Because "--ct >= 0" runs exactly CHUNK_SIZE times,
   * the left set holds at most this many lines.
   */
  public static int CHUNK_SIZE = 100000;

  public static void getRemovedLines(File lhs, File rhs, BufferedWriter outputWriter) throws IOException {
    LineIterator lhsIter = FileUtils.lineIterator(lhs);
    LineIterator rhsIter = FileUtils.lineIterator(rhs);

    String lhsTop = null;
    String rhsTop = null;


    while (lhsIter.hasNext()) {
      int ct = CHUNK_SIZE;
      Set<String> setLhs = Sets.newHashSet();
      Set<String> setRhs = Sets.newHashSet();
      while (lhsIter.hasNext() && --ct >= 0) {
        lhsTop = lhsIter.nextLine();
        setLhs.add(lhsTop);
      }
      // Advances the right file up to lhsTop, the largest line of the chunk. Example: with lhs
      // a,c,d and rhs a,b,d, setRhs becomes {a,b,d} and only "c\tDELETE" is written.
      while (rhsIter.hasNext() && (rhsTop == null || rhsTop.compareTo(lhsTop) <= 0)) {
        if (rhsTop != null && rhsTop.compareTo(lhsTop) == 0) {
          setRhs.add(rhsTop);
          rhsTop = null;
          break;
        }
        else if (rhsTop != null) {
          setRhs.add(rhsTop);
        }
        rhsTop = rhsIter.next();
      }
      // A right line read past lhsTop, or the file's last line, is kept for the next chunk and
      // also counted now.
      if (rhsTop != null) {
        setRhs.add(rhsTop);
      }

      // Output order within a chunk follows HashSet iteration, so it is not sorted.
      for (String removedLine : Sets.difference(setLhs, setRhs)) {
        outputWriter.write(String.format("%s\tDELETE\n", removedLine));
      }

    }
  }

  public static void removeLines(File original, File linesToRemove, BufferedWriter outputWriter) throws IOException {
    LineIterator toRemoveIter = FileUtils.lineIterator(linesToRemove);
    LineIterator originalIter = FileUtils.lineIterator(original);

    String nextToRemove = null;

    while (originalIter.hasNext()) {
      String nextOriginal = originalIter.nextLine();
      // An equal line is dropped and the pending removal line is consumed.
      if (nextToRemove != null && nextOriginal.compareTo(nextToRemove) == 0) {
        nextToRemove = null;
      }
      else if (nextToRemove != null && nextOriginal.compareTo(nextToRemove) < 0) {
        outputWriter.write(String.format("%s\n", nextOriginal));
      }
      else if (toRemoveIter.hasNext()) {
        // Skips removal lines smaller than the current original; the original is written once
        // unless it matches a removal line.
        while (toRemoveIter.hasNext() && (nextToRemove = toRemoveIter.nextLine()) != null) {
          if (nextOriginal.compareTo(nextToRemove) == 0) {
            nextToRemove = null;
            break;
          }
          else if (nextOriginal.compareTo(nextToRemove) < 0) {
            outputWriter.write(String.format("%s\n", nextOriginal));
            break;
          }
          if (!toRemoveIter.hasNext()) {
            outputWriter.write(String.format("%s\n", nextOriginal));
          }
        }
      }
      else {
        // Once the removal file is exhausted, every remaining original line is copied.
        outputWriter.write(String.format("%s\n", nextOriginal));
      }
    }
  }
}
