/*
 * Stand-in for Baidu's mobile statistics service (com.baidu.mobstat), an outside service that no
 * registry serves: it sends nothing and only logs, under the tag "StatService", what the app asks.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static boolean authorized;

    public static void setAuthorizedState(Context context, boolean authorizedState) {
        authorized = authorizedState;
    }

    public static void start(Context context) {
        Log.i("StatService", "start " + context.getPackageName() + ", authorized " + authorized);
    }
}
