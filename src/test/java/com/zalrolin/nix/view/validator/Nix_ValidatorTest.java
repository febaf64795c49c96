/*
 * Robolectric tests that build a small form in a bare AppCompat activity, register its fields with
 * Nix_Validator and check what validate() reports. The first test checks several things: the error
 * text set on each TextInputLayout, focus moving to the first failing field, and a toast for a
 * checkbox that has no layout. It also checks that a CPF is cleaned when focus leaves its field,
 * and that the form passes once the values are corrected. The second test uses view-less date
 * fields and checks the bound-specific message and that re-adding a field by name reuses it.
 */
package com.zalrolin.nix.view.validator;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.R;
import com.zalrolin.nix.view.Nix_ViewUtils;
import com.zalrolin.nix.view.validator.Nix_Validator.Nix_ValidatorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Form validation with its messages on the fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_ValidatorTest {

    /**
     * Minimal host activity for the form views.
     */
    public static class Tela extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is already in effect for the activity
            // and for the Material views the test creates from its context.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Wraps a new edit text in its own TextInputLayout and adds that layout to the form. The hint
     * given here is what the validator later reports as the field's name: the test expects "Nome"
     * back from getName().
     */
    private static TextInputEditText campo(LinearLayout form, String dica) {
        Context c = form.getContext();
        TextInputLayout layout = new TextInputLayout(c);
        TextInputEditText edit = new TextInputEditText(c);
        layout.addView(edit);
        layout.setHint(dica);
        form.addView(layout);
        return edit;
    }

    private static String erro(TextInputEditText edit) {
        // String.valueOf turns a cleared (null) error into the text "null", which is how the final
        // assertion checks that the error was removed.
        return String.valueOf(Nix_ViewUtils.getTextLayoutFromEditText(edit).getError());
    }

    @Test
    public void formularioMostraErrosFocaOPrimeiroEAceitaCorrigido() {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        LinearLayout form = new LinearLayout(tela);
        TextInputEditText nome = campo(form, "Nome");
        TextInputEditText email = campo(form, "E-mail");
        TextInputEditText cpf = campo(form, "CPF");
        CheckBox termos = new CheckBox(tela);
        form.addView(termos);
        tela.setContentView(form);

        Nix_Validator v = new Nix_Validator();
        // Name: required, ALFABETO_BR, 3 to 40 characters. E-mail: required. CPF: optional and
        // kept to inspect later. Terms checkbox: required with type ANY and given the explicit
        // name "Termos".
        v.addField(nome, Nix_ValidatorType.ALFABETO_BR, true, 3, 40);
        v.addField(email, Nix_ValidatorType.EMAIL, true);
        Nix_ValidatorField fCpf = v.addField(cpf, Nix_ValidatorType.CPF_CNPJ_NUM, false);
        v.addField(termos, "Termos", Nix_ValidatorType.ANY, true);
        // Focus starts on the e-mail field so that finding it on nome afterwards shows that
        // validate moved focus to the first failing field.
        email.requestFocus();

        // "Al" has 2 characters, one short of the minimum of 3, and "ana@" has no domain, so both
        // fields must fail.
        nome.setText("Al");
        email.setText("ana@");
        assertFalse(v.validate());
        assertEquals("Nome", v.getForField(nome).getName());
        assertEquals("Mínimo de 3 caracteres", erro(nome));
        assertEquals("Formato inválido", erro(email));
        assertTrue(nome.isFocused());
        // The unchecked checkbox has no TextInputLayout to carry an error, and its message is
        // expected as a toast in the form name:message.
        assertEquals("Termos:Campo obrigatório", ShadowToast.getTextOfLatestToast());

        // Focus goes into the CPF field and then away; on leaving, the test expects the
        // punctuation stripped (123.456.789-09 becomes 12345678909) and the field marked valid and
        // recognised as a CPF.
        cpf.requestFocus();
        cpf.setText("123.456.789-09");
        email.requestFocus();
        assertEquals("12345678909", cpf.getText().toString());
        assertTrue(fCpf.isValidOK() && fCpf.isCPF());

        nome.setText("Ana");
        email.setText("ana@exemplo.com.br");
        termos.setChecked(true);
        assertTrue(v.validate());
        assertEquals("null", erro(nome));
    }

    @Test
    public void dataForaDoIntervaloTemMensagemPropria() {
        Calendar c = Calendar.getInstance();
        // 1 January 2021 is the bound; the value 31/12/2020 is one day earlier.
        c.set(2021, Calendar.JANUARY, 1);
        Nix_Validator v = new Nix_Validator(false);
        // The date is given as text with no view behind it, and the single date after the required
        // flag is treated as the minimum, so validation fails with the minimum-date message.
        Nix_ValidatorField data = v.addDateField("31/12/2020", "Data", Nix_ValidatorType.DATE_BR, true, c.getTime());
        assertFalse(v.validate());
        assertEquals("Data anterior à mínima permitida", data.getError());
        // Adding a field with the same name returns the same field object; here null comes before
        // the date, so the date moves to the other bound and 31/12/2020 now passes.
        assertSame(data, v.addDateField("31/12/2020", "Data", Nix_ValidatorType.DATE_BR, true, null, c.getTime()));
        assertTrue(v.validate());
    }
}
