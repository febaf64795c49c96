/*
 * Base activity for screens that call web services. It shows the action bar title and makes the
 * home button finish the activity. On every start it reports a screen view to Firebase Analytics
 * when a subclass supplies a screen-name resource. It also logs failed web-service commands.
 * Subclasses override GA_screenNameResId, and 0 turns reporting off.
 */
package br.com.weldelin.jornal.activitys.genericas;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import br.com.weldelin.jornal.firebase.FBA_Helper;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.activity.Nix_WebServiceBaseAppCompatActivity;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

public class WebServiceBaseActivity extends Nix_WebServiceBaseAppCompatActivity {

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Set here so that onStart, which runs after onCreate, can use it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen reports it again.
        String screenName = GA_screenNameString();
        if (screenName != null) {
            FBA_Helper.sendScreenView(screenName, firebaseAnalytics);
        }
    }

    /**
     * Turns the id from GA_screenNameResId into text. An id of 0 gives null, which onStart takes
     * as no report.
     */
    protected String GA_screenNameString() {
        if (GA_screenNameResId() == 0) return null;
        return getString(GA_screenNameResId());
    }

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Shows the up arrow; onOptionsItemSelected handles a tap on it.
     */
    public void setupHomeButton() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest commandRequest, int statusType) {
        super.webServiceDidFinishWithError(commandRequest, statusType);
        Nlog.a("Error on CMD:"+commandRequest.getCommand().getClass().getSimpleName() + "\nfor url: "+ commandRequest.getRequest().getUrl());
    }

    /**
     * Default of 0 means no screen-view reporting.
     */
    protected int GA_screenNameResId() {
        return 0;
    }
}
