/*
 * Takes the wallet PIN in a masked numeric field and hands it to the host as a PinListener, with
 * result false and a prompt message when it is empty.
 */
package fragments;

import android.text.InputType;

/** Takes the wallet's PIN. */
public class PinFragment extends BaseFragment {

    public interface PinListener {
        void onPinSubmitted(boolean result, String message, String pin);
    }

    @Override
    protected void fill() {
        show("Enter your wallet PIN.", "PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                "Next");
    }

    @Override
    protected void onAction(String pin) {
        ((PinListener) listener).onPinSubmitted(!pin.isEmpty(), "Please enter your PIN.", pin);
    }
}
