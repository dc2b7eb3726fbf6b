/*
 * Runs a payment flow inside one fragment container. init reads the intent extras into a shared
 * ArgsModel, which fragments read through getArgsModel, and then shows a LoadingFragment.
 * Fragments report back through the listener methods, and each one swaps the next fragment into
 * the container. A successful MSISDN leads to ResultFragment, a successful OTP to PinFragment, and
 * a successful PIN to OtpFragment. A failure shows RetryFragment, tagged with a caller code that
 * onRetry maps back to a screen. The flow ends either when a payment succeeds or when the user
 * confirms an abort, and both report to the PaymentCallback and finish the activity.
 */
package com.velvivan.imepaysdk.presentation.view.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import listeners.PaymentFlowListener;
import dialogs.ProgressDialogFragment;
import fragments.BaseFragment;
import fragments.LoadingFragment;
import fragments.OtpFragment;
import fragments.PinFragment;
import fragments.ResultFragment;
import fragments.RetryFragment;

import java.util.Objects;

import sdk.Anims;
import sdk.Colors;
import sdk.Ids;
import sdk.Layouts;
import sdk.PaymentCallback;

public final class IMEPayActivity extends AppCompatActivity implements OtpFragment.OtpListener, ResultFragment.ResultListener,
        RetryFragment.RetryListener, LoadingFragment.LoadingListener, PinFragment.PinListener,
        PaymentFlowListener {

    /**
     * Filled in onCreate before init runs. init throws if it is null.
     */
    Bundle extras;
    FragmentManager fragmentManager;
    ImageView backButton;

    ActionBar actionBar;
    /**
     * Built once in init and shared with fragments through getArgsModel. Only this activity can
     * write its fields.
     */
    private ArgsModel argsModel;
    /**
     * Read from the serializable "Listener" extra. It receives the abort and success reports.
     */
    private PaymentCallback paymentCallback;
    /**
     * The one progress dialog currently tracked. A new show replaces it.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Puts callerId into the arguments so RetryFragment can pass it back to onRetry. The codes are
     * 700 for an OTP failure, 701 for a PIN failure and 702 for a payment failure.
     */
    private void showRetry(int callerId, String tryAgainMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt("callerId", callerId);
        bundle.putString("tryAgainMessage", tryAgainMessage);

        Fragment fragment = new RetryFragment();
        fragment.setArguments(bundle);
        showFragmentAllowingStateLoss(Ids.container, fragment, true);
    }

    /**
     * Must run after setContentView, because it looks up the back button. fragmentManager must be
     * assigned before the showFragment call at the end.
     */
    private void init() {
        backButton = findViewById(Ids.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Any failure while styling the action bar or status bar is printed and ignored, so the
        // arguments are still loaded.
        try {
            actionBar = getSupportActionBar();
            // setActionBarVisible dereferences actionBar, so a null action bar ends up in the
            // catch below.
            setActionBarVisible(false);

            int currentApiVersion = Build.VERSION.SDK_INT;

            if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                // let the window draw the status bar background:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                    window.setStatusBarColor(this.getColor(Colors.statusBar));

                } else if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Context.getColor needs API 23, so API 21 and 22 fall back to the Resources
                    // overload.
                    window.setStatusBarColor(this.getResources().getColor(Colors.statusBar));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragmentManager = getSupportFragmentManager();

        // Bundle.getString returns null for a missing key, so any of these fields can end up null
        // despite their "" defaults.
        argsModel = new ArgsModel();
        if (extras != null) {
            try {
                argsModel.setAmount(extras.getString("amount"));
                argsModel.setMerchantCode(extras.getString("merchantCode"));
                argsModel.setMerchantName(extras.getString("merchantName"));
                argsModel.setMerchantUrl(extras.getString("merchantUrl"));
                argsModel.setModule(extras.getString("module"));
                argsModel.setPassword(extras.getString("password"));
                argsModel.setUser(extras.getString("user"));
                argsModel.setRefId(extras.getString("refId"));
                argsModel.setDeliveryUrl(extras.getString("deliveryUrl"));
                // getSerializable returns null when the key is absent. A value of another type
                // makes the cast throw ClassCastException, which is not caught here.
                paymentCallback = (PaymentCallback) extras.getSerializable("Listener");
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("Incomplete data is sent.");
            }
        } else {
            throw new IllegalArgumentException("No data is sent.");
        }

        // The first screen appears without animation.
        Fragment fragment = new LoadingFragment();
        showFragment(Ids.container, fragment, false);
    }

    /**
     * Asks for confirmation. "Yes" reports the merchant refId as aborted and then finishes the
     * activity. "No" only closes the dialog.
     */
    @Override
    public void onAbortRequested() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Do you really want to abort the payment?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Throws NullPointerException with this message if no callback was supplied,
                // before finish is reached.
                Objects.requireNonNull(paymentCallback, "IMEPaymentCallback cannot be null");
                paymentCallback.onAborted(argsModel.getRefId());
                finish();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Maps a retry code back to a screen. For example, an OTP failure calls showRetry(700), and
     * then onRetry(700) clears the pin, OTP and token and reopens ResultFragment. Code 701 reopens
     * PinFragment. Any other code, including 702, leaves fragment null, so nothing is replaced.
     */
    @Override
    public void onRetry(int callerId) {
        BaseFragment fragment = null;
        switch (callerId) {
            case 700:
                if (argsModel != null) {
                    argsModel.clearSession();
                }
                fragment = new ResultFragment();
                break;
            case 701:
                fragment = new PinFragment();
                break;
        }
        if (fragment != null) {
            showFragmentAllowingStateLoss(Ids.container, fragment, true);
        }
    }

    /**
     * Stores the number in argsModel before ResultFragment is shown. If argsModel is null, it does
     * nothing.
     */
    @Override
    public void onMsisdnSubmitted(String msisdn) {
        if (argsModel != null) {
            argsModel.setMsisdn(msisdn);
            Fragment fragment = new ResultFragment();
            showFragment(Ids.container, fragment, true);
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Replace removes whatever fragment is in the container, and no back-stack entry is added.
     * commit throws IllegalStateException once the activity state is saved. The same enter and
     * exit animations serve both push and pop.
     */
    public void showFragment(int idRes, Fragment fragment, boolean animate) {
        Objects.requireNonNull(fragment, "Fragment cannot be null.");
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(Anims.enter, Anims.exit, Anims.enter, Anims.exit);
        }
        transaction.replace(idRes, fragment);
        transaction.commit();
    }

    /**
     * Same as showFragment, but uses commitAllowingStateLoss, so it does not throw after state is
     * saved.
     */
    public void showFragmentAllowingStateLoss(int idRes, Fragment fragment, boolean animate) {
        Objects.requireNonNull(fragment, "Fragment cannot be null.");
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(Anims.enter, Anims.exit, Anims.enter, Anims.exit);
        }
        transaction.replace(idRes, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Requires actionBar to be non-null.
     */
    public void setActionBarVisible(boolean visible) {
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * On success it keeps the PIN and moves to OtpFragment. On failure it shows retry code 701,
     * which leads back to PinFragment.
     */
    @Override
    public void onPinSubmitted(boolean result, String message, String pin) {
        if (result) {
            argsModel.setPin(pin);
            Fragment fragment = new OtpFragment();
            showFragmentAllowingStateLoss(Ids.container, fragment, true);

        } else {
            showRetry(701, message);
        }
    }

    /**
     * Dismisses any dialog it still holds before showing a new one, so at most one tracked dialog
     * is visible. This uses the platform getFragmentManager, not the support manager in
     * fragmentManager.
     */
    @Override
    public void onProgressChanged(boolean shown, String message) {
        if (shown) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialogFragment();
            progressDialog.setMessage(message);
            progressDialog.show(getFragmentManager(), "IMEProgressBar");

        } else {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Never calls super, so the back key always goes through the abort confirmation instead of
     * closing the activity.
     */
    @Override
    public void onBackPressed() {
        onAbortRequested();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity);
        extras = getIntent().getExtras();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On success, message is stored as the session token. On failure, the token is emptied and
     * retry code 700 restarts from ResultFragment.
     */
    @Override
    public void onOtpResult(boolean result, String message) {
        if (result) {
            argsModel.setToken(message);

            Fragment fragment = new PinFragment();
            showFragmentAllowingStateLoss(Ids.container, fragment, true);
        } else {
            argsModel.setToken("");
            showRetry(700, message);
        }
    }

    /**
     * On success it hands the gateway status plus the stored msisdn, amount and refId to the
     * callback, then finishes. On failure it shows retry code 702, which onRetry has no case for.
     */
    @Override
    public void onPaymentResult(boolean result, int statusCode, String statusDescription, String referenceId) {
        if (result) {
            paymentCallback.onPaymentResult(statusCode, statusDescription, referenceId,
                    argsModel.getMsisdn(), argsModel.getAmount(), argsModel.getRefId());
            finish();
        } else {
            showRetry(702, statusDescription);
        }
    }

    @Override
    public ArgsModel getArgsModel() {
        return argsModel;
    }

    /**
     * An inner class, so every instance belongs to an activity. Its setters are private but
     * reachable from the enclosing activity, which leaves fragments with read access only.
     */
    public final class ArgsModel {

        /**
         * Most fields start as "". merchantUrl, pin and otpCode start as null.
         */
        private String amount = "";
        private String merchantCode = "";
        private String merchantName = "";
        private String merchantUrl;
        private String user = "";
        private String password = "";
        private String module = "";
        private String msisdn = "";
        private String refId = "";
        private String pin;
        private String otpCode;
        private String token = "";
        private String deliveryUrl = "";

        protected ArgsModel() {
        }

        private void setAmount(String amount) {
            this.amount = amount;
        }

        private void setDeliveryUrl(String deliveryUrl) {
            this.deliveryUrl = deliveryUrl;
        }

        private void setMerchantCode(String merchantCode) {
            this.merchantCode = merchantCode;
        }

        private void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        private void setMerchantUrl(String merchantUrl) {
            this.merchantUrl = merchantUrl;
        }

        private void setModule(String module) {
            this.module = module;
        }

        private void setMsisdn(String msisdn) {
            this.msisdn = msisdn;
        }

        private void setPassword(String password) {
            this.password = password;
        }

        private void setPin(String pin) {
            this.pin = pin;
        }

        private void setRefId(String refId) {
            this.refId = refId;
        }

        private void setToken(String token) {
            this.token = token;
        }

        private void setUser(String user) {
            this.user = user;
        }

        /**
         * Resets only the per-attempt secrets to "". Merchant data, credentials, msisdn and refId
         * are kept.
         */
        private void clearSession() {
            this.otpCode = "";
            this.pin = "";
            this.token = "";
        }

        public String getAmount() {
            return amount;
        }

        public String getDeliveryUrl() {
            return deliveryUrl;
        }

        public String getMerchantCode() {
            return merchantCode;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getMerchantUrl() {
            return merchantUrl;
        }

        public String getModule() {
            return module;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getPassword() {
            return password;
        }

        /**
         * A read-once value. After setPin("1234"), the first getPin returns "1234" and any later
         * call returns "" until the PIN is set again.
         */
        public String getPin() {
            String pin = this.pin;
            this.pin = "";
            return pin;
        }

        public String getRefId() {
            return refId;
        }

        public String getToken() {
            return token;
        }

        public String getUser() {
            return user;
        }

        /**
         * Reads the pin field directly, so calling it does not consume the PIN the way getPin
         * does. deliveryUrl is not included.
         */
        @Override
        public String toString() {
            return "ArgsModel{" +
                    "merchantCode='" + merchantCode + '\'' +
                    ", merchantName='" + merchantName + '\'' +
                    ", merchantUrl='" + merchantUrl + '\'' +
                    ", user='" + user + '\'' +
                    ", password='" + password + '\'' +
                    ", module='" + module + '\'' +
                    ", msisdn='" + msisdn + '\'' +
                    ", refId='" + refId + '\'' +
                    ", amount='" + amount + '\'' +
                    ", pin='" + pin + '\'' +
                    ", otpCode='" + otpCode + '\'' +
                    ", token='" + token + '\'' +
                    '}';
        }
    }
}
