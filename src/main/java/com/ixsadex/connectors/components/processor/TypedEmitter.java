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
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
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

/**
 * The TypedEmitter allow us to create a {@link FetchOutput} in a strict way using the {@link Processor}.
 *
 *
 * @see FetchOutput
 * @see Processor
 * @see FetchContext
 */
@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue"})
public class TypedEmitter {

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

  /**
   * Creates a new fetch result.
   *
   * @return {@link FetchResult}
   */
  public FetchResult newResult() {
    return ctx.newResult();
  }

  /**
   * Get the cache Manager. This can be used to store custom mapping, state, etc.
   *
   * @return {@link CacheManager} cache manager
   */
  public CacheManager<String> cache() {
    return ctx.cache();
  }

  /**
   * <strong>Deprecated.</strong> Commodity to access the deprecated {@link FetchInput}
   *
   * @return the {@link FetchInput} input
   */
  @Deprecated
  public FetchInput getFetchInput() {
    return ctx.getFetchInput();
  }

  /**
   * Emit the error using the {@link FetchContext}, expose a strict command
   *
   * @param supplier {@link Supplier} for the {@link TypedError}
   */
  public void emitError(final Supplier<TypedError> supplier) {
    TypedError emitted = supplier.get();
    // Only the retry branch attaches the current fetch input's metadata to the error; the
    // non-retry branch emits the error without it.
    if (config.isRetryPolicyEnabled()) {
      ctx.newError(emitted.getId(), emitted.error()).retryPolicy(retryPolicy -> {
        retryPolicy.setMaxRetries(config.maxRetries());
        retryPolicy.setDelayInSeconds(config.retryDelayInSeconds());
      }).metadata(mapBuilder -> mapBuilder.merge(ctx.getFetchInput().getMetadata())).emit();
    } else {
      ctx.newError(emitted.getId(), emitted.error()).emit();
    }
  }

  /**
   * Emit the error using the {@link FetchContext}, expose a strong commodity
   *
   * @param input the input to create the {@link TypedError}
   * @param error the error message
   */
  public void emitError(final GsonModel.TypedInput input, final String error) {
    // The supplier runs right away inside emitError, so the error is built only when this call is
    // made.
    emitError(() -> TypedOutputs.emittedError(input, error));
  }

  /**
   * Similar as {@link #emitError(Supplier)} but it wont use the auto retry policy feature
   *
   * @param supplier {@link Supplier} for the {@link TypedError}
   */
  public void emitErrorWithNoRetry(final Supplier<TypedError> supplier) {
    TypedError emitted = supplier.get();
    ctx.newError(emitted.getId(), emitted.error()).emit();
  }

  /**
   * Similar as {@link #emitError(GsonModel.TypedInput, String)} but it wont use the auto retry policy feature
   *
   * @param input the input to create the {@link TypedError}
   * @param error the error message
   */
  public void emitErrorWithNoRetry(final GsonModel.TypedInput input, final String error) {
    emitErrorWithNoRetry(() -> TypedOutputs.emittedError(input, error));
  }

  /**
   * Emit a {@link TypedCheckpoint}.
   *
   * @param supplier {@link Supplier} for the {@link TypedCheckpoint}
   */
  public void emitCheckpoint(final Supplier<TypedCheckpoint> supplier) {
    TypedCheckpoint emitted = supplier.get();
    // step 1 id
    ctx.newCheckpoint(emitted.getId())
        // step 2, parent id
        .withParentId(emitted.parentId())
        // step 3, target phase
        .withTargetPhase(emitted.targetPhase())
        // step 4 optional metadata
        .metadata(emitted.metadata())
        // final step emit
        .emit();
  }

  /**
   * Emit a {@link TypedSkip}
   *
   * @param supplier {@link Supplier} for the {@link TypedSkip}
   */
  public void emitSkip(final Supplier<TypedSkip> supplier) {
    TypedSkip emitted = supplier.get();
    // step 1 id
    ctx.newSkip(emitted.getId())
        // step 2, conditions
        .withConditions(emitted.conditions())
        // final step emit
        .emit();
  }

  /**
   * Emit a {@link TypedCandidate}.
   *
   * @param supplier {@link Supplier} for the {@link TypedCandidate}
   */
  public void emitCandidate(final Supplier<TypedCandidate> supplier) {
    emitCandidate(supplier, m -> {
    });
  }

