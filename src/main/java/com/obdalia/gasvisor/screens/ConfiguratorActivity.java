/*
 * Lets the user choose which API server the app talks to, using four buttons that are each tied to
 * a URL from string resources. On start it reads the saved URL from the "Configurator" preferences
 * and disables the button for that server, which marks it as current. A click disables the clicked
 * button and enables the other three. It then reconfigures the app's API with that button's URL
 * and restarts MainActivity in a fresh task.
 */
package com.obdalia.gasvisor.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.app.GasVisorApp;

public class ConfiguratorActivity extends Activity {
    /**
     * tb1 to tb4 correspond to cfgProd, cfgDev, cfgAmz and cfgDev1 in that order. In every state
     * exactly one button is disabled.
     */
    Button tb1, tb2, tb3, tb4;

    String cfgDev;
    String cfgDev1;
    String cfgProd;
    String cfgAmz;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_ativity);
        tb1 = (Button) findViewById(R.id.button1);
        tb2 = (Button) findViewById(R.id.button2);
        tb3 = (Button) findViewById(R.id.Button3);
        tb4 = (Button) findViewById(R.id.Button4);

        // The URLs are loaded before the listener is attached and before the saved value is
        // compared, because both of those read these fields.
        cfgDev = getApplicationContext().getString(R.string.dev_api_url);
        cfgProd = getApplicationContext().getString(R.string.prd_api_url);
        cfgAmz = getApplicationContext().getString(R.string.prd_api_url_amz);
        cfgDev1 = getApplicationContext().getString(R.string.dev_api_url_v1);


        // One listener serves all four buttons and tells them apart by view equality. Any view
        // that is not tb1, tb2 or tb3 falls through to the tb4 branch and its URL.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String res;
                if (v.equals(tb1)) {
                    tb2.setEnabled(true);
                    tb1.setEnabled(false);
                    tb3.setEnabled(true);
                    tb4.setEnabled(true);
                    res = cfgProd;
                } else if (v.equals(tb2)) {
                    tb2.setEnabled(false);
                    tb1.setEnabled(true);
                    tb3.setEnabled(true);
                    tb4.setEnabled(true);
                    res = cfgDev;
                } else if (v.equals(tb3)) {
                    tb2.setEnabled(true);
                    tb1.setEnabled(true);
                    tb4.setEnabled(true);
                    tb3.setEnabled(false);
                    res = cfgAmz;
                } else {
                    tb2.setEnabled(true);
                    tb1.setEnabled(true);
                    tb3.setEnabled(true);
                    tb4.setEnabled(false);
                    res = cfgDev1;
                }
                // Every click ends in Launch, so choosing a server restarts the app against it
                // straight away.
                Launch(res);
            }
        };

        tb1.setOnClickListener(listener);
        tb2.setOnClickListener(listener);
        tb3.setOnClickListener(listener);
        tb4.setOnClickListener(listener);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Configurator", Context.MODE_PRIVATE);
        // When the key is missing, this default is what gets compared against the four URLs below.
        String cfg = prefs.getString("api_url", "");

        // The button states mirror the click branches, so the screen opens in the same state a
        // click on the saved server would leave.
        if (cfg.equals(cfgProd)) {
            tb2.setEnabled(true);
            tb1.setEnabled(false);
            tb3.setEnabled(true);
            tb4.setEnabled(true);
        } else if (cfg.equals(cfgDev)) {
            tb2.setEnabled(false);
            tb1.setEnabled(true);
            tb3.setEnabled(true);
            tb4.setEnabled(true);
        } else if (cfg.equals(cfgAmz)) {
            tb2.setEnabled(true);
            tb1.setEnabled(true);
            tb3.setEnabled(false);
            tb4.setEnabled(true);
        } else {
            tb2.setEnabled(true);
            tb1.setEnabled(true);
            tb3.setEnabled(true);
            tb4.setEnabled(false);
        }
    }


    /**
     * The API is reconfigured before MainActivity starts, so the new screen is created against the
     * chosen server.
     */
    private void Launch(String server) {
        GasVisorApp.getInstance().reconfigureFuelGuideApi(server);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK. Together they
        // clear the existing back stack, so no screen created against the previous server remains.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
