/*
 * Declares the builder that emits an indexable document by id, taking fields as a ready map or
 * through a MapBuilder callback, plus metadata, a parent id and allow and deny ACL lists.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A document for the index, made of fields.
 */
public interface Document {

  interface Emitter {
    Emitter withFields(Map<String, ?> fields);

    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withParentId(String parentId);

    Emitter withACLs(List<String> acls);

    Emitter withDenyACLs(List<String> denyAcls);

    void emit();
  }
}
