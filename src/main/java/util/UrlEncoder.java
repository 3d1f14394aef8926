package util;

import util.EncodingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Percent-encodes strings for use in request URLs.
 */
public abstract class UrlEncoder {

    /**
     * Literal replacements applied to the output of URLEncoder.
     */
    private static final Map ENCODING_REPLACEMENTS;

    static {
        // URLEncoder produces form encoding. These replacements turn its output into plain
        // percent-encoding. For example, "a b*~" encodes to "a+b*%7E" and then becomes
        // "a%20b%2A~". A literal "+" in the input is already "%2B", so the order of replacement
        // does not matter.
        Map aMap = new HashMap();
        aMap.put("*", "%2A");
        aMap.put("+", "%20");
        aMap.put("%7E", "~");
        ENCODING_REPLACEMENTS = Collections.unmodifiableMap(aMap);
    }

    private static String replaceLiteral(String target, String literal, String replacement) {
        // Pattern.quote is needed because "*" and "+" are regex metacharacters.
        return target.replaceAll(Pattern.quote(literal), replacement);
    }

    /**
     * Encodes a String as UTF-8 using the standard %XX hex codes.
     *
     * @param s String to encode.
     */
    public static String encode(String s) {
        Preconditions.requireNonNull(s, "Cannot encode null object");
        try {
            String result = URLEncoder.encode(s, "UTF-8");
            for (Map.Entry<String, String> entry : ((Map<String, String>) ENCODING_REPLACEMENTS).entrySet()) {
                result = replaceLiteral(result, entry.getKey(), entry.getValue());
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            // The JVM is required to support UTF-8, so this branch is not expected to run.
            throw new EncodingException("Charset not found while encoding string: UTF-8", e);
        }
    }
}
