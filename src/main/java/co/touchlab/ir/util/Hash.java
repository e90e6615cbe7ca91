/*
 * Hex-encodes an MD5 digest byte by byte with %02x, so a byte of value 10 becomes "0a" and the
 * 16-byte digest gives 32 characters.
 */
package co.touchlab.ir.util;

import java.security.MessageDigest;

/**
 * Hashing of text.
 */
public class Hash
{
    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes, or null when MD5 can't be had.
     */
    public static String md5(String text)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e)
        {
            // Any failure, including the NullPointerException from a null text, is logged and
            // turned into null.
            InternalLog.logExecption(e);
            return null;
        }
    }
}
