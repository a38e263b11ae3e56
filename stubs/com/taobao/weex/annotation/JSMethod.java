/*
 * Stand-in for the Weex SDK's JSMethod (the host program, served by no registry here):
 * only what the module uses. A real host supplies this type; it is left out of the jar.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {

    boolean uiThread() default true;
}
