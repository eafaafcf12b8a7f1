/*
 * Encrypts cached content with AES-GCM. encrypt writes the version text and a newline, a random
 * 12-byte IV, then the cipher text with its 128-bit tag, and decrypt reads that layout back. The
 * key is the SHA-256 of a fixed prefix plus the version, so the version line alone picks the key.
 * decrypt returns its input unchanged when it finds no short version line or decryption fails.
 */
package in.dortarix.godel.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the files the payment browser caches (AES-GCM). An encrypted file starts with its version line, which
 * names the key, then the IV and the cipher text; decrypt leaves any other content as it is.
 */
public class EncryptionHelper {
    /**
     * 12 bytes is the GCM nonce size, and both encrypt and decrypt place the cipher text right
     * after an IV of exactly this length.
     */
    private static final int IV_LENGTH = 12;
    private static EncryptionHelper instance;

    public static synchronized EncryptionHelper getInstance() {
        if (instance == null) {
            instance = new EncryptionHelper();
        }
        return instance;
    }

    public byte[] encrypt(byte[] content, String version) {
        try {
            byte[] header = (version + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws a fresh IV, since GCM must never reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, version, iv).doFinal(content);
            // For example, version "v2" gives a 3-byte header, so the IV fills offsets 3 to 14 and
            // the cipher text starts at 15.
            byte[] result = Arrays.copyOf(header, header.length + IV_LENGTH + encrypted.length);
            System.arraycopy(iv, 0, result, header.length, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, header.length + IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain content of what encrypt wrote, or the content itself when it has no version line. */
    public byte[] decrypt(byte[] content) {
        int newline = 0;
        // The scan stops at 16 bytes, so a version must be 1 to 15 characters long, with its
        // newline within the first 16 bytes.
        while (newline < content.length && newline < 16 && content[newline] != '\n') {
            newline++;
        }
        // A missing newline or an empty version marks the content as plain, not written by
        // encrypt.
        if (newline == content.length || content[newline] != '\n' || newline == 0) {
            return content;
        }
        String version = new String(content, 0, newline, StandardCharsets.UTF_8);
        int start = newline + 1;
        try {
            // A failed tag check, a different key or input too short for IV and tag all end in the
            // catch, which returns the input as it is.
            return cipher(Cipher.DECRYPT_MODE, version, Arrays.copyOfRange(content, start, start + IV_LENGTH))
                    .doFinal(content, start + IV_LENGTH, content.length - start - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return content;
        }
    }

    /** The SHA-256 of the text, in hex. */
    public String hash(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String version, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(sha256("dortarix-cache-" + version), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
