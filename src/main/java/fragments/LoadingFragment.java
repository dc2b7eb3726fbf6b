/*
 * Shows the merchant name and amount, takes a phone number and passes it to the host as a
 * LoadingListener; an empty entry gets a toast instead.
 */
package fragments;

import android.text.InputType;

/** The first screen: merchant, amount and the mobile number. */
public class LoadingFragment extends BaseFragment {

    public interface LoadingListener {
        void onMsisdnSubmitted(String msisdn);
    }

    @Override
    protected void fill() {
        show(args.getMerchantName() + "\nAmount: " + args.getAmount(), "Mobile number", InputType.TYPE_CLASS_PHONE,
                "Next");
    }

    @Override
    protected void onAction(String msisdn) {
        if (msisdn.isEmpty()) {
            listener.showToast("Please enter your mobile number.");
        } else {
            ((LoadingListener) listener).onMsisdnSubmitted(msisdn);
        }
    }
}
