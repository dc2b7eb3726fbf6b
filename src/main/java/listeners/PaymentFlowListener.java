package listeners;

import com.velvivan.imepaysdk.presentation.view.activity.IMEPayActivity;

/** What every fragment asks of the activity. */
public interface PaymentFlowListener {
    IMEPayActivity.ArgsModel getArgsModel();

    void showToast(String message);

    void onProgressChanged(boolean shown, String message);

    void onAbortRequested();
}
