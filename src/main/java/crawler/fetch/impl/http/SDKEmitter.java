/*
 * Hands crawled content to a PipelineProcessor as PipelineDocuments. Content with no embedded
 * content is only logged and dropped. When the embedded container is a
 * FusionEmbeddedContentContainer, a FusionPipelineDocument is built from its id prefix, MIME type,
 * a supplier for its input stream and its extra properties; any other container gets a new
 * PipelineDocument. Either way convert then fills in the id, raw bytes, fields and hints from the
 * Content.
 */
package crawler.fetch.impl.http;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.splitter.FusionSplitter;
import crawler.emit.FusionPipelineDocument;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKEmitter {

    private static final Logger logger = LoggerFactory.getLogger(SDKEmitter.class);

    private final PipelineProcessor pipelineProcessor;

    public SDKEmitter(PipelineProcessor pipelineProcessor) {
        this.pipelineProcessor = pipelineProcessor;
    }

    public void emit(Content content) throws Exception {
        logger.debug("content={} - {}", content, content.isDiscarded());
        if (!content.hasEmbeddedContent()) {
            logger.info("not processing={} - {}", content.getID(), content.isDiscarded());
            return;
        }

        EmbeddedContentContainer embeddedContent = content.getEmbeddedContent();
        if (embeddedContent instanceof FusionSplitter.FusionEmbeddedContentContainer) {
            FusionSplitter.FusionEmbeddedContentContainer fusion = (FusionSplitter.FusionEmbeddedContentContainer) embeddedContent;

            FusionPipelineDocument fusionPipelineDocument = new FusionPipelineDocument(fusion.getIdPrefix(), fusion.getMimeType(), () -> {
                // A failure in getInputStream is logged and rethrown as an unchecked
                // RuntimeException.
                try {
                    return fusion.getInputStream();
                } catch (Exception e) {
                    logger.error("problem getting the input stream", e);
                    throw new RuntimeException(e);
                }
            }, fusion.getAdditionalProperties());

            PipelineDocument doc = convert(fusionPipelineDocument, content);
            pipelineProcessor.process(doc, null);
        } else {
            PipelineDocument doc = convert(content);
            pipelineProcessor.process(doc, null);
        }
    }

    /**
     * Replaces the embedded content separator between parent ID and child ID with '#'
     */
    private static String fixEmbeddedContentSeparator(String id) {
        // For example, an id of parent, SEP_CHAR, child becomes parent#child.
        return id.replace(EmbeddedContent.SEP_CHAR, '#');
    }

    private static PipelineDocument convert(PipelineDocument doc, Content content) {
        // An explicit "id" field takes priority; getID is the fallback only when that field is
        // absent.
        String id = content.getFirstString("id");
        if (id == null) {
            id = content.getID();
        }

        id = fixEmbeddedContentSeparator(id);
        doc.setId(id);
        // The raw bytes move onto the document and are then cleared from the Content; for
        // WebContent this also drops the parsed Document.
        if (content.hasRawContent()) {
            doc.setContent(content.getRawContent());
            content.nullifyRawContent();
        }

        Map<String,Set<String>> allFieldHints = content.getAllFieldHints();

        for (Content.Field<?> f : content.getFields()) {
            // Skipped because the id was already set through setId.
            if (f.getName().equals("id"))
                continue;

            Collection<?> v = f.getValues();
            for (Object o : v) {
                // Each value becomes its own addField call, all with the same fixed two-element
                // hint array.
                doc.addField(f.getName(), o, new String[]{"creator", "lucid.anda"});
            }

            Set<String> fieldHints = allFieldHints.get(f.getName());
            // Hints are set only for fields that have at least one hint.
            if (fieldHints != null && !fieldHints.isEmpty()) {
                doc.setHints(f.getName(), fieldHints);
            }
        }

        return doc;
    }

    private static PipelineDocument convert(Content c) {
        PipelineDocument doc = new PipelineDocument();
        return convert(doc, c);
    }

}
