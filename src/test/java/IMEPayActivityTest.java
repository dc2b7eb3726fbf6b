/*
 * Runs the payment flow end to end against a local HTTP gateway running as a separate Java
 * process. startGateway launches stubs/Gateway.java on port 0, a reader thread queues every line
 * it prints into printed, and its announced address becomes the imepay.gateway property read by
 * BaseFragment.post. Tests drive screens with Example's helpers and take values the gateway only
 * prints, such as the OTP and payment reference, from printed.
 */
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import com.velvivan.imepaysdk.presentation.view.activity.IMEPayActivity;

import java.io.*;
import java.util.List;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import sdk.*;

import static org.junit.Assert.*;

/** The payment flow, against the gateway stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class IMEPayActivityTest {
    static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    static Process gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the server pick a free port; stderr is merged so its errors also land in
        // printed.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Gateway.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        new Thread(() -> out.lines().forEach(printed::add)).start();
        // Blocks until the startup line arrives, so no test posts before the server listens.
        System.setProperty("imepay.gateway", printed("Gateway stand-in on "));
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    static String printed(String start) throws InterruptedException {
        // Lines before the match are consumed and lost to later calls; 30 seconds without output
        // ends the loop with an AssertionError.
        for (String line; (line = printed.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) {
                // Keeps the text after the last space, e.g. the URL of the startup line or the
                // six-digit OTP.
                return line.replaceAll(".* ", "");
            }
        }
        throw new AssertionError("Not printed: " + start);
    }

    static IMEPayActivity start(String password) {
        Example.calls.clear();
        // Only the password extra varies, so a test can make the gateway reject the merchant.
        return Robolectric.buildActivity(IMEPayActivity.class, Example.paymentIntent().putExtra("password", password))
                .setup().get();
    }

    static String message(IMEPayActivity activity) {
        return Example.view(activity, Ids.message).getText().toString();
    }

    /** Goes to the PIN screen; answers the OTP that the gateway sent. */
    static String toPin(IMEPayActivity activity) throws InterruptedException {
        // The number passes the first screen; the empty line presses Send OTP on the summary
        // screen, whose input is hidden.
        Example.act(activity, "9800000001", "");
        return printed("SMS to 9800000001: your OTP is ");
    }

    @Test
    public void start() {
        IMEPayActivity activity = start("secret");
        assertEquals("Corner Shop\nAmount: 100", message(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(activity.getColor(Colors.statusBar), activity.getWindow().getStatusBarColor());
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> Robolectric.buildActivity(IMEPayActivity.class).setup());
        assertEquals("No data is sent.", e.getMessage());
    }

    @Test
    public void payment() throws InterruptedException {
        IMEPayActivity activity = start("secret");
        Example.act(activity, "");
        assertEquals("Please enter your mobile number.", ShadowToast.getTextOfLatestToast());
        String otp = toPin(activity);
        // The first dialog shown is the OTP request's progress, expected closed once settle
        // returned.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Requesting the OTP...", Shadows.shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        Example.act(activity, "");
        assertEquals("Please enter your PIN.", message(activity));
        // The empty line presses the prompt screen's button, then the PIN and OTP are entered.
        Example.act(activity, "", "1234", otp);
        String referenceId = printed("Paid 100 from 9800000001, balance 4900, reference ");
        // Callback's join of status 0, description, printed reference, number, amount and refId.
        assertEquals(List.of("Paid 0 Payment successful. " + referenceId + " 9800000001 100 ORDER-1"), Example.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedOtpRequestRetriesWithANewSession() throws InterruptedException {
        IMEPayActivity activity = start("wrong");
        Example.act(activity, "9800000001", "");
        assertEquals("Invalid merchant credentials.", message(activity));
        // After the credentials failure, Try again is expected to lead back to the summary with
        // the stored PIN cleared.
        Example.act(activity, "");
        assertEquals("Pay 100 to Corner Shop from 9800000001.", message(activity));
        assertEquals("", activity.getArgsModel().getPin());
    }

    @Test
    public void wrongOtp() throws InterruptedException {
        IMEPayActivity activity = start("secret");
        String otp = toPin(activity);
        // A digit appended to the OTP makes the gateway answer status 2, Wrong OTP., so no
        // callback runs.
        Example.act(activity, "1234", otp + "9");
        assertEquals("Wrong OTP.", message(activity));
        assertTrue(Example.calls.isEmpty());
    }

    @Test
    public void abort() throws InterruptedException {
        IMEPayActivity activity = start("secret");
        // Back press and the back button both open the confirm dialog; No keeps the activity, Yes
        // reports refId to onAborted and finishes.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Example.settle(activity);
        assertFalse(activity.isFinishing());
        activity.findViewById(Ids.backButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Example.settle(activity);
        assertEquals(List.of("Aborted ORDER-1"), Example.calls);
        assertTrue(activity.isFinishing());
    }
}
