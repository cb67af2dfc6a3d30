package com.pelvaro.wing.servletadaptor;

import com.pelvaro.wing.Component;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.util.Cookies;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * <code>ServletUserAdaptor</code> implements the
 * {@link com.pelvaro.wing.UserEnvironmentAdaptor} interface for Servlet
 * environments.
 * 
 */

public class ServletUserAdaptor implements UserEnvironmentAdaptor
{

    /**
     * A description of this component used in log messages.
     */
    public static final String DESCRIPTION = "Java Servlet User Environment Adaptor";


    /** Collection spanning the users session */
    private Map sessionCache = null;

    /** Collection spanning the users session */
    private Map sessionState = null;

    /** Collection spanning the users session */
    private Map clientSessionState = null;

    /** Collection of the current user */
    private Map userState = null;

    /** Collection of the current device */
    private Map deviceState = null;

    /** HttpServletRequest object */
    private HttpServletRequest request = null;

    /** HttpServletResponse object */
    private HttpServletResponse response = null;

    /** Name of the cookie used for user-specific state */
    private String userStateCookieName = DEF_USER_COOKIE_NAME;

    /** Should user state remain beyond one session context? */
    private boolean userStatePersistent = true;

    /** Has the current state been written? */
    private boolean committed = false;

    /** Should the device ID be shared among contexts? */
    private boolean shareDeviceState = false;

    /**
     * This key does not start with SESSION_STATE_PREFIX, so recoverSessionState never copies the
     * cache into session state.
     */
    private final static String SESSION_CACHE_KEY = "Citrix.WING.SessionCacheKey";

    /** Prefix used in naming session variables */
    private final static String SESSION_STATE_PREFIX = "WING.Sess.";

    /** Constant used to name the session cookie */
    private final static String SESSION_COOKIE_NAME  = "WINGSession";

    /** Constant used to name the device cookie */
    private final static String DEVICE_COOKIE_NAME  = "WINGDevice";

    /** Constant used to name the user cookie */
    private final static String DEF_USER_COOKIE_NAME  = "WINGUser";

    /** Initial size of this collection */
    private final static int STATE_INITIAL_CAPACITY = 15;

    /**
     * Constructs object using the request and response objects
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     *
     * @throws IllegalArgumentException request or result is <code>null</code>.
     */
    public ServletUserAdaptor(HttpServletRequest request, HttpServletResponse response)
    {
        // Both are checked here so later methods can use request and response without null tests.
        if (request == null)
            throw new IllegalArgumentException("Servlet request must be non-null");

        if (response == null)
            throw new IllegalArgumentException("Servlet response must be non-null");

        this.request  = request;
        this.response = response;
    }

    /**
     * Sets the name used for the user-specific cookie. A <code>null</code>
     * value means that user-specific state is not saved beyond the scope
     * of the current request/response HTTP transaction.
     * 
     * @param cookieName the name of the cookie
     */
    public void setUserCookieName(String cookieName)
    {
        // Null turns off both cookie and session storage of user state. Initialize then starts
        // from an empty map, and commitState writes nothing for it.
        this.userStateCookieName = cookieName;
    }

    /**
     * Sets whether user state is kept in a persistent cookie (true)
     * or in the user's session (false).
     * 
     * @param persist should the user cookie be persistent
     */
    public void setUserStateIsPersistent(boolean persist)
    {
        this.userStatePersistent = persist;
    }

    /**
     * Sets whether the device cookie should be persisted across differing contexts.
     * If true, then the path is set to the root; false sets to the current context.
     * 
     * @param shared should the context be shared.
     */
    public void setShareDeviceState(boolean shared)
    {
        this.shareDeviceState = shared;
    }

    /**
     * Initializes the adaptor, reading appropriate state from cookies and
     * the user's session
     */
    public void initialize()
    {
        // The session cache must be set first and always comes back non-null, because
        // checkInitialized uses it as the sign that this method has run.
        sessionCache = recoverSessionCache();

        // Must precede the user state step, which reads non-persistent user state out of this map.
        sessionState = recoverSessionState();

        clientSessionState = recoverStateFromCookie(SESSION_COOKIE_NAME);

        if (userStateCookieName != null)
        {
            // Non-persistent user state lives in session state keyed by the cookie name, which is
            // attribute "WING.Sess.WINGUser" with the default name, put there by commitState.
            if (userStatePersistent)
                userState = recoverStateFromCookie(userStateCookieName);
            else
                userState = (Map)sessionState.get(userStateCookieName);
        }

        // Reached when no cookie name is set or the session holds no user state yet; the cookie
        // branch itself never yields null.
        if (userState == null)
            userState = new HashMap(STATE_INITIAL_CAPACITY);

        deviceState = recoverStateFromCookie(DEVICE_COOKIE_NAME);
    }

