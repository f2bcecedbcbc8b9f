package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.function.Consumer;

/**
 * Raw content for the index to parse, with fields.
 */
public interface Content {

  /**
   * Content read from a supplier of streams.
   */
  interface Emitter {
    Emitter withResourceName(String resourceName);

    Emitter withParentId(String parentId);

    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withACLs(List<String> acls);

    Emitter withDenyACLs(List<String> denyAcls);

    void emit();
  }

  /**
   * Content read from one stream, whose failure the emit reports.
   */
  interface ContentEmitter {
    /**
     * Unlike Emitter, this takes one ready stream instead of a supplier, so emit reports its
     * failure.
     */
    ContentEmitter withResourceName(String resourceName);

    ContentEmitter withParentId(String parentId);

    ContentEmitter fields(Consumer<MapBuilder> fields);

    ContentEmitter metadata(Consumer<MapBuilder> metadata);

    ContentEmitter withACLs(List<String> acls);

    ContentEmitter withDenyACLs(List<String> denyAcls);

    /**
     * Throws when the stream fails, with that failure as the cause.
     */
    void emit() throws ContentEmitException;
  }
}
