/*
 * Ties this app build to the NH variant of the shared journal application and exposes that shared
 * singleton cast to this type.
 */
package br.com.weldelin.nhjornal;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.geral.GS_Configs;

@SuppressWarnings("unused")
public class App extends JornalApp {

    public static App getInstance() {
        return (App) singleton;
    }

    @Override
    protected void initVersao() {
        appAtual = GS_Configs.VersaoAppAtual.NH;
    }
}
