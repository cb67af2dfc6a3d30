/*
 * Declares per-request state with a lifecycle: initialize, read and change the session-cache,
 * session, client-session, user and device maps, commit them, then destroy.
 */
package com.pelvaro.wing;

import java.util.Map;

/**
 * Keeps session, client-session, user and device state for one request.
 */
public interface UserEnvironmentAdaptor extends Component
{
    void initialize();

    Map getSessionCache();

    Map getSessionState();

    Map getClientSessionState();

    Map getUserState();

    Map getDeviceState();

    void commitState();

    boolean isCommitted();

    void destroy();
}
