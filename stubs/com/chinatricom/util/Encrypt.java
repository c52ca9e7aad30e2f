package com.chinatricom.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stand-in for the gateway vendor's Encrypt utility, which no registry serves. Only the member
 * that the library calls is here, handed on to the JDK's MessageDigest.
 */
public class Encrypt {

    /**
     * @return the 32-character lowercase hex MD5 of the UTF-8 bytes of the text
     */
    public static String MD5Encode(String iText) {
        try {
            byte[] _digest = MessageDigest.getInstance("MD5").digest(iText.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(_digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
