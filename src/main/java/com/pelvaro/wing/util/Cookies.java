/*
 * Turns a map into a single cookie value and back: each entry becomes URL-encoded key=value text
 * joined by '&', and parsing splits on those separators and decodes each side. Only output of
 * createCookieValue is meant to be parsed, and any pair that cannot be decoded makes the whole
 * parse return null rather than a partial map.
 */
package com.pelvaro.wing.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Encodes a map of state as one cookie value and decodes it again.
 * <p>
 * The value is <code>key=value</code> pairs joined by <code>&amp;</code>,
 * each key and value URL-encoded in UTF-8, so it holds only characters
 * that a cookie value may carry.
 */
public class Cookies
{
    private final static String ENCODING = "UTF-8";

    /**
     * Encodes a map as a cookie value.
     *
     * @param contents the map; keys and values are written as their text
     *
     * @return the cookie value, empty for an empty map
     */
    public static String createCookieValue(Map contents)
    {
        StringBuilder result = new StringBuilder();

        for (Iterator entryIt = contents.entrySet().iterator(); entryIt.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)entryIt.next();

            if (result.length() > 0)
                result.append('&');

            // String.valueOf turns non-string keys and values into text, so the number 7 reads
            // back as "7" and a null as "null"; '&' and '=' inside the text are escaped, e.g. key
            // "a b" with value "x&y" gives a+b=x%26y.
            result.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }

        return result.toString();
    }

    /**
     * Decodes a cookie value written by {@link #createCookieValue(Map)}.
     *
     * @param value the cookie value
     *
     * @return the map, or <code>null</code> if the value cannot be decoded
     */
    public static Map parseCookieValue(String value)
    {
        Map result = new HashMap();

        // Null and empty input both give an empty map, which is what an empty map encodes to.
        if (value == null || value.length() == 0)
            return result;

        // The -1 limit keeps trailing empty pieces, so a value ending in '&' yields an empty pair
        // with no '=' and fails the parse instead of being silently dropped.
        String[] pairs = value.split("&", -1);

        try
        {
            for (int p=0; p!=pairs.length; p++)
            {
                // The first '=' splits key from value; createCookieValue escapes every '=' it
                // writes inside text, so a later one belongs to the value. A repeated key keeps
                // its last value.
                int split = pairs[p].indexOf('=');

                if (split < 0)
                    return null;

                result.put(URLDecoder.decode(pairs[p].substring(0, split), ENCODING),
                           URLDecoder.decode(pairs[p].substring(split+1), ENCODING));
            }
        }
        catch (IllegalArgumentException e)
        {
            // A broken %-escape
            return null;
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java runtime must support, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }

        return result;
    }

    private static String encode(Object text)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(text), ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
