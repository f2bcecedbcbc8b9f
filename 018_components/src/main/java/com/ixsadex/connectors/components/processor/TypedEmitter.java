/*
 * Turns the typed output models built by processors into calls on the fetch context's builders.
 * Each emit method takes a Supplier, calls it once, copies the model's values onto the matching
 * builder and finishes with emit; convenience overloads build the model through TypedOutputs.
 * Errors additionally carry a retry policy when EmitterConfig enables one, and access-control
 * items get extra identity fields appended. Each instance wraps one FetchContext and is created
 * per processed input by ProcessorRunner.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedDeleteAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TypedEmitter {
  /**
   * Field names under which aclFields stores the optional identity values of an access-control
   * item.
   */
  private static final String DN_FIELD = "AC_DN";
  private static final String UPN_FIELD = "AC_UPN";
  private static final String SAM_FIELD = "AC_SAM";
  private static final String SID_FIELD = "AC_SID";

  private final ContentFetcher.FetchContext ctx;
  private final EmitterConfig config;

  public TypedEmitter(EmitterConfig config, ContentFetcher.FetchContext ctx) {
    this.ctx = ctx;
    this.config = config;
  }

  public FetchResult newResult() {
    return ctx.newResult();
  }

  @Deprecated
  public FetchInput getFetchInput() {
    return ctx.getFetchInput();
  }

  /**
   * With retry enabled, the error gets the configured retry count and delay, and the metadata of
   * the current fetch input is merged into it; otherwise only the id and the message are sent.
   */
  public void emitError(Supplier<TypedError> supplier) {
    final TypedError emitted = supplier.get();
    if (config.isRetryPolicyEnabled()) {
      ctx.newError(emitted.getId())
          .withError(emitted.error())
          .retryPolicy(retryPolicy -> {
            retryPolicy.setMaxRetries(config.maxRetries());
            retryPolicy.setDelayInSeconds(config.retryDelaySeconds());
          })
          .metadata(mapBuilder -> mapBuilder.merge(ctx.getFetchInput().getMetadata()))
          .emit();
    } else {
      ctx.newError(emitted.getId())
          .withError(emitted.error())
          .emit();
    }
  }

  public void emitError(GsonModel.TypedInput input, String error) {
    // Builds the error model from the input and message through TypedOutputs; this is the path
    // Processor.startProcess uses for uncaught exceptions.
    emitError(() -> TypedOutputs.emittedError(input, error));
  }

  /**
   * A checkpoint copies parent id, target phase and metadata from the model; no fields are
   * attached.
   */
  public void emitCheckpoint(Supplier<TypedCheckpoint> supplier) {
    final TypedCheckpoint emitted = supplier.get();
    ctx.newCheckpoint(emitted.getId())
        .withParentId(emitted.parentId())
        .withTargetPhase(emitted.targetPhase())
        .metadata(emitted.metadata())
        .emit();
  }

  public void emitSkip(Supplier<TypedSkip> supplier) {
    final TypedSkip emitted = supplier.get();
    ctx.newSkip(emitted.getId())
        .withConditions(emitted.conditions())
        .fields(emitted.fields())
        .emit();
  }

  public void emitCandidate(Supplier<TypedCandidate> supplier) {
    // Uses a no-op field consumer, so the candidate carries only what the model itself sets.
    emitCandidate(supplier, m -> {});
  }

  public void emitCandidate(Supplier<TypedCandidate> supplier, Consumer<MapBuilder> fields) {
    final TypedCandidate emitted = supplier.get();
    ctx.newCandidate(emitted.getId())
        .withTransient(emitted.isTransient())
        .withAffinityKey(emitted.affinityKey())
        .withIsLeafNode(emitted.isLeafNode())
        .withLastModified(emitted.lastModified())
        .withParentId(emitted.parentId())
        .withSignature(emitted.signature())
        .withTargetPhase(emitted.targetPhase())
        .metadata(emitted.metadata())
        .fields(fields)
        .emit();
  }

  public void emitSkip(GsonModel.TypedInput input, Set<String> conditions) {
    emitSkip(() -> TypedOutputs.emittedSkip(input, conditions));
  }

  /**
   * Conditions go into a set, so repeats collapse: emitSkip(in, "a", "b", "a") sends {a, b}. A
   * null varargs array is tolerated and leaves just the first condition.
   */
  public void emitSkip(GsonModel.TypedInput input, String condition, String... conditions) {
    Set<String> c = new HashSet<>();
    c.add(condition);
    if (conditions != null) {
      c.addAll(Arrays.asList(conditions));
    }
    emitSkip(() -> TypedOutputs.emittedSkip(input, c));
  }

  public void emitDelete(Supplier<TypedDelete> supplier) {
    final TypedDelete emitted = supplier.get();
    ctx.newDelete(emitted.getId())
        .withConditions(emitted.conditions())
        .withQuery(emitted.query(), emitted.matchAll())
        .emit();
  }

  public void emitDocument(Supplier<TypedDocument> supplier) {
    final TypedDocument emitted = supplier.get();

    final Document.Emitter document = ctx.newDocument(emitted.getId())
        .withParentId(emitted.parentId())
        .fields(emitted.fields())
        .metadata(emitted.metadata());

    // ACLs are set only when the list is non-null and non-empty, so an item without ACLs never
    // passes an empty list to the builder.
    if (emitted.acls() != null && !emitted.acls().isEmpty()){
      document.withACLs(emitted.acls());
    }
    if (emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()){
      document.withDenyACLs(emitted.denyAcls());
    }

    document.emit();
  }

  public void emitContent(Supplier<TypedContent> supplier) {
    final TypedContent emitted = supplier.get();
    // The stream supplier is handed to the builder with the id and is not called here.
    final Content.Emitter content = ctx.newContent(emitted.getId(), emitted.getInputStreamSupplier())
        .withResourceName(emitted.resourceName())
        .withParentId(emitted.parentId())
        .fields(emitted.fields())
        .metadata(emitted.metadata());

    // Same rule as for documents: null or empty allow and deny lists are not passed on.
    if (emitted.acls() != null && !emitted.acls().isEmpty()){
      content.withACLs(emitted.acls());
    }
    if (emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()){
      content.withDenyACLs(emitted.denyAcls());
    }

    content.emit();
  }

  public void emitDeleteAccessControl(Supplier<TypedDeleteAccessControl> supplier) {
    final TypedDeleteAccessControl emitted = supplier.get();
    final DeleteAccessControlItem.Emitter emitter = ctx.newDeleteAccessControlItem(emitted.getId())
        .withConditions(emitted.conditions())
        .withQuery(emitted.query(), emitted.matchAll());

    // A depth limit of -1 means none was set, so the matching withDeleteChildren call is skipped;
    // any other value, including 0, is passed through.
    if (emitted.inboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromInbound(emitted.inboundDepthLimit());
    }
    if (emitted.outboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromOutbound(emitted.outboundDepthLimit());
    }
    // Each remaining flag enables its builder option only when true.
    if (emitted.deleteInCascadeFromInbound()) {
      emitter.withDeleteInCascadeFromInbound();
    }
    if (emitted.deleteInCascadeFromOutbound()) {
      emitter.withDeleteInCascadeFromOutbound();
    }
    if (emitted.deleteReferenceFromInbound()) {
      emitter.withDeleteReferenceFromInbound();
    }
    if (emitted.deleteReferenceFromOutbound()) {
      emitter.withDeleteReferenceFromOutbound();
    }
    if (emitted.skipDelete()) {
      emitter.withSkipDeleteItem();
    }

    emitter.emit();
  }

  public void emitAccessControl(Supplier<TypedAccessControl> supplier) {
    emitAccessControl(supplier, m -> {});
  }

  public void emitAccessControl(Supplier<TypedAccessControl> supplier, Consumer<MapBuilder> additionalFields) {
    final TypedAccessControl emitted = supplier.get();

    final Consumer<MapBuilder> fromEmitted = emitted.fields();
    // Field consumers run in order: the model's own fields, then the caller's additional fields,
    // then the identity fields, so for a shared key the AC_* values are applied last.
    final Consumer<MapBuilder> fields = fromEmitted.andThen(additionalFields).andThen(aclFields(emitted));

    ctx.newAccessControl(emitted.getId())
        .metadata(emitted.metadata())
        .fields(fields)
        .addAllInbound(emitted.inbounds())
        .addAllOutbound(emitted.outbounds())
        .withIsLeafNode(emitted.isLeafNode())
        .emit();
  }

  /**
   * Writes only the identity values that are present; an absent DN, SAM, SID or UPN adds no field
   * at all.
   */
  private static Consumer<MapBuilder> aclFields(TypedAccessControl emitted) {
    return m -> {
      emitted.withDN().ifPresent(v -> m.setString(DN_FIELD, v));
      emitted.withSAM().ifPresent(v -> m.setString(SAM_FIELD, v));
      emitted.withSID().ifPresent(v -> m.setString(SID_FIELD, v));
      emitted.withUPN().ifPresent(v -> m.setString(UPN_FIELD, v));
    };
  }
}
