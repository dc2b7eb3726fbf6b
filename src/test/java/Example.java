/*
 * Drives the payment activity under Robolectric from standard input: run starts it with
 * paymentIntent, then prints each screen as message, [hint] and (button) and feeds it the next
 * line, until input ends or the activity finishes. The line back presses the back button and the
 * following line answers the confirm dialog. Callbacks collect in calls and print at the end;
 * IMEPayActivityTest reuses paymentIntent, view, settle and act.
 */
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvivan.imepaysdk.presentation.view.activity.IMEPayActivity;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import sdk.Ids;
import sdk.PaymentCallback;

/** The merchant app, with Robolectric as the host: prints each screen and types each line of input into it. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Static, so any copy of Callback the activity obtains from the intent still records here;
     * IMEPayActivityTest clears it per test.
     */
    static final List<String> calls = new ArrayList<>();

    static class Callback implements PaymentCallback {
        public void onAborted(String refId) {
            calls.add("Aborted " + refId);
        }

        public void onPaymentResult(int statusCode, String statusDescription, String referenceId, String msisdn,
                String amount, String refId) {
            // For example Paid 0, then the description, reference, msisdn, amount and refId,
            // space-separated; a null field prints as null.
            calls.add(String.join(" ", "Paid", "" + statusCode, statusDescription, referenceId, msisdn, amount, refId));
        }
    }

    static Intent paymentIntent() {
        return new Intent().putExtra("amount", "100").putExtra("merchantCode", "SHOP01")
                .putExtra("merchantName", "Corner Shop").putExtra("merchantUrl", "https://shop.example/")
                .putExtra("module", "SHOP").putExtra("user", "shop").putExtra("password", "secret")
                .putExtra("refId", "ORDER-1").putExtra("deliveryUrl", "https://shop.example/delivery")
                .putExtra("Listener", new Callback());
    }

    static TextView view(IMEPayActivity activity, int id) {
        // Throws if the container holds no fragment or its view is not created yet.
        return activity.getSupportFragmentManager().findFragmentById(Ids.container).requireView().findViewById(id);
    }

    /** Runs the main thread until no gateway call runs. */
    static void settle(IMEPayActivity activity) throws InterruptedException {
        // Sleeps so the gateway thread can answer, then runs queued main-looper tasks such as
        // post's runOnUiThread callback, repeating while the IMEProgressBar fragment is still
        // present.
        do {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } while (activity.getFragmentManager().findFragmentByTag("IMEProgressBar") != null);
    }

    /** Types each input into the screen and presses its button. */
    static void act(IMEPayActivity activity, String... inputs) throws InterruptedException {
        for (String input : inputs) {
            // Each input goes to whatever screen the previous click led to, so one call can walk
            // several screens.
            view(activity, Ids.input).setText(input);
            view(activity, Ids.action).performClick();
            settle(activity);
        }
    }

    @Test
    public void run() throws Exception {
        IMEPayActivity activity = Robolectric.buildActivity(IMEPayActivity.class, paymentIntent()).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null && !activity.isFinishing(); settle(activity)) {
            CharSequence hint = view(activity, Ids.input).getHint();
            System.out.println(view(activity, Ids.message).getText() + (hint == null ? "" : " [" + hint + "]") + " ("
                    + view(activity, Ids.action).getText() + ")");
            line = in.readLine();
            if ("back".equals(line)) {
                activity.findViewById(Ids.backButton).performClick();
                AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println(((TextView) question.findViewById(android.R.id.message)).getText() + " [Yes/No]");
                // Only the exact line Yes picks the positive button; anything else, or end of
                // input, picks the negative one.
                question.getButton("Yes".equals(in.readLine()) ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)
                        .performClick();
            } else if (line != null) {
                act(activity, line);
            }
        }
        calls.forEach(System.out::println);
    }
}
