/*
 * Welcome screen that shows the data-update layout with an image centred in the action bar and
 * lets the user start a fetch of menu and configuration data. Tapping the button hands this
 * activity to MenuConfiguracaoManager. When a web-service request then reports success through the
 * base-class callback, the activity opens the menu feed and closes itself.
 */
package br.com.weldelin.jornal.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;

import com.zalrolin.nix.ws.Nix_WebServiceRequest;

public class BemVindoActivity extends WebServiceBaseActivity implements Button.OnClickListener {

    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atualizar_dados);
        final ActionBar actionBar = getSupportActionBar();

        // Without an action bar the method returns here, before the button is looked up, so the
        // button then has no click listener.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.ab_imagem, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(v, layout);
        actionBar.setDisplayShowTitleEnabled(false);

        btn = (Button) findViewById(R.id.atualizarDados);
        btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        MenuConfiguracaoManager.getInstance().buscarMenuAndConfiguracao(this);
    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest webServiceRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        super.webServiceDidFinishOK(webServiceRequest, command);
        Intent i = new Intent(this, MenuFeedActivity.class);
        startActivity(i);
        // finish removes this screen from the back stack, so Back from the feed does not come back
        // here.
        finish();
    }
}
