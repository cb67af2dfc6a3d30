package com.pelvaro.wing.servletadaptor;

import com.pelvaro.wing.Component;
import com.pelvaro.wing.Logger;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 *
 * <code>ServletStaticAdaptor</code> implements the
 * {@link com.pelvaro.wing.StaticEnvironmentAdaptor} interface in a
 * Servlet environment. For this class to be useful, it needs
 * resource configuration parameters added to a ServletContext.
 * This may be performed in code, or in the Servlet deployment
 * descriptor's &lt;context-param&gt; section.
 * <p>
 * The value of the parameter <code>RESOURCE-ROOT:<em>name</em></code>
 * is the location in the web application under which the resources
 * of the logical group <em>name</em> are looked up by
 * {@link #listResourcePath(String, String)} and
 * {@link #getResourceStream(String, String)}.
 */
public abstract class ServletStaticAdaptor implements StaticEnvironmentAdaptor {

    /**
     * A description of this component used in log messages.
     */
    public static final String DESCRIPTION          = "Java Servlet Static Environment Adaptor";
    
    /**
     * Internal ServletContext used for resource access
     */
    private ServletContext context = null;
    
    /**
     * Locale returned by {@link #getSystemLocale()}
     */
    private Locale locale = Locale.getDefault();

    /**
     * Constructs object using the Servlet context
     *
     * @param context The Servlet context used for access to resources
     */
    public ServletStaticAdaptor(ServletContext context)
    {
        // Rejected here so that no other method has to guard against a missing context.
        if (context == null)
            throw new IllegalArgumentException("Servlet context must be non-null");

        this.context = context;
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
     * Returns the resource paths found under a path of a resource group.
     * 
     * @param resourceName the logical group of resources.
     * @param path the path to list, relative to the group's root.
     * 
     * @return a list of path strings relative to the root of the group, never <code>null</code>
     */
    public String[] listResourcePath(String resourceName, String path)
    {
        // A null root means the group has no RESOURCE-ROOT parameter, so an unconfigured group
        // lists as empty instead of failing.
        String rootPath = getRootPath(resourceName);

        if (rootPath == null)
            return new String[0];

        // The root has no trailing slash, so path is expected to start with one. A root of "/res/"
        // trimmed to "/res" with path "/img/" asks the container for "/res/img/".
        Set rPaths = context.getResourcePaths(rootPath+path);

        // The container answers null when nothing lies under the path. That is mapped to an empty
        // array to keep the never-null contract.
        if (rPaths == null)
            return new String[0];

        String[] result = new String[rPaths.size()];
        
        Iterator pathIt = rPaths.iterator();
        
        // The array was sized from the set, so the iterator fills it exactly and p only tracks the
        // slot.
        for (int p=0;pathIt.hasNext();p++)
        {
            String rPath = (String)pathIt.next();
            
            // Cuts the root prefix off each container path, so "/res/img/a.png" becomes
            // "/img/a.png". The leading slash stays, so the result can be passed back as a path,
            // and directory entries keep their trailing slash.
            result[p] = rPath.substring(rootPath.length());
        }
        
        return result;
    }

    /**
     * Returns an input stream to the contents of a resource.
     * 
     * @param resourceName the logical group of the resource.
     * @param path the unique path of the resource.
     * 
     * @return the InputStream. May be <code>null</code> if not found.
     * 
     * @throws IOException i/o problems resolving the resource (does not include the resource not existing)
     */
    public InputStream getResourceStream(String resourceName, String path) throws IOException
    {
        String rootPath = getRootPath(resourceName);

        // An unconfigured group also gives null, the same answer as a missing resource, so callers
        // cannot tell the two apart.
        if (rootPath != null)
        {
            return context.getResourceAsStream(rootPath+path);
        }

        return null;
    }

    /**
     * Returns a string value configured by the the environment.
     *
     * @param name the name of the configuration parameter.
     *    
     * @return the value of it, or <code>null</code> if not known.
     */
    public String getConfigurationValue(String name)
    {
        return context.getInitParameter(name);
    }

    /**
     * Returns a value named in the application-wide context, if it exists.
     *
     * @param name the name of the object.
     *    
     * @return the value, or <code>null</code> if not known.
     */
    public Object getApplicationAttribute(String name)
    {
        return context.getAttribute(name);
    }

    /**
     * Sets a value in the application-wide context.
     *
     * @param name the name of the object.
     * 
     * @param value the value to add.
     */
    public void setApplicationAttribute(String name, Object value)
    {
        context.setAttribute(name, value);
    }

    /**
     * Retrieves a {@link ResourceBundleFactory} associated with this Context.
     * 
     * <p>Derived classes must provide an appropriate return object.
     * 
     * @param resourceBundle the name of the bundle.
     *
     * @return the named resource bundle factory.
     */
    public abstract ResourceBundleFactory getResourceBundleFactory(String resourceBundle);


    /**
     * Access to Logger
     * 
     * <p>Derived classes must provide an appropriate implementation.
     *    
     * @return Logger instance
     */
    public abstract Logger getDiagnosticLogger();

    //
    //   *****   Private Methods   *****
    //
    
    /**
     * Looks up the configured root path and chops off a trailing slash.
     * 
     * <p>This method prevents duplicate slashes, for example,
     * from becoming part of the object names.
     * 
     * @param resourceName the logical name of the resource group.
     * 
     * @return the root path, relative to the Application Context,
     *         with the slash character removed if it was present,
     *         or <code>null</code> if not configured.
     */
    private String getRootPath(String resourceName)
    {
        // The parameter name is the fixed prefix plus the group name, so group "skin" reads
        // "RESOURCE-ROOT:skin".
        String result = getConfigurationValue("RESOURCE-ROOT:"+resourceName);

        // Only one trailing slash is removed. A root of "/" becomes the empty string, and paths
        // then resolve from the web application root.
        if (result != null && result.endsWith("/"))
            result = result.substring(0, result.length()-1);
        
        return result;
    }

    /**
     * Returns the locale
     * 
     * @return the locale
     */
    public Locale getSystemLocale() {
       return locale;
    }

    /**
     * Overrides the locale used
     * 
     * @param locale the locale to use, or <code>null</code> for
     *    the default locale.
     */
    public void overrideSystemLocale(Locale locale) {
       // Null resets to the JVM default as it is at this call, not the default captured at
       // construction.
       if (locale == null)
           this.locale = Locale.getDefault();
       else
           this.locale = locale;
    }
}
