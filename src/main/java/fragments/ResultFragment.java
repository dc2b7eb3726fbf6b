/*
 * Shows a payment summary with no input; its button posts the payment details to the gateway's
 * token path and reports to the host as a ResultListener.
 */
package fragments;

/** Asks the gateway for a token, which sends the OTP. */
public class ResultFragment extends BaseFragment {

    public interface ResultListener {
        void onOtpResult(boolean result, String message);
    }

    @Override
    protected void fill() {
        show("Pay " + args.getAmount() + " to " + args.getMerchantName() + " from " + args.getMsisdn() + ".", null, 0,
                "Send OTP");
    }

    @Override
    protected void onAction(String text) {
        post("token", "Requesting the OTP...", answer -> {
            // On success the text passed on is the token; otherwise it is the reply's message,
            // which a failed post also supplies.
            boolean result = answer.optBoolean("result");
            ((ResultListener) listener).onOtpResult(result, answer.optString(result ? "token" : "message"));
        }, "merchantCode", args.getMerchantCode(), "amount", args.getAmount(), "refId", args.getRefId(),
                "msisdn", args.getMsisdn(), "merchantUrl", args.getMerchantUrl(), "deliveryUrl", args.getDeliveryUrl());
    }
}
