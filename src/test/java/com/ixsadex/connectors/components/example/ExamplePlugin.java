/*
 * Defines a test connector plug-in whose content fetcher hands each fetch and its input to a
 * ProcessorRunner. The processors are typed by the input they take. FolderProcessor takes the
 * initial input, lists the configured folder and emits a candidate per file carrying a FileInput
 * in its metadata, plus one candidate named stale with a different input type. FileProcessor takes
 * each FileInput and emits a skip for a file over maxSize, an error for a .lock file, or a
 * document with the file's text. Both read ExampleConfig's properties, injected by Guice.
 */
package com.ixsadex.connectors.components.example;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.multibindings.OptionalBinder;
import com.ixsadex.connectors.components.config.ItemRetryConfig;
import com.ixsadex.connectors.components.injector.EmitterConfigProvider;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.connectors.components.processor.EmitterConfig;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A plug-in built on the components, for their tests: it indexes the files of a folder, skipping
 * those over a size, and reports the ".lock" files as errors to retry.
 */
public class ExamplePlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    return ConnectorPlugin.builder(ExampleConfig.class)
        .withFetcher("content", ExampleFetcher.class, new ProcessorModule(ExamplePlugin.class.getPackageName()),
            new AbstractModule() {
              @Override
              protected void configure() {
                // Sets the optional EmitterConfig binding to one that EmitterConfigProvider builds
                // from the injected connector config, whose item retry properties the test sees on
                // emitted errors.
                OptionalBinder.newOptionalBinder(binder(), EmitterConfig.class).setBinding().toProvider(
                    new Provider<EmitterConfig>() {
                      // Field injection works here because Guice injects the members of a provider
                      // instance bound with toProvider.
                      @Inject
                      ConnectorConfig config;

                      @Override
                      public EmitterConfig get() {
                        return new EmitterConfigProvider(config).get();
                      }
                    });
              }
            })
        .build();
  }

  public interface ExampleConfig extends ConnectorConfig<ExampleConfig.Properties> {
    /**
     * Extending ItemRetryConfig puts the itemRetryProperties block of the data source among the
     * properties.
     */
    interface Properties extends ConnectorPluginProperties, ItemRetryConfig {
      String folder();

      /**
       * A Long, unboxed by the size comparison, so a data source without maxSize throws there.
       */
      Long maxSize();
    }
  }

  public static class ExampleFetcher implements ContentFetcher {
    private final ProcessorRunner runner;

    @Inject
    public ExampleFetcher(ProcessorRunner runner) {
      this.runner = runner;
    }

    @Override
    public FetchResult fetch(FetchContext context) {
      // Every fetch, the initial one and each candidate's, goes through the runner with its own
      // input.
      return runner.process(context, context.getFetchInput());
    }
  }

  public static class FolderProcessor extends Processor<InitialInput> {
    @Inject
    ExampleConfig config;

    @Override
    public FetchResult process(TypedEmitter ctx, InitialInput input) {
      // The folder must exist, since listFiles returns null otherwise.
      for (File file : new File(config.properties().folder()).listFiles()) {
        FileInput item = new FileInput(file.getPath(), file.length());
        // The candidate's id is the file path and its metadata the FileInput, which later comes
        // back as FileProcessor's input.
        ctx.emitCandidate(() -> candidate(item.path, item.toItemMetadata()));
      }
      // The metadata sets only the input-type key, naming a type other than FileInput.
      ctx.emitCandidate(() -> candidate("stale", m -> m.setString("_input_type_", "example.RemovedInput")));
      return ctx.newResult();
    }

    /**
     * The candidates have no parent and no target phase; only the id and metadata vary.
     */
    private static TypedCandidate candidate(String id, Consumer<MapBuilder> metadata) {
      return new TypedCandidate() {
        @Override
        public String getId() {
          return id;
        }

        @Override
        public String parentId() {
          return null;
        }

        @Override
        public String targetPhase() {
          return null;
        }

        @Override
        public Consumer<MapBuilder> metadata() {
          return metadata;
        }
      };
    }
  }

  public static class FileProcessor extends Processor<FileInput> {
    @Inject
    ExampleConfig config;

    @Override
    public FetchResult process(TypedEmitter ctx, FileInput input) {
      // Size is checked first, so an oversized .lock file is skipped, not reported as locked.
      if (input.size > config.properties().maxSize()) {
        ctx.emitSkip(input, "too-large");
      } else if (input.path.endsWith(".lock")) {
        // The test sees this error with the configured retry settings attached.
        ctx.emitError(input, "locked");
      } else {
        // Read before emitting, so a read failure throws out of process and no document is
        // emitted.
        String body = read(input.path);
        ctx.emitDocument(() -> new TypedDocument() {
          @Override
          public String getId() {
            return input.path;
          }

          @Override
          public String parentId() {
            return null;
          }

          @Override
          public Consumer<MapBuilder> metadata() {
            // No metadata, since a document carries no input forward.
            return m -> {
            };
          }

          @Override
          public Consumer<MapBuilder> fields() {
            // FileInput's own fields plus the body; the test finds path and size among them.
            return input.toItemFields(Map.of("body", body));
          }
        });
      }
      return ctx.newResult();
    }

    private static String read(String path) {
      try {
        return Files.readString(new File(path).toPath());
      } catch (IOException e) {
        // The message becomes the item's error text, "Could not read" followed by the path.
        throw new IllegalStateException("Could not read " + path, e);
      }
    }
  }
}
