package sdk;

import java.io.Serializable;

/** The merchant app's callback, the "Listener" extra. */
public interface PaymentCallback extends Serializable {
    void onAborted(String refId);

    void onPaymentResult(int statusCode, String statusDescription, String referenceId, String msisdn, String amount,
            String refId);
}
