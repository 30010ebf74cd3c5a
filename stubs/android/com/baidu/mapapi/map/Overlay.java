/*
 * Stand-in for the Baidu map SDK's Overlay: what a MapView's overlays list holds.
 */
package com.baidu.mapapi.map;

public abstract class Overlay
{
}
