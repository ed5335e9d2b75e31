// Stand-in for outside code called first in ConsentActivity.onCreate; that code can't be had, so this does nothing.
package com.android.support;

import android.app.Activity;

public class Main {

    public static void Start(Activity activity) {}
}
