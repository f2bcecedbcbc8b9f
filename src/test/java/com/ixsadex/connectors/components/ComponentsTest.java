/*
 * Runs the example plug-in's content fetch through the plug-in host over a folder of four files
 * and checks what each item finally emits. After the candidate phase is filtered out, each id maps
 * to one outcome: a document with fields, a skip, a retried error, or an error without retry
 * settings. The assertions check the retry policy from itemRetryProperties and the input type kept
 * in metadata.
 */
package com.ixsadex.connectors.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.components.example.ExamplePlugin;
import com.ixsadex.connectors.components.example.FileInput;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.plugin.PluginHost;
import stubs.plugin.PluginHost.Emitted;

/**
 * The components' rules, through a plug-in built on them that the example host runs: typed inputs
 * carried in metadata from one fetch to the next, skips, errors retried by the configured policy,
 * and the errors that are not retried (a processor that fails, an input that cannot be read).
 */
public class ComponentsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void processorsEmitDocumentsSkipsAndErrors() throws Exception {
    File files = folder.newFolder("files");
    Files.writeString(new File(files, "a.txt").toPath(), "Text of A");
    // 200 bytes exceed maxSize 100, so this file is skipped.
    Files.writeString(new File(files, "big.txt").toPath(), "x".repeat(200));
    // The .lock suffix makes the processor report an error to retry.
    Files.writeString(new File(files, "x.lock").toPath(), "");
    // These bytes cannot be read as text, which the read failure below checks.
    Files.write(new File(files, "bad.txt").toPath(), new byte[]{(byte) 0xC3, (byte) 0x28});
    String path = files.getPath() + File.separator;

    List<Emitted> emitted = new PluginHost(ExamplePlugin.class.getName(), Map.of("id", "example", "properties",
        Map.of("folder", files.getPath(), "maxSize", 100,
            "itemRetryProperties", Map.of("maxRetries", 2, "retryDelayInSeconds", 5)))).crawl("content");
    // Candidates are emitted once per id before the outcome, so dropping them leaves one entry per
    // id, which toMap needs because it throws on duplicate keys.
    Map<String, Emitted> byId = emitted.stream().filter(e -> !e.kind.equals("CANDIDATE"))
        .collect(Collectors.toMap(e -> e.id, e -> e));

    Emitted document = byId.get(path + "a.txt");
    assertEquals("DOCUMENT", document.kind);
    // Size is a long, 9 bytes for "Text of A"; comparing three fields through a map ignores the
    // rest, such as the host name.
    assertEquals(Map.of("path", path + "a.txt", "size", 9L, "body", "Text of A"),
        Map.of("path", document.fields.get("path"), "size", document.fields.get("size"), "body", document.fields.get("body")));
    assertTrue(document.fields.containsKey("crawlHostname"));
    // The input type travels in metadata, not in the document's fields.
    assertFalse(document.fields.containsKey("_input_type_"));

    assertEquals("SKIP", byId.get(path + "big.txt").kind);
    assertEquals(Set.of("too-large"), byId.get(path + "big.txt").attributes.get("conditions"));

    Emitted locked = byId.get(path + "x.lock");
    // The error carries the configured policy, maxRetries 2 and a 5-second delay read back as a
    // long.
    assertEquals(List.of("ERROR", "locked", 2, 5L), List.of(locked.kind, locked.attributes.get("error"),
        locked.attributes.get("maxRetries"), locked.attributes.get("retryDelayInSeconds")));
    // The locked item keeps its input type in metadata, so a retry can rebuild a FileInput.
    assertEquals(FileInput.class.getName(), locked.metadata.get("_input_type_"));

    Emitted failed = byId.get(path + "bad.txt");
    assertEquals("ERROR", failed.kind);
    assertEquals("Could not read " + path + "bad.txt", failed.attributes.get("error"));
    // A read failure is an error without retry settings.
    assertFalse(failed.attributes.containsKey("maxRetries"));

    // The stale candidate, typed example.RemovedInput, ends in an error about incompatible CrawlDB
    // data and is not retried.
    Emitted stale = byId.get("stale");
    assertEquals("ERROR", stale.kind);
    assertTrue(((String) stale.attributes.get("error")).contains("Incompatible data in CrawlDB"));
    assertFalse(stale.attributes.containsKey("maxRetries"));
  }
}
