/*
 * Demo screen for Nix_Request. It stores the application context in Nix_Configs, inflates the
 * layout and wires four buttons. The first button sends a byte-type request with this activity as
 * its delegate, and the callbacks below only log the exception, success and progress. The fourth
 * button attaches a half-second full-turn rotation to itself, and the other two do nothing.
 */
package com.zalrolin.nix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_Request;

public class Nix_TestActivity extends Activity implements Nix_Request.Nix_RequestDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done first in onCreate, before any button can send a request. The application context is
        // stored, not the activity.
        Nix_Configs.setContext(getApplicationContext());

        setContentView(R.layout.activity_main);

        ((Button)findViewById(R.id.nix_botao_1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request is not kept in a field; this activity is its delegate, so the
                // results arrive in the callbacks below.
                new Nix_Request(Nix_TestActivity.this, "http://www.sample-host.example/temp/test.png", Nix_Request.TYPE_BYTE).send();
            }
        });

        ((Button)findViewById(R.id.nix_botao_2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        ((Button)findViewById(R.id.nix_botao_3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        ((Button)findViewById(R.id.nix_botao_4)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button btn4 = (Button)findViewById(R.id.nix_botao_4);
                // Pivots of 0.5 relative to the button itself turn it around its own centre, from
                // 0 to 360 degrees.
                RotateAnimation rotate = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
                rotate.setDuration(500);
                btn4.setAnimation(rotate);

            }
        });


    }

    /*
     *  Request Delegate Methods
     */

    @Override
    public void onRequestWillBegin(Nix_Request request) {

    }

    @Override
    public void onRequestCanceled(Nix_Request request, int statusCode) {

    }

    @Override
    public void onRequestException(Nix_Request request, int statusCode, Exception exception) {

        Nlog.ex("req exception",exception);
    }

    @Override
    public void onRequestOK(Nix_Request request) {

        Nlog.a("req OK");
    }

    @Override
    public void onRequestUpdate(Nix_Request request, int totalExpected, int currentReceived, float progress) {

        // String.format uses the default locale, and %f prints six decimals. For example, 1000,
        // 250 and 0.25 give "update 1000 250 0.250000", with a comma as the separator in some
        // locales.
        Nlog.a(String.format("update %d %d %f", totalExpected, currentReceived, progress));
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int statusCode) {
        // Only exactly 200 counts as success.
        return (statusCode == 200);
    }

}