    // interface Component
    
    /**
     * Returns a description of this component
     * 
     * @return a textual description
     */
    public String getComponentDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Returns the major version of this component
     * 
     * @return a non-negative integer
     */
    public int getComponentVersionMajor()
    {
        return 3;
    }

    /**
     * Returns the minor version of this component
     * 
     * @return a non-negative integer
     */
    public int getComponentVersionMinor()
    {
        return 0;
    }

    /**
     * Returns the revision of this component
     * 
     * @return a non-negative integer
     */
    public long getComponentRevision()
    {
        return 79110L;
    }

    /**
     * Returns the vendor of this component
     * 
     * @return the vendor name
     */
    public String getComponentVendor()
    {
        return "Example Vendor";
    }

    /**
     * Returns an array with no child components.
     * 
     * @return an empty array
     */
    public Component[] getChildComponents()
    {
        return new Component[0];
    }

    /**
     * Returns the a modifiable storage for all state anywhere in
     * the session.
     * 
     * @return Map session cache
     * @throws IllegalStateException if not initialized
     */
    public Map getSessionCache()
    {
        checkInitialized();
        return sessionCache;
    }

    /**
     * Returns the map of session-specific storage controlled by the
     * environment adaptor, which is not commit to a fixed place
     * beforehand.
     * 
     * @return session-scope storage
     * @throws IllegalStateException if not initialized
     */
    public Map getSessionState()
    {
        checkInitialized();
        return sessionState;
    }

    /**
     * Returns the map of session-specific storage controlled by the
     * environment adaptor that should be committed to some kind of
     * user-visible and self-contained persistence, such as a browser
     * cookie or URL.
     * 
     * @return session-scope storage
     * @throws IllegalStateException if not initialized
     */
    public Map getClientSessionState()
    {
        checkInitialized();
        return clientSessionState;
    }

    /**
     * Returns the map of user-specific storage controlled by the
     * environment adaptor, which is not committed to a fixed place
     * beforehand.
     * 
     * @return the user-specific storage
     * @throws IllegalStateException if not initialized
     */
    public Map getUserState()
    {
        checkInitialized();
        return userState;
    }

    /**
     * Returns the map of device-specific storage.
     * 
     * @return the device-specific storage
     * @throws IllegalStateException if not initialized
     */
    public Map getDeviceState()
    {
        checkInitialized();
        return deviceState;
    }

    /**
     * Commits state to cookies and the user's session.
     * 
     * @throws IllegalStateException if not initialized or already committed
     */
    public void commitState()
    {
        checkInitialized();

        if (committed)
            throw new IllegalStateException("Adaptor state already committed");

        // Set before any write, so a second call throws even if the first stopped partway through.
        committed = true;

        // The client session cookie is never persistent and is always scoped to this context.
        writeStateToCookie(SESSION_COOKIE_NAME, clientSessionState, false, false);

        if (userStateCookieName!= null)
        {
            // The put must come before writeSessionState below, which copies sessionState into
            // session attributes; otherwise the user state would not reach the session.
            if (userStatePersistent)
                writeStateToCookie(userStateCookieName, userState, true, false);
            else
                sessionState.put(userStateCookieName, userState);
        }

        // The device cookie lasts a year, and its path is "/" only when it is shared across
        // contexts.
        writeStateToCookie(DEVICE_COOKIE_NAME, deviceState, true, shareDeviceState);

        writeSessionState();
    }

    /**
     * Returns whether the current state has been committed.
     * 
     * @return whether the current state has been committed.
     */
    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * Destructor. Holds no resources, so does nothing.
     */
    public void destroy()
    {
    }

    
    //
    //  *****   Private Methods   *****
    //

