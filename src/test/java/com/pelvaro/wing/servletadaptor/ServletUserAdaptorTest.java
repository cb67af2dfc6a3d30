/*
 * Simulates one browser across several requests: all requests share one mock session, and each new
 * request carries the cookies of the previous response. storeOne writes one distinct value into
 * each of the five state maps and commits; readBack opens the next request and returns the state
 * it recovers. The tests cover the round trip, the initialize and commit order, non-persistent and
 * disabled user state, and cookie paths and lifetimes.
 */
package com.pelvaro.wing.servletadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class ServletUserAdaptorTest
{
    private final MockHttpSession session = new MockHttpSession();
    /**
     * Replaced in nextRequest, so it always holds the response of the request in progress.
     */
    private MockHttpServletResponse response = new MockHttpServletResponse();

    /** A request on the same session, carrying the cookies of the last response. */
    private MockHttpServletRequest nextRequest()
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/portal/page");
        request.setContextPath("/portal");
        request.setSession(session);
        // Cookies are copied only when there are some, so the first request carries none.
        if (response.getCookies().length > 0)
            request.setCookies(response.getCookies());
        response = new MockHttpServletResponse();
        return request;
    }

    private ServletUserAdaptor readBack(boolean persistent, String userCookieName)
    {
        // Arguments are evaluated left to right, so nextRequest has already replaced response and
        // the adaptor writes into the fresh one.
        ServletUserAdaptor adaptor = new ServletUserAdaptor(nextRequest(), response);
        adaptor.setUserStateIsPersistent(persistent);
        adaptor.setUserCookieName(userCookieName);
        adaptor.initialize();
        return adaptor;
    }

    private void storeOne(boolean persistent, String userCookieName)
    {
        ServletUserAdaptor adaptor = readBack(persistent, userCookieName);
        adaptor.getSessionCache().put("cache", "1");
        adaptor.getSessionState().put("sess", "2");
        adaptor.getClientSessionState().put("client", "3");
        adaptor.getUserState().put("user", "4");
        adaptor.getDeviceState().put("device", "5");
        adaptor.commitState();
    }

    @Test
    public void stateComesBackOnTheNextRequest()
    {
        storeOne(true, "WINGUser");
        ServletUserAdaptor next = readBack(true, "WINGUser");
        assertEquals("1", next.getSessionCache().get("cache"));
        assertEquals("2", next.getSessionState().get("sess"));
        // These three maps are compared whole, so each must come back holding exactly its one
        // stored entry.
        assertEquals(Collections.singletonMap("client", "3"), next.getClientSessionState());
        assertEquals(Collections.singletonMap("user", "4"), next.getUserState());
        assertEquals(Collections.singletonMap("device", "5"), next.getDeviceState());
    }

    @Test
    public void usesAndCommitsOnlyOnceAfterInitialize()
    {
        ServletUserAdaptor adaptor = new ServletUserAdaptor(nextRequest(), response);
        // Before initialize, both reading and committing are rejected; after one commit, a second
        // is rejected too.
        try { adaptor.getUserState(); fail(); } catch (IllegalStateException expected) { }
        try { adaptor.commitState(); fail(); } catch (IllegalStateException expected) { }
        adaptor.initialize();
        adaptor.commitState();
        try { adaptor.commitState(); fail(); } catch (IllegalStateException expected) { }
    }

    @Test
    public void nonPersistentUserStateLivesInTheSession()
    {
        storeOne(false, "WINGUser");
        // Non-persistent user state writes no user cookie, yet it still comes back on the next
        // request through the shared session.
        assertNull(response.getCookie("WINGUser"));
        assertEquals(Collections.singletonMap("user", "4"), readBack(false, "WINGUser").getUserState());
    }

    @Test
    public void noUserCookieNameKeepsNoUserState()
    {
        storeOne(true, null);
        // A null cookie name writes no user cookie, and the next request finds empty user state.
        assertNull(response.getCookie("WINGUser"));
        assertEquals(0, readBack(true, null).getUserState().size());
    }

    @Test
    public void cookiePathsAndLifetimes()
    {
        storeOne(true, "WINGUser");
        // Device and session cookies are scoped to the context path with a trailing slash.
        assertEquals("/portal/", response.getCookie("WINGDevice").getPath());
        // 365 days in seconds is 31536000; the session cookie's -1 means it is not kept once the
        // browser closes.
        assertEquals(365*24*60*60, response.getCookie("WINGDevice").getMaxAge());
        assertEquals(365*24*60*60, response.getCookie("WINGUser").getMaxAge());
        assertEquals(-1, response.getCookie("WINGSession").getMaxAge());
        assertEquals("/portal/", response.getCookie("WINGSession").getPath());

        ServletUserAdaptor shared = new ServletUserAdaptor(nextRequest(), response);
        // Shared device state moves the device cookie to the root path so other paths on the host
        // receive it; it is written even though this request stored nothing.
        shared.setShareDeviceState(true);
        shared.initialize();
        shared.commitState();
        Cookie device = response.getCookie("WINGDevice");
        assertNotNull(device);
        assertEquals("/", device.getPath());
    }
}
