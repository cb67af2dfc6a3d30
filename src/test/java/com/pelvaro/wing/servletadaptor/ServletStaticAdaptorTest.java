/*
 * Checks a static adaptor over a mock servlet context whose resource base is the webapp folder,
 * with docs mapped to /docs/ and one plain configuration parameter. setUp builds a fresh context
 * and adaptor for each test, so attributes set in one test do not reach the next.
 */
package com.pelvaro.wing.servletadaptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvaro.wing.Logger;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class ServletStaticAdaptorTest
{
    private MockServletContext context;
    private ServletStaticAdaptor adaptor;

    @Before
    public void setUp()
    {
        context = new MockServletContext("webapp");
        context.addInitParameter("RESOURCE-ROOT:docs", "/docs/");
        context.addInitParameter("greeting", "hello");
        adaptor = new ServletStaticAdaptor(context) {
            public ResourceBundleFactory getResourceBundleFactory(String resourceBundle) { return null; }
            public Logger getDiagnosticLogger() { return null; }
        };
    }

    @Test
    public void listsPathsRelativeToTheGroupRoot()
    {
        String[] top = adaptor.listResourcePath("docs", "/");
        // Listing order is not fixed, so the result is sorted before comparing; entries are
        // relative to the group root, and folders end in '/'.
        Arrays.sort(top);
        assertArrayEquals(new String[] {"/hello.txt", "/sub/"}, top);
        assertArrayEquals(new String[] {"/sub/inner.txt"}, adaptor.listResourcePath("docs", "/sub/"));
        // An unknown group or a missing folder gives an empty array, not null.
        assertEquals(0, adaptor.listResourcePath("unknown", "/").length);
        assertEquals(0, adaptor.listResourcePath("docs", "/missing/").length);
    }

    @Test
    public void readsResourcesOfAConfiguredGroupOnly() throws Exception
    {
        try (InputStream in = adaptor.getResourceStream("docs", "/sub/inner.txt"))
        {
            assertEquals("A document in a subfolder.",
                    new Scanner(in, StandardCharsets.UTF_8.name()).nextLine());
        }
        assertNull(adaptor.getResourceStream("docs", "/absent.txt"));
        // A group with no root parameter reads nothing, even for a file that exists under docs.
        assertNull(adaptor.getResourceStream("unknown", "/hello.txt"));
    }

    @Test
    public void givesConfigurationAndApplicationAttributes()
    {
        assertEquals("hello", adaptor.getConfigurationValue("greeting"));
        adaptor.setApplicationAttribute("hits", 3);
        // The attribute is written through to the servlet context itself, where any other user of
        // the context sees it.
        assertEquals(3, context.getAttribute("hits"));
        assertEquals(3, adaptor.getApplicationAttribute("hits"));
    }

    @Test
    public void overridesAndResetsTheSystemLocale()
    {
        adaptor.overrideSystemLocale(Locale.JAPAN);
        assertEquals(Locale.JAPAN, adaptor.getSystemLocale());
        // Passing null drops the override and falls back to the JVM default locale.
        adaptor.overrideSystemLocale(null);
        assertEquals(Locale.getDefault(), adaptor.getSystemLocale());
    }
}
