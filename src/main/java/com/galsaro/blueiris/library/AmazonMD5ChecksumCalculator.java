package com.galsaro.blueiris.library;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The checksum ADM sends in the extra adm_message_md5: the Base64 MD5 of the message's
 * key/value pairs, sorted by key and joined as key1:value1,key2:value2... in UTF-8.
 */
public class AmazonMD5ChecksumCalculator {

    public String calculateChecksum(Map<String, String> input) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(input).entrySet()) {
            if (joined.length() > 0) joined.append(',');
            joined.append(entry.getKey()).append(':').append(entry.getValue());
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"));
            return Base64.encodeToString(md5, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
