/*
 * Shows an email and password form, checks it on the client, and sends either a login or a
 * password-recovery command through the base activity's web-service request. The caller's feed or
 * Runnable reaches onCreate through static slots that the two start methods fill. A successful
 * login is followed by a push command when an FCM token is stored. Only after that chain ends does
 * abreFeedOuOk open the feed, run the action or show a toast, and then finish the screen. Recovery
 * only shows the server message or a default toast.
 */
package br.com.weldelin.jornal.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;
import br.com.weldelin.jornal.model.webservice.cmd.LoginRevalidarCmd;
import br.com.weldelin.jornal.model.webservice.cmd.PushServiceCmd;
import br.com.weldelin.jornal.model.webservice.cmd.RecuperarSenhaCmd;
import br.com.weldelin.jornal.view.GS_Stds;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.view.Nix_ViewUtils;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity extends WebServiceBaseActivity {

    /**
     * Bundle key for the feed, written in onSaveInstanceState and read back in onCreate from the
     * saved state or the launch extras.
     */
    public static final String						EXTRA_FEED = "extra_feed";

    /**
     * Each start method fills one of these slots just before startActivity. onCreate copies and
     * clears both, so each value reaches one activity instance.
     */
    private static GS_MenuFeedEntity 		paramFeed = null;
    private static Runnable							paramLoginOKAction = null;

    private GS_MenuFeedEntity						feed;

    private TextInputEditText						edEmail;
    private TextInputEditText						edSenha;

    private Runnable								loginOKAction;

    public static void startActivityForNews(Context context, GS_MenuFeedEntity feed){
        Intent in = new Intent(context, LoginActivity.class);
        paramFeed = feed;
        context.startActivity(in);
    }

    /**
     * A Runnable can't be put in Intent extras, so it travels in the static slot. It runs after a
     * login that has no feed to open.
     */
    public static void startActivityForAction(Context context, Runnable actionOnLoginOK){
        Intent in = new Intent(context, LoginActivity.class);
        paramLoginOKAction = actionOnLoginOK;
        context.startActivity(in);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The feed fits in the bundle but the Runnable doesn't, so the Runnable is parked back in
        // the static slot, where the recreated activity's onCreate takes it again.
        Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEED, feed);
        paramLoginOKAction = loginOKAction;
    }

    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null result from the helper is used as the state bundle; otherwise the feed is
        // looked up in the launch intent's extras.
        Bundle bundleState = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent(), savedInstanceState);
        if(bundleState == null)
            bundleState = getIntent().getExtras();

        setContentView(R.layout.screen_login);
        setTitle(R.string.screen_login_title);

        //recupera o feed passado por parâmetro, por isso deve parar na variável estática
        // e depois guardar na local e setar a estática como null novamente
        if(paramFeed == null){
            feed = null;
            
            // Reached on recreation or when no feed was passed. A feed saved under EXTRA_FEED is
            // restored; otherwise feed stays null and a successful login takes the action-or-toast
            // path.
            GS_MenuFeedEntity savedFeed = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(bundleState, EXTRA_FEED);
            if(savedFeed != null)
                feed = savedFeed;

        } else {
            feed = paramFeed;
            paramFeed = null;
        }

        //recupera o runnable que foi passado por parâmetro, por isso deve parar na variável estática
        // e depois guardar na local e setar a estática como null novamente
        loginOKAction = paramLoginOKAction;
        paramLoginOKAction = null;

        edEmail = (TextInputEditText)findViewById(R.id.login_email);
        edSenha = (TextInputEditText)findViewById(R.id.login_senha);

        Button btnEnviar = (Button)findViewById(R.id.btn_enviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        Button btnRecuperar = (Button)findViewById(R.id.btn_recuperar);
        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecuperarSenhaClick();
            }
        });

        setupHomeButton();
    }

    @Override
    protected int GA_screenNameResId() {
        return R.string.screen_login_title;
    }

    //================================================================================
    // Regras de input
    //================================================================================
    
    private boolean isEmailTextOK(boolean requestFieldFocus){
        // Rejects only empty text, text ending in '@', and text with more than one '@'. For
        // "a@b@c", lastIndexOf gives 3 and indexOf gives 1, so it fails; for "a@b" both give 1 and
        // it passes, clearing any earlier error.
        String text = edEmail.getText().toString();
        TextInputLayout textLayout = Nix_ViewUtils.getTextLayoutFromEditText(edEmail);
        if (text.length() == 0 || text.lastIndexOf("@") == text.length()-1 || text.lastIndexOf("@") != text.indexOf("@")) {
            textLayout.setError(getString(R.string.toast_digiteEmail));
            if (requestFieldFocus)
                edEmail.requestFocus();
            return false;
        }
        textLayout.setError(null);
        return true;
    }
    
    private boolean isSenhaTextOK(boolean requestFieldFocus){
        TextInputLayout textLayout = Nix_ViewUtils.getTextLayoutFromEditText(edSenha);
        if (edSenha.getText().toString().length() == 0) {
            textLayout.setError(getString(R.string.toast_digiteSenha));
            if (requestFieldFocus)
                edSenha.requestFocus();
            return false;
        }
        textLayout.setError(null);
        return true;
    }

    //================================================================================
    // Login
    //================================================================================

    private void onLoginClick() {
        // When the email fails, the password is still checked without taking focus, so both field
        // errors show at once while focus stays on the email.
        if(!isEmailTextOK(true)){
            isSenhaTextOK(false);
            return;
        }
        if(!isSenhaTextOK(true)){
            return;
        }
        
        Nix_ViewUtils.hideKeyboardInView(edSenha);
        
        // Orientation is locked before the progress dialog opens and the request goes out, so
        // rotation can't recreate the activity while the login is running.
        Nix_Device.lockScreenOrientation(this);
        GS_Stds.openDefaultEnviandoProgress(this, this);
        createWebServiceRequest().sendCommand(new LoginRevalidarCmd(edEmail.getText().toString(), edSenha.getText().toString()), this);
    }


    private void onRecuperarSenhaClick() {
        if(!isEmailTextOK(true)){
            return;
        }

        // Recovery needs only the email, so any earlier password error is cleared.
        TextInputLayout textLayout = Nix_ViewUtils.getTextLayoutFromEditText(edSenha);
        textLayout.setError(null);

        Nix_ViewUtils.hideKeyboardInView(edEmail);
        
        GS_Stds.openDefaultEnviandoProgress(this, this);
        createWebServiceRequest().sendCommand(new RecuperarSenhaCmd(edEmail.getText().toString()), this);
    }

    //================================================================================
    // Callbacks de WebService
    //================================================================================

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // Commands chain here. A login success may send PushServiceCmd and return, leaving the
        // screen only when that second command finishes. With no stored token, the login goes
        // straight to abreFeedOuOk. Errors are not handled in this class.
        super.webServiceDidFinishOK(request, command);
        if(command instanceof LoginRevalidarCmd){
            //manda o FCM token
            if(!GS_Configs.getStringForKey("fcm_token", "").trim().isEmpty()) {
                GS_Stds.openDefaultEnviandoProgress(this, this);
                createWebServiceRequest().sendCommand(new PushServiceCmd(false), this);
                return;
            }
            abreFeedOuOk();
        }
        if(command instanceof PushServiceCmd){
            if(feed != null) {
                abreFeedOuOk();
                feed = null;
            }
            else
                abreFeedOuOk();
        }

        if(command instanceof RecuperarSenhaCmd){
            // An empty server message falls back to the default recovery text.
            if(Nix_Utils.stringIsEmpty(request.getReturnMessage())) {
                Nix_ActivityUtils.makeLongToast(R.string.toast_recuperarSenhaOK);
            } else {
                Nix_ActivityUtils.makeLongToast(request.getReturnMessage());
            }
        }
    }

    /**
     * Ends every successful login path and always finishes the activity. With a feed, the menu
     * adapter is reloaded, and the feed opens only if the user may view feeds; otherwise a paywall
     * toast shows. Without a feed, the stored action runs once, or a login toast appears.
     */
    public void abreFeedOuOk(){
        if(feed != null){ //abre o feed e fecha a activity atual
            MenuFeedActivity.getInstance().reloadAdapter();
            if(GS_LoginManager.usuarioAtualPodeAcessarOperacao(GS_LoginManager.Operacao.VER_FEED))
                MenuFeedActivity.doActionForFeed(feed, this, false);
            else
                Nix_ActivityUtils.makeLongToast(R.string.toast_paywall_usuarioNaoAutorizado);
        } else { //fecha activity atual
            //executa o runnable se houver
            if(loginOKAction != null){
                loginOKAction.run();
                loginOKAction = null;
            }
            else
                Toast.makeText(this, R.string.toast_loginOK, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
