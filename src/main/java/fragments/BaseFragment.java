/*
 * Gives each payment screen one shared layout (message, optional input, one button) and a helper
 * that POSTs JSON to the gateway. onCreateView takes the host activity as the PaymentFlowListener,
 * reads its ArgsModel, wires the button to onAction with the input text and only then calls fill,
 * so subclasses may use args and show from fill on. post shows progress through the listener,
 * makes the HTTP call on a new thread and hands the reply to an Answer back on the UI thread.
 */
package fragments;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivan.imepaysdk.presentation.view.activity.IMEPayActivity;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import listeners.PaymentFlowListener;
import sdk.Ids;
import sdk.Layouts;

/** The screens' shared layout (message, input, action button) and gateway call. */
public abstract class BaseFragment extends Fragment {

    protected PaymentFlowListener listener;
    protected IMEPayActivity.ArgsModel args;
    private TextView message;
    private EditText input;
    private Button action;

    /** Gets the gateway's answer, or {"message": ...} when the call failed. */
    protected interface Answer {
        void onAnswer(JSONObject answer);
    }

    protected abstract void fill();

    protected abstract void onAction(String inputText);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragment, container, false);
        // Throws ClassCastException unless the host implements PaymentFlowListener; subclasses
        // cast it again to their own listener interface.
        listener = (PaymentFlowListener) requireActivity();
        args = listener.getArgsModel();
        message = view.findViewById(Ids.message);
        input = view.findViewById(Ids.input);
        action = view.findViewById(Ids.action);
        action.setOnClickListener(v -> onAction(input.getText().toString()));
        fill();
        return view;
    }

    /** A null hint hides the input. */
    protected void show(String text, String hint, int inputType, String button) {
        message.setText(text);
        input.setVisibility(hint == null ? View.GONE : View.VISIBLE);
        input.setHint(hint);
        input.setInputType(inputType);
        action.setText(button);
    }

    /** POSTs the fields (name, value, ...) as JSON to the gateway, off the main thread. */
    protected void post(String path, String progress, Answer answer, String... fields) {
        listener.onProgressChanged(true, progress);
        // For user u and password p the header becomes Basic plus the Base64 of u:p, kept on one
        // line.
        String credentials = args.getUser() + ":" + args.getPassword();
        FragmentActivity activity = requireActivity();
        new Thread(() -> {
            JSONObject result;
            try {
                JSONObject body = new JSONObject();
                // Fields pair as name, value; an odd count throws here and the catch turns it into
                // a message answer.
                for (int i = 0; i < fields.length; i += 2) {
                    body.put(fields[i], fields[i + 1]);
                }
                // The path is appended as is, so the base URL must end with a slash.
                URL url = new URL(System.getProperty("imepay.gateway", "http://localhost:7979/") + path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Writing a body with doOutput set makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Module", args.getModule());
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                // The \A delimiter returns the whole body as one token; an empty body or an HTTP
                // error status throws into the catch.
                result = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                result = new JSONObject(Collections.singletonMap("message", e.toString()));
            }
            JSONObject answered = result;
            activity.runOnUiThread(() -> {
                listener.onProgressChanged(false, null);
                answer.onAnswer(answered);
            });
        }).start();
    }
}
