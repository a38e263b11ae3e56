/*
 * Stand-in for the Weex SDK's WXSDKInstance (the host program, served by no registry here):
 * only what the module calls. A real host supplies this class; it is left out of the jar.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
