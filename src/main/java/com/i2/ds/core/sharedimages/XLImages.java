/*
 * Empty class whose package anchors relative image resource lookups.
 */
package com.i2.ds.core.sharedimages;

public class XLImages
{
}
