package br.com.weldelin.jornal.activitys.genericas;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that send no web service request (the request screens extend
 * WebServiceBaseActivity).
 */
public class BaseActivity extends AppCompatActivity {
}
