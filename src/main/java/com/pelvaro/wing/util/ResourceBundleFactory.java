package com.pelvaro.wing.util;

/**
 * Gives the resource bundles of one named bundle family.
 * Supplied by the framework's caller.
 */
public interface ResourceBundleFactory
{
}
