/*
 * Stand-in for the Weex SDK's JSCallback (the host program, served by no registry here):
 * only what the module calls. A real host supplies this type; it is left out of the jar.
 */
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);
}
