/*
 * Hashes UTF-8 text with SHA-256 and returns it as lowercase hex.
 */
package tech.ixnolio.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class LxCipher {

    /**
     * 文本的SHA-256摘要（十六进制），用作不透明的标识。
     */
    public static String mdspec(String text) {
        try {
            byte[] bs = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {
                // Two hex digits per byte give 64 characters, and %02x prints a negative byte as
                // unsigned, e.g. -1 as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
