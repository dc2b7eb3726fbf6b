/*
 * Shows the tryAgainMessage argument; its button passes the callerId argument to the host as a
 * RetryListener. Without arguments, requireArguments throws.
 */
package fragments;

/** Shows why a step failed. */
public class RetryFragment extends BaseFragment {

    public interface RetryListener {
        void onRetry(int callerId);
    }

    @Override
    protected void fill() {
        show(requireArguments().getString("tryAgainMessage"), null, 0, "Try again");
    }

    @Override
    protected void onAction(String text) {
        ((RetryListener) listener).onRetry(requireArguments().getInt("callerId"));
    }
}
