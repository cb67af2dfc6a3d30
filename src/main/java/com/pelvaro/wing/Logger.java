package com.pelvaro.wing;

/**
 * The diagnostic logger that a {@link StaticEnvironmentAdaptor} hands out.
 * Supplied by the framework's caller.
 */
public interface Logger
{
}