  /**
   * Emit a {@link TypedCandidate}.
   *
   * @param supplier {@link Supplier} for the {@link TypedCandidate}
   * @param fields extra fields to apply
   */
  public void emitCandidate(final Supplier<TypedCandidate> supplier, final Consumer<MapBuilder> fields) {
    TypedCandidate emitted = supplier.get();
    // step 1 id
    ctx.newCandidate(emitted.getId())
        // step 2, is transient
        .withTransient(emitted.isTransient())
        // step 3, affinity key
        .withAffinityKey(emitted.affinityKey())
        // step 4, is leaf
        .withIsLeafNode(emitted.isLeafNode())
        // step 5, is last modified
        .withLastModified(emitted.lastModified())
        // step 6, parent id
        .withParentId(emitted.parentId())
        // step 7 signature
        .withSignature(emitted.signature())
        // step 8 target phase
        .withTargetPhase(emitted.targetPhase())
        // step 9 optional metadata
        .metadata(emitted.metadata())
        .fields(fields)
        // final step emit
        .emit();
  }

  /**
   * Similar as {@link #emitSkip(Supplier)} but producing a typed skip from input.
   *
   * @param input the {@link GsonModel.TypedInput}
   * @param conditions the conditions
   *
   * @see #emitSkip(Supplier)
   */
  public void emitSkip(final GsonModel.TypedInput input, final Set<String> conditions) {
    // The conditions set is passed along as given, without being copied here.
    emitSkip(() -> TypedOutputs.emittedSkip(input, conditions));
  }

  /**
   * Similar as {@link #emitSkip(GsonModel.TypedInput, Set)} but taking the conditions as arguments.
   *
   * @param input the {@link GsonModel.TypedInput}
   * @param condition the condition
   * @param conditions the extra conditions, this is optional and varargs
   *
   * @see #emitSkip(GsonModel.TypedInput, Set)
   */
  public void emitSkip(final GsonModel.TypedInput input, final String condition, final String... conditions) {
    // Builds a set, so duplicate conditions collapse to one; the required condition is added even
    // if it is null.
    Set<String> c = new HashSet<>();
    c.add(condition);
    // A null varargs array is accepted and treated as no extra conditions.
    if (conditions != null) {
      c.addAll(Arrays.asList(conditions));
    }
    emitSkip(() -> TypedOutputs.emittedSkip(input, c));
  }


  /**
   * Emit a {@link TypedDelete}.
   *
   * @param supplier {@link Supplier} for the {@link TypedDelete}
   */
  public void emitDelete(final Supplier<TypedDelete> supplier) {
    TypedDelete emitted = supplier.get();
    // step 1 id
    ctx.newDelete(emitted.getId())
        // step 2, conditions
        .withConditions(emitted.conditions())
        // step 3, with query
        .withQuery(emitted.query(), emitted.matchAll())
        // final step emit
        .emit();
  }

  /**
   * Emit a {@link TypedDocument}.
   *
   * @param supplier {@link Supplier} for the {@link TypedDocument}
   */
  public void emitDocument(final Supplier<TypedDocument> supplier) {
    TypedDocument emitted = supplier.get();
    // step 1 id
    Document.Emitter document = ctx.newDocument(emitted.getId())
        // step 2, parent document id
        .withParentId(emitted.parentId())
        // step 3, fields (data)
        .fields(emitted.fields())
        // step 4, optional metadata
        .metadata(emitted.metadata());

    // extra optional ACLS
    if (emitted.acls() != null && !emitted.acls().isEmpty()) {
      document.withACLs(emitted.acls());
    }
    if (emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) {
      document.withDenyACLs(emitted.denyAcls());
    }
    // final step emit
    document.emit();
  }

  /**
   * Emit a {@link TypedContent}.
   *
   * @param supplier {@link Supplier} for the {@link TypedContent}
   */
  @Deprecated
  public void emitContent(final Supplier<TypedContent> supplier) {
    TypedContent emitted = supplier.get();
    // step 1 id
    Content.Emitter content = ctx.newContent(emitted.getId(), emitted.getInputStreamSupplier())
        // step 2, resource name, this can be the file name
        .withResourceName(emitted.resourceName())
        // step 3, parent document id
        .withParentId(emitted.parentId())
        // step 4, fields (data)
        .fields(emitted.fields())
        // step 5, optional metadata
        .metadata(emitted.metadata());
    // extra optional ACLS
    if (emitted.acls() != null && !emitted.acls().isEmpty()) {
      content.withACLs(emitted.acls());
    }
    if (emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) {
      content.withDenyACLs(emitted.denyAcls());
    }
    // final step emit
    content.emit();
  }

