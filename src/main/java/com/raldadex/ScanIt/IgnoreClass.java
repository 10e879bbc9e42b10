/*
 * Plain holder for a View, a Context and two parameter strings, initially null or empty.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.view.View;

class IgnoreClass {
    View view = null;
    Context context = null;
    String paramNames="", paramsValues="";

    public IgnoreClass() {}
}
