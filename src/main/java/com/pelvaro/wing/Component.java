/*
 * Declares how a framework part reports its description, major and minor version, revision, vendor
 * and the parts it holds.
 */
package com.pelvaro.wing;

/**
 * A part of the framework that describes itself and the components it holds.
 */
public interface Component
{
    String getComponentDescription();

    int getComponentVersionMajor();

    int getComponentVersionMinor();

    long getComponentRevision();

    String getComponentVendor();

    Component[] getChildComponents();
}
