/*
 * Finishes as soon as it is created, so KeepScreenOnService can launch it with
 * startActivityAndCollapse and close the panel.
 */
package com.ixtedor.keepscreenon;

import android.app.Activity;
import android.os.Bundle;

public class TransparentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
