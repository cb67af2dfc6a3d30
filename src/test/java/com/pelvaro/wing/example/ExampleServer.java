/*
 * Runs a small demo web server: main starts embedded Jetty with one servlet, init builds one
 * static adaptor shared by all requests, and each GET builds a fresh user adaptor, exercises both
 * adaptors from request parameters and answers with a plain-text report. Application attributes
 * and the locale override live in the shared static adaptor and so carry across requests. The
 * report is gathered in memory and written only after the user state is committed.
 */
package com.pelvaro.wing.example;

import com.pelvaro.wing.Logger;
import com.pelvaro.wing.servletadaptor.ServletStaticAdaptor;
import com.pelvaro.wing.servletadaptor.ServletUserAdaptor;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The library's example: one servlet in embedded Jetty that answers each GET
 * through a ServletStaticAdaptor and a ServletUserAdaptor.
 * <p>
 * Start: <code>mvn -B test-compile exec:java [-Dexec.args=PORT]</code>, then
 * open http://127.0.0.1:8080/example/
 */
public class ExampleServer extends HttpServlet
{
    private ServletStaticAdaptor staticAdaptor;

    public static void main(String[] args) throws Exception
    {
        // An optional first argument sets the port, e.g. 9090; without one the server uses 8080,
        // and a non-numeric argument makes parseInt throw before startup.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // SESSIONS turns on HttpSession support so session-scoped state survives between requests.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/example");
        context.setResourceBase(ExampleServer.class.getResource("/webapp").toExternalForm());
        // Maps the resource group docs to the /docs/ folder of the resource base; the group, path
        // and read parameters work within it.
        context.setInitParameter("RESOURCE-ROOT:docs", "/docs/");
        context.addServlet(ExampleServer.class, "/*");
        server.setHandler(context);
        server.start();
        server.join();
    }

    public void init()
    {
        // getResourceBundleFactory and getDiagnosticLogger answer null because the example uses
        // neither.
        staticAdaptor = new ServletStaticAdaptor(getServletContext()) {
            public ResourceBundleFactory getResourceBundleFactory(String resourceBundle) { return null; }
            public Logger getDiagnosticLogger() { return null; }
        };
    }

    /**
     * synchronized serializes requests on this servlet, so the read-then-write of the hits
     * attribute cannot lose counts.
     */
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);

        out.println(staticAdaptor.getComponentDescription() + " " + staticAdaptor.getComponentVersionMajor()
                + "." + staticAdaptor.getComponentVersionMinor() + "." + staticAdaptor.getComponentRevision());

        String config = request.getParameter("config");
        if (config != null)
            out.println("config " + config + " = " + staticAdaptor.getConfigurationValue(config));

        // group defaults to docs and path to /, so a bare request lists the top of the docs
        // folder.
        String group = param(request, "group", "docs");
        String path = param(request, "path", "/");
        out.println("listing of " + group + " " + path + ":");
        for (String entry : staticAdaptor.listResourcePath(group, path))
            out.println(entry);

        String read = request.getParameter("read");
        if (read != null)
        {
            // read is a path inside the same group; a missing file comes back as null and is
            // reported in the text rather than thrown.
            InputStream in = staticAdaptor.getResourceStream(group, read);
            if (in == null)
                out.println(read + " not found");
            else
                out.print(read + ":\n" + readAll(in));
        }

        Integer hits = (Integer)staticAdaptor.getApplicationAttribute("hits");
        // The first request finds no attribute and stores 1; each later one adds one to the stored
        // Integer.
        staticAdaptor.setApplicationAttribute("hits", hits == null ? 1 : hits + 1);
        out.println("hits = " + staticAdaptor.getApplicationAttribute("hits"));

        // locale takes a language tag such as ja-JP; the override sits in the shared adaptor, so
        // it holds for later requests until replaced.
        if (request.getParameter("locale") != null)
            staticAdaptor.overrideSystemLocale(Locale.forLanguageTag(request.getParameter("locale")));
        out.println("system locale = " + staticAdaptor.getSystemLocale());

        ServletUserAdaptor user = new ServletUserAdaptor(request, response);
        String cookie = request.getParameter("cookie");
        // An empty cookie parameter passes null, which turns the user cookie off; leaving the
        // parameter out keeps the adaptor's default name.
        if (cookie != null)
            user.setUserCookieName(cookie.isEmpty() ? null : cookie);
        // User state is persistent unless persistent=false, and device state is shared only with
        // shared=true.
        user.setUserStateIsPersistent(!"false".equals(request.getParameter("persistent")));
        user.setShareDeviceState("true".equals(request.getParameter("shared")));
        // initialize must come before any state map is read, otherwise the adaptor throws
        // IllegalStateException.
        user.initialize();

        Map[] states = {user.getUserState(), user.getSessionState(), user.getClientSessionState(),
                user.getDeviceState(), user.getSessionCache()};
        String[] names = {"user", "session", "client session", "device", "session cache"};
        for (Map state : states)
            state.put("visits", state.get("visits") == null ? 1 : Integer.parseInt(state.get("visits").toString()) + 1);
        // Committed once, after all five maps change and before the body is written, so any
        // cookies it adds go out ahead of the body.
        user.commitState();
        for (int s = 0; s != states.length; s++)
            out.println(names[s] + " state = " + states[s]);

        out.flush();
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(text.toString());
    }

    private static String param(HttpServletRequest request, String name, String fallback)
    {
        String value = request.getParameter(name);
        return value == null ? fallback : value;
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; the bytes are decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
