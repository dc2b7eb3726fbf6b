/*
 * Takes the OTP and posts it with the token, number and PIN from args to the pay path, reporting
 * the reply to the host as an OtpListener.
 */
package fragments;

import android.text.InputType;

/** Takes the OTP and pays at the gateway. */
public class OtpFragment extends BaseFragment {

    private String pin;

    public interface OtpListener {
        void onPaymentResult(boolean result, int statusCode, String statusDescription, String referenceId);
    }

    @Override
    protected void fill() {
        pin = args.getPin();
        show("Enter the OTP sent to " + args.getMsisdn() + ".", "OTP", InputType.TYPE_CLASS_NUMBER, "Pay");
    }

    @Override
    protected void onAction(String otp) {
        if (otp.isEmpty()) {
            listener.showToast("Please enter the OTP.");
            return;
        }
        post("pay", "Paying...", answer -> {
            // A reply lacking statusCode, like post's error object, gives -1 and so a failed
            // result; the description then falls back to its message.
            int statusCode = answer.optInt("statusCode", -1);
            ((OtpListener) listener).onPaymentResult(statusCode == 0, statusCode,
                    answer.optString("statusDescription", answer.optString("message")), answer.optString("referenceId"));
        }, "token", args.getToken(), "msisdn", args.getMsisdn(), "pin", pin, "otp", otp);
    }
}
