/*
 * Wraps a platform ProgressDialog in a DialogFragment; the caller must call setMessage before the
 * dialog is created, since onCreateDialog reads the field only then.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/** Shown while a gateway call runs. */
public class ProgressDialogFragment extends DialogFragment {
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        return dialog;
    }
}
