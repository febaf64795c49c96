package com.zalrolin.nix.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.R;
import com.zalrolin.nix.view.fontdrawable.NixFD_IconicFontDrawable;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_FontAwesomeIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** L7: font icons, segmented buttons, centred radio image, date picker and the edit alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_ViewsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconeDaFonteDesenhaOGlifoDentroDoEspaco() {
        NixFD_IconicFontDrawable icone = new NixFD_IconicFontDrawable(NixFD_FontAwesomeIcon.SHARE_ALT);
        icone.setIconPadding(4);
        icone.setIntrinsicWidth(40);
        icone.setIntrinsicHeight(40);
        icone.setIconColor(0xFFFF0000);
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icone.setBounds(0, 0, icone.getIntrinsicWidth(), icone.getIntrinsicHeight());
        icone.draw(new Canvas(bmp));

        int vermelhos = 0, foraDoEspaco = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                int p = bmp.getPixel(x, y);
                if (p == 0xFFFF0000) vermelhos++;
                if (p != 0 && (x < 3 || y < 3 || x > 36 || y > 36)) foraDoEspaco++;
            }
        }
        assertTrue("pixels of the glyph: " + vermelhos, vermelhos > 150);
        assertEquals(0, foraDoEspaco);
    }

    @Test
    public void segmentosMudamDeCorQuandoMarcados() {
        Nix_SegmentedRadioGroup grupo = new Nix_SegmentedRadioGroup(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) grupo.addView(new RadioButton(grupo.getContext()));
        grupo.onFinishInflate();
        RadioButton primeiro = (RadioButton) grupo.getChildAt(0);
        int solto = ((GradientDrawable) primeiro.getBackground().getCurrent()).getColor().getDefaultColor();
        primeiro.setChecked(true);
        int marcado = ((GradientDrawable) primeiro.getBackground().getCurrent()).getColor().getDefaultColor();
        assertNotEquals(solto, marcado);
    }

    @Test
    public void radioCentralizadoLeOBotaoDoEstilo() {
        Nix_CenteredRadioImageButton botao = new Nix_CenteredRadioImageButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.button, "@drawable/ic_close_black_48dp").build());
        assertNotNull(botao.image);
        assertEquals(48, botao.image.getIntrinsicWidth());
    }

    @Test
    public void seletorDeDataViraOAno() {
        Nix_DatePicker picker = new Nix_DatePicker(RuntimeEnvironment.getApplication());
        picker.getCalendar().set(2024, Calendar.DECEMBER, 31);
        picker.findViewById(R.id.date_plus).performClick();
        assertEquals("1", ((TextView) picker.findViewById(R.id.date_display)).getText().toString());
        assertEquals("Jan", ((TextView) picker.findViewById(R.id.month_display)).getText().toString());
        assertEquals("2025", ((TextView) picker.findViewById(R.id.year_display)).getText().toString());
    }

    public static class Tela extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void alertaDeEdicaoDevolveOTextoDigitado() {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        final String[] digitado = {null};
        Nix_AlertUtils.showEditAlert(tela, 0, 0, "velho", new Nix_AlertUtils.OnAlertEditListener() {
            public void onEditAlertOKClick(String text) { digitado[0] = text; }
            public void onEditAlertCancelClick() { digitado[0] = "cancelado"; }
            public boolean editAlertShouldHaveCancelButton() { return true; }
        });
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText campo = alerta.findViewById(R.id.txt_texto);
        assertEquals("velho", campo.getText().toString());
        assertEquals("Novo valor", String.valueOf(Nix_ViewUtils.getTextLayoutFromEditText(campo).getHint()));
        assertEquals("Cancelar", alerta.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        campo.setText("novo");
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("novo", digitado[0]);
    }
}
