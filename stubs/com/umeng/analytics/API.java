/* Stand-in for Umeng's analytics SDK, which no registry here serves: it is not rebuilt and does nothing. */
package com.umeng.analytics;

import android.content.Context;

public class API {
    public static void umeng(Context context) {
    }
}
