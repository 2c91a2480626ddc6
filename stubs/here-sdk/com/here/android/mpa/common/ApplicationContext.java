// Stand-in for the HERE SDK's com.here.android.mpa.common.ApplicationContext: the Android context
// that MapEngine is started with.
package com.here.android.mpa.common;

import android.content.Context;

public class ApplicationContext {

    final Context context;

    public ApplicationContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
