/*
 * Asks the user to continue as a visitor or as a subscriber, and reports the choice to the calling
 * activity as its result, RESULT_VISITANTE or RESULT_ASSINANTE, before finishing.
 */
package br.com.weldelin.jornal.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.BaseActivity;

public class WelcomeActivity extends BaseActivity {
    public static final int RESULT_VISITANTE = 1;
    public static final int RESULT_ASSINANTE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_welcome);

        // Set before any click, so leaving with Back also reports RESULT_VISITANTE.
        setResult(RESULT_VISITANTE);

        Button btnVisitante = findViewById(R.id.btn_visitante);
        btnVisitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisitanteClick();
            }
        });

        Button btnAssinante = findViewById(R.id.btn_assinante);
        btnAssinante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAssinanteClick();
            }
        });
    }

    private void onVisitanteClick() {
        setResult(RESULT_VISITANTE);
        finish();
    }

    private void onAssinanteClick() {
        setResult(RESULT_ASSINANTE);
        finish();
    }
}
