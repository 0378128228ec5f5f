/* Stand-in for a part of Umeng's SDK, which no registry here serves: it is not rebuilt and does nothing. */
package com.umeng.analytics.pmg.ptyh;

import android.content.Context;

public class Drn {
    public static void i(Context context) {
    }
}
