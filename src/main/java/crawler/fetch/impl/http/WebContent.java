/*
 * Content subclass for fetched web pages that also holds a parsed jsoup Document and the HTTP
 * Content-Type header, both null until set. The four constructors pass straight to Content: raw
 * bytes with or without a signature, or a discard message with or without one.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import org.jsoup.nodes.Document;

public class WebContent extends Content {
    private Document doc;
    private String contentType;

    public WebContent(String id, long lastModified, byte[] rawContent) {
        super(id, lastModified, rawContent);
    }

    public WebContent(String id, long lastModified, String signature, byte[] rawContent) {
        super(id, lastModified, signature, rawContent);
    }

    public WebContent(String id, long lastModified, String discardMessage) {
        super(id, lastModified, discardMessage);
    }

    public WebContent(String id, long lastModified, String signature, String discardMessage) {
        super(id, lastModified, signature, discardMessage);
    }

    @SuppressWarnings("WeakerAccess")
    void setDocument(Document doc) {
        this.doc = doc;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasDocument() {
        return null != doc;
    }

    /**
     * @return the parsed document, or null if none was set
     */
    @SuppressWarnings("WeakerAccess")
    public Document getDocument() {
        return doc;
    }

    /**
     * @param contentType http Content-Type header
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return http Content-Type header
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Clears the parsed document as well as the raw content
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public void nullifyRawContent() {
        // Clearing doc together with the raw bytes means that hasDocument returns false after
        // SDKEmitter.convert has handed the bytes on.
        doc = null;
        super.nullifyRawContent();
    }
}
