/*
 * Holds the status bar color's resource id as a constant.
 */
package sdk;

import com.velvivan.imepaysdk.R;

public final class Colors {
    public static final int statusBar = R.color.statusBar;
}