  /**
   * Emit a {@link TypedInputStreamContent}.
   *
   * @param supplier {@link Supplier} for the {@link TypedInputStreamContent}
   * @throws ContentEmitException if the content cannot be emitted
   */
  public void emitContentOrThrow(final Supplier<TypedInputStreamContent> supplier) throws ContentEmitException {
    TypedInputStreamContent emitted = supplier.get();
    // step 1 id
    Content.ContentEmitter content = ctx.newContent(emitted.getId(), emitted.getInputStream())
        // step 2, resource name, this can be the file name
        .withResourceName(emitted.resourceName())
        // step 3, parent document id
        .withParentId(emitted.parentId())
        // step 4, fields (data)
        .fields(emitted.fields())
        // step 5, optional metadata
        .metadata(emitted.metadata());
    // extra optional ACLS
    if (emitted.acls() != null && !emitted.acls().isEmpty()) {
      content.withACLs(emitted.acls());
    }
    if (emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) {
      content.withDenyACLs(emitted.denyAcls());
    }
    // final step emit
    content.emit();
  }

  /**
   * Emit a {@link TypedDeleteAccessControl}.
   *
   * @param supplier {@link Supplier} for the {@link TypedDeleteAccessControl}
   */
  public void emitDeleteAccessControl(final Supplier<TypedDeleteAccessControl> supplier) {
    TypedDeleteAccessControl emitted = supplier.get();
    // step 1 id
    DeleteAccessControlItem.Emitter emitter = ctx.newDeleteAccessControlItem(emitted.getId())
        // step 2, conditions
        .withConditions(emitted.conditions())
        // step 3, with query
        .withQuery(emitted.query(), emitted.matchAll());
    // step 4 optional
    if (emitted.inboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromInbound(emitted.inboundDepthLimit());
    }
    // step 5 optional
    if (emitted.outboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromOutbound(emitted.outboundDepthLimit());
    }
    // step 6 optional
    if (emitted.deleteInCascadeFromInbound()) {
      emitter.withDeleteInCascadeFromInbound();
    }
    // step 7 optional
    if (emitted.deleteInCascadeFromOutbound()) {
      emitter.withDeleteInCascadeFromOutbound();
    }
    // step 8 optional
    if (emitted.deleteReferenceFromInbound()) {
      emitter.withDeleteReferenceFromInbound();
    }
    // step 9 optional
    if (emitted.deleteReferenceFromOutbound()) {
      emitter.withDeleteReferenceFromOutbound();
    }
    // step 10 optional
    if (emitted.skipDelete()) {
      emitter.withSkipDeleteItem();
    }
    // final step emit
    emitter.emit();
  }


  /**
   * Emit a {@link TypedAccessControl}.
   *
   * @param supplier {@link Supplier} for the {@link TypedAccessControl}
   */
  public void emitAccessControl(final Supplier<TypedAccessControl> supplier) {
    emitAccessControl(supplier, (m) -> {});
  }
  /**
   * Emit a {@link TypedAccessControl}.
   *
   * @param supplier {@link Supplier} for the {@link TypedAccessControl}
   * @param additionalFields extra fields to apply to the item.
   */
  public void emitAccessControl(final Supplier<TypedAccessControl> supplier, final Consumer<MapBuilder> additionalFields) {
    TypedAccessControl emitted = supplier.get();

    final Consumer<MapBuilder> fromEmitted = emitted.fields();

    // Fields are applied in order: the item's own fields, then the caller's, then the AC_*
    // identity fields. A later setter may override an earlier value for the same key.
    Consumer<MapBuilder> fields = fromEmitted.andThen(additionalFields).andThen(aclFields(emitted));
    // step 1 id
    ctx.newAccessControl(emitted.getId())
        // step 2, metadata
        .metadata(emitted.metadata())
        // step 3, fields
        .fields(fields)
        // step 4, inbound
        .addAllInbound(emitted.inbounds())
        // step 5, outbound
        .addAllOutbound(emitted.outbounds())
        // step 6, is leaf node
        .withIsLeafNode(emitted.isLeafNode())
        // final step emit
        .emit();
  }

  // Only identities that are present are written; absent Optionals leave their AC_* field unset.
  private static Consumer<MapBuilder> aclFields(TypedAccessControl emitted) {
    return m -> {
      emitted.withDN().ifPresent(v -> m.setString(DN_FIELD, v));
      emitted.withSAM().ifPresent(v -> m.setString(SAM_FIELD, v));
      emitted.withSID().ifPresent(v -> m.setString(SID_FIELD, v));
      emitted.withUPN().ifPresent(v -> m.setString(UPN_FIELD, v));
    };
  }

}
