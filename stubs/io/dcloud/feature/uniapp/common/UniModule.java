/*
 * Stand-in for the uni-app plug-in API, whose runtime can't be had here: the base class of a native
 * module. The uni-app runtime creates the module and calls its @UniJSMethod methods.
 */
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
