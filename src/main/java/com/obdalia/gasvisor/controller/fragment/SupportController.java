/*
 * Sends the text typed in the feedback field as an email to the support address from resources,
 * with device and account details appended. Both the keyboard's send action and the send button
 * call sendFeedback, which builds a compose intent for a fixed mail activity and opens it through
 * a chooser; if nothing can handle it, a toast is shown.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;

import java.util.Locale;

public class SupportController {

    private EditText feedback;

    public SupportController(View view) {
        init(view);
    }

    public void init(View view) {
        feedback = (EditText) view.findViewById(R.id.feedback_text);
        feedback.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false for any other action leaves it
                // to the default editor handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    NavigationManager.hideKeyboard();
                    sendFeedback();
                    handled = true;
                }
                return handled;
            }
        });

        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback(){
        // Targeting one package and class narrows the intent to a single mail app; when it is
        // absent, startActivity throws ActivityNotFoundException, which is caught below.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("plain/text");

        intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");

        // EXTRA_EMAIL expects an array of recipients; here it holds just the support address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ContextWrapper.getString(R.string.support_email)});

        intent.putExtra(Intent.EXTRA_SUBJECT, "GasVisor Feedback");
        // The user's message comes first, followed by a blank line and the diagnostics block.
        intent.putExtra(Intent.EXTRA_TEXT, feedback.getText().toString() + " \n\n" + getSystemInfo());

        try {
            ContextWrapper.getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ContextWrapper.getActivity(), ContextWrapper.getString(R.string.no_mail_client), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one label and value per line from Build fields, the os.version system property and
     * the default locale, then adds whether a user is signed in; the signed-in user's email is
     * appended only when that check is true.
     */
    private String getSystemInfo() {
        UserService userService = new UserService(ContextWrapper.getActivity());

        StringBuffer buf = new StringBuffer()
                .append("Debug-infos:")
                .append("\n OS Version: ").append(System.getProperty("os.version")).append("(" + android.os.Build.VERSION.INCREMENTAL + ")")
                .append("\n OS API Level: ").append(android.os.Build.VERSION.SDK_INT)
                .append("\n Device: " + android.os.Build.DEVICE)
                .append("\n Model (and Product): ").append(android.os.Build.MODEL).append(" (" + android.os.Build.PRODUCT + ")")
                .append("\n RELEASE: " + android.os.Build.VERSION.RELEASE)
                .append("\n BRAND: " + android.os.Build.BRAND)
                .append("\n DISPLAY: " + android.os.Build.DISPLAY)
                .append("\n UNKNOWN: " + "unknown")
                .append("\n HARDWARE: " + android.os.Build.HARDWARE)
                .append("\n Build ID: " + android.os.Build.ID)
                .append("\n MANUFACTURER: " + android.os.Build.MANUFACTURER)
                .append("\n SERIAL: " + android.os.Build.SERIAL)
                .append("\n USER: " + android.os.Build.USER)
                .append("\n HOST: " + android.os.Build.HOST)
                .append("\n LOCALE: " + Locale.getDefault().toString())
                .append("\n")
                .append("IS_USER_AUTHORIZED: " + userService.isUserAuthorized());

        if (userService.isUserAuthorized()) {
            buf.append("USER_MAIL: " +
                    userService.getAuthorizedUser().getEmail());
        }

        return buf.toString();
    }
}
