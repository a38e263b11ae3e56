/*
 * Stand-in for the Weex SDK's WXModule (the host program, served by no registry here):
 * only what the module calls. A real host supplies this class; it is left out of the jar.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
