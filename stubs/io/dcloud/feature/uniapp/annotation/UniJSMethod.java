/*
 * Stand-in for the uni-app plug-in API, whose runtime can't be had here: marks a module method that
 * a page may call.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {

  /** Whether the runtime calls the method on the UI thread. */
  boolean uiThread() default true;
}
