/*
 * Holds, in final fields, the attributes of an SMB entry: path and name, server, share and parent,
 * hidden flag, timestamp, size, owner and group SIDs, and access-control entries encoded as
 * prefixed strings. A Builder seeded with the entry's URL collects values from SMB structures.
 * build then transfers them into the final object, filling an empty path or name from the URL.
 * Builder methods can be chained in any order, but when both descriptor methods run, the later
 * one's non-null owner and group SIDs win.
 */
package com.ixsadex.connectors.smb2.client.fs;

import com.google.common.base.Strings;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.ace.AceType;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.ixsadex.connectors.smb2.client.SmbJURL;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

public class SmbJMetadata {

    private final String uncPath;
    private final String name;
    private final String server;
    private final String share;
    private final String parent;
    private final boolean isHidden;
    private final long lastModified;
    private final long length;
    /**
     * Each entry is "WINA" or "WIND" followed by a SID string, for allowed and denied access
     * respectively.
     */
    private final Set<String> fileSystemACLs;
    private final Set<String> shareACLs;

    private final String ownerSid;
    private final String groupSid;

    private SmbJMetadata(Builder builder) {
        isHidden = builder.isHidden;
        lastModified = builder.lastModified;
        length = builder.length;
        // Server, share and parent always come from the URL, never from file information.
        parent = builder.url.getFullShare().getUrl();
        server = builder.url.getHost();
        share = builder.url.getShare();
        fileSystemACLs = builder.fileSystemACLs;
        shareACLs = builder.shareACLs;

        // A null or empty path falls back to the full URL, which happens when
        // withFileAllInformation was never called or found an empty name after trimming.
        if (Strings.isNullOrEmpty(builder.uncPath)) uncPath = builder.url.getUrl();
        else uncPath = builder.uncPath;

        // Name falls back to the whole URL string, not its last segment.
        if (Strings.isNullOrEmpty(builder.name)) name = builder.url.getUrl();
        else name = builder.name;

        ownerSid = builder.ownerSid;
        groupSid = builder.groupSid;
    }

    public Set<String> getFileSystemACLs() {
        return fileSystemACLs;
    }

    public Set<String> getShareACLs() {
        return shareACLs;
    }

    public String getUncPath() {
        return uncPath;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getShare() {
        return share;
    }

    public String getParent() {
        return parent;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getOwnerSid() {
        return ownerSid;
    }

    public String getGroupSid() {
        return groupSid;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "SmbJMetadata{" +
                "uncPath='" + uncPath + '\'' +
                ", name='" + name + '\'' +
                ", server='" + server + '\'' +
                ", share='" + share + '\'' +
                ", parent='" + parent + '\'' +
                ", isHidden=" + isHidden +
                ", lastModified=" + lastModified +
                ", length=" + length +
                ", fileSystemACLs=" + fileSystemACLs +
                ", shareACLs=" + shareACLs +
                ", ownerSid='" + ownerSid + '\'' +
                ", groupSid='" + groupSid + '\'' +
                '}';
    }

    public static Builder builder(SmbJURL url) {
        return new Builder().withSmbJURL(url);
    }

    public static class Builder {
        /**
         * Empty sets by default, so an entry without descriptors yields no ACL strings rather than
         * null.
         */
        private Set<String> fileSystemACLs = Collections.emptySet();
        private Set<String> shareACLs = Collections.emptySet();

        private String uncPath = "", name = "", absolutePath = "";

        /**
         * Entries count as hidden unless withFileAllInformation finds the hidden attribute clear.
         */
        private boolean isHidden = true;
        /**
         * Zero remains when no file information is supplied.
         */
        private long lastModified = 0L;
        private long length = 0L;

        private SmbJURL url;

        private String ownerSid = null, groupSid = null;

        public Builder withShareACLs(Set<String> shareACLs) {
            this.shareACLs = shareACLs;
            return this;
        }

        /**
         * Besides the share ACLs, this fills the owner and group SIDs from the descriptor when
         * they are present, replacing any set earlier by withFileSystemACLs.
         */
        public Builder withShareACLs(SecurityDescriptor securityDescriptor) {
            this.shareACLs = parseSecurityDescriptor(securityDescriptor);

            if (securityDescriptor.getOwnerSid() != null)
                this.ownerSid = securityDescriptor.getOwnerSid().toString();

            if (securityDescriptor.getGroupSid() != null)
                this.groupSid = securityDescriptor.getGroupSid().toString();

            return this;
        }

        /**
         * Keeps only access-allowed and access-denied ACEs, dropping null entries and every other
         * ACE type. For example, an allowed ACE for a SID printed as S-1-1-0 becomes
         * "WINAS-1-1-0". Collecting to a set merges duplicates from repeated ACEs.
         */
        private Set<String> parseSecurityDescriptor(SecurityDescriptor securityDescriptor) {
            return securityDescriptor.getDacl().getAces()
                    .stream()
                    .filter(s -> s != null)
                    .map(ace -> {
                        if (isAccess(ace.getAceHeader().getAceType()))
                            return "WINA" + ace.getSid().toString();
                        else if (isDeny(ace.getAceHeader().getAceType()))
                            return "WIND" + ace.getSid().toString();
                        else
                            return null;
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        private boolean isAccess(AceType aceType) {
            return aceType.equals(AceType.ACCESS_ALLOWED_ACE_TYPE);
        }

        private boolean isDeny(AceType aceType) {
            return aceType.equals(AceType.ACCESS_DENIED_ACE_TYPE);
        }

        public Builder withFileSystemACLs(SecurityDescriptor securityDescriptor) {
            this.fileSystemACLs = parseSecurityDescriptor(securityDescriptor);

            if (securityDescriptor.getOwnerSid() != null)
                this.ownerSid = securityDescriptor.getOwnerSid().toString();

            if (securityDescriptor.getGroupSid() != null)
                this.groupSid = securityDescriptor.getGroupSid().toString();

            return this;
        }

        public Builder withFileAllInformation(FileAllInformation information) {
            // Path and name both come from the trimmed name information, so they are equal after
            // this call.
            uncPath = information.getNameInformation().trim();
            isHidden = EnumWithValue.EnumUtils.isSet(information.getBasicInformation().getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN);
            name = information.getNameInformation().trim();
            // The newest of the write, change and creation times wins, e.g. write 1000, change
            // 3000 and creation 500 give 3000 ms since the epoch.
            lastModified = NumberUtils.max(
                    information.getBasicInformation().getLastWriteTime().toEpochMillis(),
                    information.getBasicInformation().getChangeTime().toEpochMillis(),
                    information.getBasicInformation().getCreationTime().toEpochMillis()
            );
            // End of file is the byte length of the data, not the space reserved on disk.
            length = information.getStandardInformation().getEndOfFile();

            return this;
        }

        private Builder withSmbJURL(SmbJURL url) {
            this.url = url;
            return this;
        }

        /**
         * The ACL sets are handed over by reference, so the built object holds whatever set the
         * builder last received.
         */
        public SmbJMetadata build() {
            return new SmbJMetadata(this);
        }
    }
}
