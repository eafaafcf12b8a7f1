package com.mr.flutter.plugin.filepicker;

import android.net.Uri;

import java.util.HashMap;

/**
 * Immutable file record; c must be non-null before calling a(), the other fields may be null.
 */
public class a {
    final String a;
    final String b;
    final long d;
    final byte[] e;
    final Uri c;

    public a(String path, String name, Uri identifier, long size, byte[] bytes) {
        this.a = path;
        this.b = name;
        this.d = size;
        this.e = bytes;
        this.c = identifier;
    }

    /**
     * Size is stored as a boxed Long; the bytes array is put in as the same reference, not copied.
     */
    public HashMap<String, Object> a() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("path", a);
        result.put("name", b);
        result.put("size", d);
        result.put("bytes", e);
        result.put("identifier", c.toString());
        return result;
    }

    /**
     * Builder for a; fields not set stay null, and size stays 0.
     */
    public static class a_2 {
        private String a;
        private String b;
        private Uri c;
        private long d;
        private byte[] e;

        public a a() {
            return new a(a, b, c, d, e);
        }

        public a_2 b(byte[] bytes) {
            this.e = bytes;
            return this;
        }

        public a_2 c(String name) {
            this.b = name;
            return this;
        }

        public a_2 d(String path) {
            this.a = path;
            return this;
        }

        public a_2 e(long size) {
            this.d = size;
            return this;
        }

        public a_2 f(Uri identifier) {
            this.c = identifier;
            return this;
        }
    }
}
