package br.com.weldelin.jornal;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;

import org.robolectric.shadows.ShadowDialog;

import hospedeiro.Telefone;

/** The user's finger on the app's lists, and what the last alert says. */
public class Toque {

    /** Taps the row of that article in a feed list on screen, once the list shows it. */
    public static void noticia(final Activity tela, final int idExterno) {
        final ListView[] lista = new ListView[1];
        final int[] posicao = new int[1];
        Telefone.esperar(() -> procurar(tela.getWindow().getDecorView(), idExterno, lista, posicao));
        lista[0].performItemClick(null, posicao[0], posicao[0]);
        Telefone.esperarLooper();
    }

    private static boolean procurar(View v, int idExterno, ListView[] lista, int[] posicao) {
        if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() != null) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                Object item = l.getAdapter().getItem(i);
                if (item instanceof GS_MenuFeedEntity && Integer.valueOf(idExterno).equals(((GS_MenuFeedEntity) item).getId_externo())) {
                    lista[0] = l;
                    posicao[0] = i;
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (procurar(((ViewGroup) v).getChildAt(i), idExterno, lista, posicao)) return true;
            }
        }
        return false;
    }

    /** Taps the entry of the main screen's menu with that title. */
    public static void menu(Activity principal, String titulo) {
        ListView menu = principal.findViewById(R.id.list_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (titulo.equals(((GS_MenuFeedEntity) menu.getAdapter().getItem(i)).getTitulo())) {
                menu.performItemClick(null, i, i);
                Telefone.esperarLooper();
                return;
            }
        }
        throw new AssertionError("menu sem " + titulo);
    }

    /** The message of the alert on screen, or null when none shows. */
    public static String alerta() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView msg = d.findViewById(android.R.id.message);
        return msg == null ? null : msg.getText().toString();
    }
}