    /**
     * Verify internals correctly initialized
     */
    private void checkInitialized()
    {
        // Any getter or commit called before initialize() lands here, because only initialize
        // assigns sessionCache.
        if (sessionCache == null)
        {
            throw new IllegalStateException("Environment Adaptor has not been initialized");
        }
    }

    /**
     * Restore session state from the session, or create a new
     * cache.
     * 
     * @return session state cache
     */
    private Map recoverSessionCache()
    {
        // getSession() creates a session if none exists, so every request using this adaptor gets
        // one.
        Map sessionCache = (Map)request.getSession().getAttribute(SESSION_CACHE_KEY);

        // The new map is placed in the session right away, so it is kept even if commitState is
        // never called.
        if (sessionCache == null)
        {
            sessionCache = new HashMap(STATE_INITIAL_CAPACITY);

            request.getSession().setAttribute(SESSION_CACHE_KEY, sessionCache);
        }

        return sessionCache;
    }

    /**
     * Converts session attributes carrying the session state prefix
     * into session state.
     * 
     * @return session state
     */
    private Map recoverSessionState()
    {
        Map sessState = new HashMap(STATE_INITIAL_CAPACITY);

        HttpSession session = request.getSession();

        for (Enumeration eNum = session.getAttributeNames(); eNum.hasMoreElements(); )
        {
            String sessAttr = (String)eNum.nextElement();
 
            // Only prefixed attributes become session state, with the prefix removed, so
            // "WING.Sess.lang" is read as "lang".
            if (sessAttr.startsWith(SESSION_STATE_PREFIX))
            {
                sessState.put(sessAttr.substring(SESSION_STATE_PREFIX.length()),
                              session.getAttribute(sessAttr));
            }
        }

        return sessState;
    }

    /**
     * Write any remaining session state to the session
     */
    private void writeSessionState()
    {
        // Every entry is written back under the prefix. A key removed from sessionState is not
        // removed from the session, so it reappears on the next initialize.
        for (Iterator nameIt = sessionState.keySet().iterator(); nameIt.hasNext(); )
        {
            String name = (String)nameIt.next();
            
            request.getSession().setAttribute(SESSION_STATE_PREFIX+name,
                    sessionState.get(name));
        }
    }
    
    /**
     * Searches cookies for the desired name; returns a new empty map
     * if the named cookie is not set.
     * 
     * @param cookieName the name of a cookie file.
     * 
     * @return decoded data of the cookie, or an empty Map if not known.
     */
    private Map recoverStateFromCookie(String cookieName)
    {
        Map result = null;

        Cookie[] requestCookies = request.getCookies();

        // getCookies() returns null when the request carries no cookies.
        if (requestCookies != null)
            for (int c=0; c!=requestCookies.length; c++)
                if (requestCookies[c].getName().equals(cookieName))
                {
                    result = Cookies.parseCookieValue(requestCookies[c].getValue());

                    break;
                }

        // A missing cookie and a null parse result both give an empty map, so callers never get
        // null.
        return result == null? new HashMap(STATE_INITIAL_CAPACITY) : result;
    }

    /**
     * Encodes the list of data and writes the cookie.
     * 
     * <p>Limitation: The cookie max-age ought to be set separately
     * apart from the method of saving the state.
     * 
     * @param cookieName the name of the cookie data to write
     * @param cookieContents the data to write
     * @param persistent should the value be persistent?
     * @param shareDevice should the device cookie be written to be used
     *                    by other contexts?
     */
    private void writeStateToCookie(String cookieName, Map cookieContents, boolean persistent, boolean shareDevice)
    {
        Cookie pendingCookie = new Cookie(cookieName,
                Cookies.createCookieValue(cookieContents));

        // Persistent cookies last 365*24*60*60 = 31,536,000 seconds; -1 makes the browser drop the
        // cookie when it closes.
        if (persistent)
            //
            // Defaults to one year
            //
            pendingCookie.setMaxAge(365*24*60*60);
        else
            pendingCookie.setMaxAge(-1); /* Remaining length of session */

        // For the root context the context path is "", giving "/"; for "/portal" the path is
        // "/portal/".
        if (shareDevice)
            pendingCookie.setPath("/");
        else
            pendingCookie.setPath(request.getContextPath()+"/");

        response.addCookie(pendingCookie);
    }
    
}
