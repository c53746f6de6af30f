/*
 * Stand-in for the uni-app plug-in API, whose runtime can't be had here: the callback through which
 * a module method answers the page.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

  /** Hands the result to the page. */
  void invoke(Object data);
}
