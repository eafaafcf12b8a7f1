/*
 * Holds one picked file's path, name, size, bytes and content URI; Builder fills them step by
 * step, and toMap() turns them into a string-keyed map with keys path, name, size, bytes and
 * identifier.
 */
package com.mr.flutter.plugin.filepicker;

import android.net.Uri;

import java.util.HashMap;

/**
 * Immutable file record; uri must be non-null before calling toMap(), the other fields may be null.
 */
public class FileInfo {
    final String path;
    final String name;
    final long size;
    final byte[] bytes;
    final Uri uri;

    public FileInfo(String path, String name, Uri identifier, long size, byte[] bytes) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.bytes = bytes;
        this.uri = identifier;
    }

    /**
     * Each call builds a new map. The URI goes in as its string form under "identifier", not
     * "uri", and size is boxed to a Long.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("path", path);
        result.put("name", name);
        result.put("size", size);
        result.put("bytes", bytes);
        result.put("identifier", uri.toString());
        return result;
    }

    /**
     * Builder for FileInfo; fields not set stay null, and size stays 0.
     */
    public static class Builder {
        private String path;
        private String name;
        private Uri uri;
        private long size;
        private byte[] bytes;

        public FileInfo build() {
            // The arguments follow the constructor's order, which puts the URI third, before size,
            // unlike the order of the fields above.
            return new FileInfo(path, name, uri, size, bytes);
        }

        public Builder withBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withPath(String path) {
            this.path = path;
            return this;
        }

        public Builder withSize(long size) {
            this.size = size;
            return this;
        }

        public Builder withUri(Uri identifier) {
            this.uri = identifier;
            return this;
        }
    }
}
