/*
 * Layout resource ids for the activity and the shared screen.
 */
package sdk;

import com.velvivan.imepaysdk.R;

public final class Layouts {
    public static final int activity = R.layout.activity, fragment = R.layout.fragment;
}
