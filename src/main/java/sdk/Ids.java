/*
 * View ids of the container, back button and shared screen layout.
 */
package sdk;

import com.velvivan.imepaysdk.R;

public final class Ids {
    public static final int container = R.id.container, backButton = R.id.backButton,
            message = R.id.message, input = R.id.input, action = R.id.action;
}
