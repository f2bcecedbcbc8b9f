/*
 * Defines the Windows share connector type on top of FSAndaType. It ties in the SMB filesystem and
 * fetcher classes, the SambaConfig schema and fixed crawl settings, turns security trimming on,
 * and checks each start link by parsing it as an SMB URL.
 */
package com.ixsadex.connectors.smb2.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.type.FSAndaType;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.crawler.Smb2Fetcher;
import com.ixsadex.connectors.smb2.crawler.SmbJFS;

import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SambaAndaType extends FSAndaType {

    protected SambaAndaType() {
        super("Filesystem", "Connector to Windows File Shares", "Windows Share 2");
    }

    @Override
    public Class<? extends FS> getFSClass() {
        return SmbJFS.class;
    }

    @Override
    public String[] getFSProperties() {
        // Keys of the data source properties this type lists as filesystem settings; a new array
        // is returned on each call.
        return new String[] {
            "username",
            "password",
            "domain",
            "enable_dfs",
            "timeout",
            "socket_timeout",
            "prefetch_thread_count",
            "verify_access"
        };
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(SambaConfig.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        // Always false, whatever the input.
        return false;
    }

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialization builds a fresh anonymous HashMap subclass on each call.
        // restrictToTreeIgnoredHostPrefixes is present with a null value, and smb is the only
        // legal URI scheme.
        return new HashMap<String, Object>() {{
            put("restrictToTree", false);
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", true);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("legalURISchemes", new String[] {"smb"});
            put("reevaluateCrawlDBOnStart", false);
        }};
    }

    @Override
    protected String validateStartLink(String startLink, List<ValidationError> errors) {
        // The parsed URL is discarded. A parse failure adds a startLinks error, but the link is
        // still returned unchanged, so callers must check the errors list.
        try {
            SmbJURL.parse(startLink);
        } catch (MalformedURLException | IllegalArgumentException e) {
            errors.add(new ValidationError("startLinks", startLink, String.format(
                    "Invalid StartLink: '%s'. Use either: a \"smb://\" or a UNC path.", startLink)));
        }

        return startLink;
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        // Going through the raw Class type lets this unchecked conversion to the declared return
        // type compile.
        return (Class<? extends Fetcher>) (Class) Smb2Fetcher.class;
    }

}
