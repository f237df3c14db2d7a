/*
 * Opens an encrypted track file as a stream of plain bytes. It reads the leading IV, builds an
 * AES/CTR cipher from the hex key and that IV, and wraps the rest of the file in a
 * CipherInputStream. On any failure during setup the file is closed and the error is rethrown as
 * an IOException.
 */
package com.belnovik.media.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted tracks: the file holds a 16-byte IV, then the AES/CTR ciphertext; the key is given as
 * hex.
 */
public class CryptoUtil {

    private static final int IV_BYTES = 16;

    private CryptoUtil() {
    }

    public static InputStream decryptedInputStream(File file, String key) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            byte[] iv = new byte[IV_BYTES];
            // readFully throws EOFException for a file shorter than 16 bytes, and the catch closes
            // the file.
            new DataInputStream(input).readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(key), "AES"), new IvParameterSpec(iv));
            return new CipherInputStream(input, cipher);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            input.close();
            // IOExceptions pass through as they are; cipher errors and bad hex are wrapped.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private static byte[] hex(String key) {
        byte[] bytes = new byte[key.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits becomes one byte, e.g. "0aff" gives 10 and -1. An odd
            // trailing digit is ignored, and a non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
