/*
 * Declares the application-wide services a framework part reads: resources listed and opened by
 * group name and path, configuration values, shared application attributes, resource bundle
 * factories, a diagnostic logger, and a system locale that can be overridden.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Gives the application-wide environment: resource groups, configuration,
 * application attributes and the system locale.
 */
public interface StaticEnvironmentAdaptor extends Component
{
    String[] listResourcePath(String resourceName, String path);

    InputStream getResourceStream(String resourceName, String path) throws IOException;

    String getConfigurationValue(String name);

    Object getApplicationAttribute(String name);

    void setApplicationAttribute(String name, Object value);

    ResourceBundleFactory getResourceBundleFactory(String resourceBundle);

    Logger getDiagnosticLogger();

    Locale getSystemLocale();

    void overrideSystemLocale(Locale locale);
}
