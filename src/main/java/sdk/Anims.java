/*
 * The library's enter and exit animation resource ids.
 */
package sdk;

import com.velvivan.imepaysdk.R;

public final class Anims {
    public static final int enter = R.anim.enter, exit = R.anim.exit;
}
