/*
 * Checks that awkward keys and values survive a round trip while the encoded value uses only
 * cookie-safe characters, and that malformed input parses to null.
 */
package com.pelvaro.wing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CookiesTest
{
    @Test
    public void roundTripsAwkwardTextInCookieOctetsOnly()
    {
        Map state = new HashMap();
        state.put("a key=1&b;c", "x y, 100% \"quoted\" \\ caf\u00e9 \u65e5\u672c");
        state.put("", "");
        state.put("count", 7);

        String value = Cookies.createCookieValue(state);
        // Allowed are printable ASCII characters except space, double quote, comma, semicolon and
        // backslash.
        assertTrue(value, value.matches("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*"));

        // The Integer 7 reads back as text, so the expected map is changed before comparing.
        state.put("count", "7");
        assertEquals(state, Cookies.parseCookieValue(value));
        assertEquals("", Cookies.createCookieValue(new HashMap()));
        assertEquals(new HashMap(), Cookies.parseCookieValue(""));
    }

    @Test
    public void undecodableValueParsesToNull()
    {
        assertNull(Cookies.parseCookieValue("a=%zz"));
        // One pair without '=' rejects the whole value, even though the pair before it is valid.
        assertNull(Cookies.parseCookieValue("a=1&novalue"));
    }
}
