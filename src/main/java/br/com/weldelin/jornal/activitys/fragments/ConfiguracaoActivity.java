/*
 * Shows the app's settings as a sectioned list where the user can toggle notification options,
 * pick the do-not-disturb start and end times, refresh menu data and switch a test mode behind a
 * numeric key. onCreate loads the saved values from GS_Configs into fields. Clicks change only
 * those fields and the row text, and the save menu action sends them in a PushServiceCmd. The
 * fields are written back to GS_Configs only in webServiceDidFinishOK once that command succeeds,
 * while the test-mode flag is written as soon as a correct key is typed. ListAdapter builds a
 * fixed set of ItemConfiguracao rows and draws their status from the stored values, not from the
 * activity's fields.
 */
package br.com.weldelin.jornal.activitys.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuConfiguracaoManager;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.helpers.TestUtils;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.ConfiguracaoCmd;
import br.com.weldelin.jornal.model.webservice.cmd.PushServiceCmd;

import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;

/**
 * Listens to clicks on its own list; the result of the save request comes back through the web
 * service callbacks inherited from WebServiceBaseActivity.
 */
public class ConfiguracaoActivity extends WebServiceBaseActivity implements AdapterView.OnItemClickListener {
    private ListAdapter listAdapter;

    private ListView listView;
    /**
     * Boxed flags filled in onCreate; the toggle branches in onItemClick unbox them, so they must
     * be loaded before any click is handled.
     */
    private Boolean modoTeste;
    /**
     * Four-digit key shown in the test-mode prompt, always between 1000 and 9999 after geraChave
     * runs.
     */
    private int chaveTeste;
    private Boolean naoPerturbe;
    private Boolean receberNotificacoes;
    /**
     * Start and end of the do-not-disturb window as HH:mm text, the same format alteraHora
     * produces; onCreate replaces these initial values with the stored ones.
     */
    private String naoPerturbeDas = "00:00";
    private String naoPerturbeAte = "00:00";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain a ListView with id list, which receives this adapter and click
        // listener below.
        setContentView(R.layout.feedpager_feedlist);
        setTitle(R.string.activity_configuracao_title);
        setupHomeButton();

        listView = (ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listAdapter = new ListAdapter(this);
        listView.setAdapter(listAdapter);

        // Clicks edit only these in-memory copies; apart from test mode, nothing is stored again
        // until saving succeeds.
        receberNotificacoes  = GS_Configs.getBooleanForKey("config_receber_notificacao", false);
        naoPerturbe = GS_Configs.getBooleanForKey("config_nao_perturbe", false);
        naoPerturbeDas = GS_Configs.getStringForKey("config_nao_perturbe_das","00:00");
        naoPerturbeAte = GS_Configs.getStringForKey("config_nao_perturbe_ate","00:00");
        modoTeste = GS_Configs.getBooleanForKey("config_modo_teste", false);

        // A key exists from the start, so the first test-mode prompt can show it.
        geraChave();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id must match the case in onOptionsItemSelected.
        MenuItem menuItem = menu.add(0, ItemConfiguracao.ACAO_SALVAR, 0, R.string.def_salvar);
        menuItem.setIcon(R.drawable.ic_done_white_24dp);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case ItemConfiguracao.ACAO_SALVAR:

                // Sends the current field values, including toggles and times changed on this
                // screen but never saved.
                PushServiceCmd cmd = new PushServiceCmd(false);


                cmd.setNaoPerturbe(naoPerturbe);
                cmd.setNaoPerturbeIni(naoPerturbeDas);
                cmd.setNaoPerturbeEnd(naoPerturbeAte);
                cmd.setReceberNotificacoes(receberNotificacoes);


                    // The result arrives in webServiceDidFinishOK, and this class writes the
                    // fields to GS_Configs only there.
                    createWebServiceRequest().sendCommand(cmd, this);

                // Returning true consumes the event, so the base class does not also handle the
                // save item.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void geraChave(){
        //a chave precisa ter quatro dígitos (maior que 999)
        chaveTeste = 0;
        // Keeps drawing until the parsed value has four significant digits, so a candidate such as
        // "0042", which parses to 42, is rejected and drawn again, while "5831" ends the loop.
        while(chaveTeste <= 999){
            chaveTeste = Integer.parseInt(Nix_Utils.randomString(4, "0123456789"));
        }
    }

    // ================================================================
    // >> onItemClick
    //=================================================================
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order in which the ListAdapter constructor added the rows.
        ItemConfiguracao item = listAdapter.getItem(position);


        // The row's status text is changed directly, so the click shows at once, before any save.
        final TextView acaoView = (TextView) view.findViewById(R.id.acao);


        String textoAtiva = getString(R.string.activity_configuracao_ativa);
        String textoDesativa = getString(R.string.activity_configuracao_desativa);

        // Rows that carry a Runnable, such as the test notification row, skip the action switch
        // entirely.
        if (item.getRunnableAction() != null)
        {
            // item com ação runnable
            item.getRunnableAction().run();
        }
        else
        {
            switch (item.getAcao())
            {
                case ItemConfiguracao.ACAO_NONE:
                {
                    // Title rows and rows without an action end up here and only log the click.
                    Nlog.a("Clicou em uma ação none:" + item.getTexto());

                    break;
                }

                // The stored timestamp is cleared first, so the fetch that follows does not start
                // from the last saved value.
                case ItemConfiguracao.ACAO_ATUALIZAR:
                {

                    // limpar o último timestamp de atualização

                    GS_Configs.setIntForKey("last_menu_timestamp", 0);

                    // atualizar dados
                    MenuConfiguracaoManager.getInstance().buscarMenuAndConfiguracao(this);

                    break;
                }

                // Flips only the field and the label; the new value reaches the server and storage
                // only after Save succeeds.
                case ItemConfiguracao.ACAO_RECEBER_NOTIFICACOES:
                {
                    if (receberNotificacoes) {
                        receberNotificacoes = false;
                        acaoView.setText(textoDesativa);


                    }
                    else {
                        receberNotificacoes = true;

                        acaoView.setText(textoAtiva);
                    }


                    break;
                }

                // Same toggle pattern; getView reads GS_Configs, so if this row is rebuilt before
                // saving it shows the stored value again, not the field.
                case ItemConfiguracao.ACAO_NAO_PERTURBE:
                {
                    if (naoPerturbe) {
                        naoPerturbe = false;
                        acaoView.setText(textoDesativa);

                    }
                    else {
                        naoPerturbe = true;

                        acaoView.setText(textoAtiva);
                    }

                    break;

                }
                // Both time rows share alteraHora; the key passed decides which field gets the
                // chosen time.
                case ItemConfiguracao.ACAO_NAO_PERTURBE_DAS:
                {

                    alteraHora(acaoView, "config_nao_perturbe_das");
                    break;
                }

                case ItemConfiguracao.ACAO_NAO_PERTURBE_ATE:
                {

                    alteraHora(acaoView, "config_nao_perturbe_ate");
                    break;
                }
                case ItemConfiguracao.ACAO_MODO_TESTE:
                {
                    // Runs when the user confirms the key dialog; it reads chaveTeste at that
                    // moment, not when the dialog was built.
                    Nix_AlertUtils.OnAlertEditListener listener = new Nix_AlertUtils.OnAlertEditListener() {
                        @Override
                        public void onEditAlertOKClick(String editTextValue) {



                            String textoAtiva = getString(R.string.activity_configuracao_ativa);
                            String textoDesativa = getString(R.string.activity_configuracao_desativa);

                            // valor digitado inválido é ignorado
                            int valorDigitado;
                            // Input that is not a number, such as an empty string or letters, ends
                            // silently without changing the mode or the key.
                            try {
                                valorDigitado = Integer.parseInt(editTextValue);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // The expected answer is the displayed key XORed with a fixed nonzero
                            // constant, so typing the displayed key itself never matches.
                            if (valorDigitado == (chaveTeste ^ 0xe8e)){

                                // Unlike the notification settings, test mode is stored at once,
                                // with no server request.
                                if (modoTeste) {
                                        GS_Configs.setBooleanForKey("config_modo_teste", false);
                                        modoTeste = false;

                                        acaoView.setText(textoDesativa);

                                    }
                                    else {
                                        GS_Configs.setBooleanForKey("config_modo_teste", true);
                                        modoTeste = true;
                                        acaoView.setText(textoAtiva);
                                    }


                                    // A fresh key after each success means the next prompt shows a
                                    // new key and the previous answer no longer matches.
                                    geraChave();

                            }

                        }

                        @Override
                        public boolean editAlertShouldHaveCancelButton() {
                            return true;
                        }

                        @Override
                        public void onEditAlertCancelClick() {

                        }

                    };


                    Nix_AlertUtils.OnAlertCustomize listenerCustom = new Nix_AlertUtils.OnAlertCustomize() {
                        @Override
                        public void customizeEdit(TextInputEditText editText) {

                        }
                    };
                    // The prompt text includes the current key; the dialog starts with an empty
                    // field.
                    Nix_AlertUtils.showEditAlert(this, "Digite a chave para: " +
                                    chaveTeste ,
                            "Chave", "", listener,listenerCustom);

                    break;
                }
            }
        }
    }
    /**
     * Opens a 24-hour time picker set to the current clock time, not the saved value. show()
     * returns without waiting for the user, so the returned string is the row's text before any
     * choice; onTimeSet updates the row and the field later.
     */
    public String alteraHora (final TextView acaoView, final String keyReferencia)
    {


        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(ConfiguracaoActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // Zero-padded to HH:mm; for example hour 9 and minute 5 become "09:05", the same
                // shape as the "00:00" default.
                String hora = "" + String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);

                acaoView.setText(hora);
                // Callers pass exactly these literals; any other key updates only the label, not a
                // field.
                if (keyReferencia == "config_nao_perturbe_das")
                    naoPerturbeDas = hora;
                if (keyReferencia == "config_nao_perturbe_ate")
                    naoPerturbeAte = hora;


            }
        }, hour, minute, true);

        mTimePicker.show();

        return ""+ acaoView.getText();



    }

    // ================================================================
    // >> webServiceDidFinishOK
    //=================================================================
    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request,
                                      Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
    {
        // The base class handles the response first, before this screen stores anything or closes.
        super.webServiceDidFinishOK(request, command);

        // Storing only on success keeps GS_Configs in line with what was last sent successfully.
        if (command instanceof PushServiceCmd)
        {
            // salvar as configurações de notificação enviadas
            GS_Configs.setBooleanForKey("config_nao_perturbe", naoPerturbe);
            GS_Configs.setStringForKey("config_nao_perturbe_das", naoPerturbeDas);
            GS_Configs.setStringForKey("config_nao_perturbe_ate", naoPerturbeAte);
            GS_Configs.setBooleanForKey("config_receber_notificacao", receberNotificacoes);
        }
        else
        {
            // Every other command, ConfiguracaoCmd included, reloads the feed menu through its
            // shared instance.
            MenuFeedActivity.getInstance().reloadAdapterSetFirst();
        }

        if (command instanceof ConfiguracaoCmd)
        {
            // A ConfiguracaoCmd also gets a toast and closes this screen, after the reload in the
            // else branch above.
            Toast.makeText(this, R.string.alert_dadosAtualizados, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // ================================================================
    // >> ListAdapter
    //=================================================================
    public static class ListAdapter extends ArrayAdapter<ItemConfiguracao>
    {
        /**
         * Passes 0 as the layout resource; getView is overridden and inflates its own layouts, so
         * ArrayAdapter never inflates that resource.
         */
        public ListAdapter(final Context context)
        {
            super(context, 0);

            // ações da configuração
            addItem(R.string.activity_configuracao_geral, ItemConfiguracao.EXIBICAO_TITULO);
            // Rows are added in display order, and onItemClick finds them by this position.
            addItem(R.string.activity_configuracao_geral_atualizar, R.string.activity_configuracao_geral_atualizar_sub,
                    ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_ATUALIZAR);

            addItem(R.string.activity_configuracao_notificacoes, ItemConfiguracao.EXIBICAO_TITULO);
            // ACAO_NONE is 0 and is passed here as the subtitle resource, so addItem stores a null
            // subtitle and getView hides the detail line.
            addItem(R.string.activity_configuracao_notificacoes_receber, ItemConfiguracao.ACAO_NONE,
                    ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_RECEBER_NOTIFICACOES);
            addItem(R.string.activity_configuracao_notificacoes_nao_perturbe, ItemConfiguracao.ACAO_NONE,
                    ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_NAO_PERTURBE);
            addItem(R.string.activity_configuracao_notificacoes_nao_perturbe_das, ItemConfiguracao.ACAO_NONE,
                    ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_NAO_PERTURBE_DAS);

            addItem(R.string.activity_configuracao_notificacoes_nao_perturbe_ate, ItemConfiguracao.ACAO_NONE,
                   ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_NAO_PERTURBE_ATE);

            addItem(R.string.activity_configuracao_avancado, ItemConfiguracao.EXIBICAO_TITULO);
            addItem(R.string.activity_configuracao_avancado_modo_teste, ItemConfiguracao.ACAO_NONE,
                    ItemConfiguracao.EXIBICAO_ITEM, ItemConfiguracao.ACAO_MODO_TESTE);


            // se tiver modo teste habilitado criar itens para teste
            if (TestUtils.TEST_ENABLED)
            {
                // A null subtitle and ACAO_NONE make this a plain section header.
                addItem("TESTES", null, ItemConfiguracao.EXIBICAO_TITULO, ItemConfiguracao.ACAO_NONE);
                // This row has no action code; clicking it runs the Runnable, which sends two test
                // notifications.
                addItem("Criar notificações de teste", null, ItemConfiguracao.EXIBICAO_ITEM,
                        ItemConfiguracao.ACAO_NONE,
                        new Runnable() {
                            @Override
                            public void run() {
                                // notificação para abrir URL
                                TestUtils.sendNotification(context, "Abre o site Exemplo", "EXEMPLO", "https://www.exemplo.example",
                                        null, null, false);

                                TestUtils.sendNotification(context, "Abre o site do Google", "GOOGLE", "https://www.google.com.br",
                                        null, null, false);
                            }
                        });
            }
        }

        // ================================================================
        // >> addItem
        //=================================================================
        public void addItem(final int resTexto, final int resSubTexto, final int tipoExibicao, final int acao)
        {
            // A subtitle resource of 0 means no subtitle; for example addItem(R.string.x, 0, type,
            // action) stores null as the subtitle.
            addItem(getContext().getString(resTexto), resSubTexto != 0 ? getContext().getString(resSubTexto) : null, tipoExibicao, acao);
        }

        // ================================================================
        // >> addItem
        //=================================================================
        public void addItem(final int resTexto, final int tipoExibicao)
        {
            // Short form for section titles: no subtitle and no action.
            addItem(getContext().getString(resTexto), null, tipoExibicao, ItemConfiguracao.ACAO_NONE);
        }

        // ================================================================
        // >> addItem
        //=================================================================
        public void addItem(final String texto, final String subTexto, final int tipoExibicao, final int acao)
        {
            // Delegates with a null Runnable, so these rows are handled by their action code.
            addItem(texto, subTexto, tipoExibicao, acao, null);
        }

        // ================================================================
        // >> addItem
        //=================================================================
        public void addItem(final String texto, final String subTexto, final int tipoExibicao, final int acao,
                            final Runnable runnable)
        {
            // Every overload ends here, and each call adds exactly one row to the adapter.
            ItemConfiguracao item = new ItemConfiguracao();
            item.setTexto(texto);
            item.setSubTexto(subTexto);
            item.setTipoExibicao(tipoExibicao);
            item.setAcao(acao);
            item.setRunnableAction(runnable);

            add(item);
        }

        // ================================================================
        // >> getView
        //=================================================================
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each of the two known display types inflates a fresh view; the layout depends on the
            // row's type.
            ItemConfiguracao item = getItem(position);
            View view = convertView;

            switch (item.getTipoExibicao()) {
                case ItemConfiguracao.EXIBICAO_TITULO:
                    view = View.inflate(getContext(), R.layout.list_configuracao_title, null);
                    break;

                case ItemConfiguracao.EXIBICAO_ITEM:
                    view = View.inflate(getContext(), R.layout.list_item_title_subtitle, null);

                    TextView detalheView = (TextView) view.findViewById(R.id.detail);

                    // A null subtitle hides the detail line instead of leaving it empty.
                    if (item.getSubTexto() != null)
                    {
                        detalheView.setText(item.getSubTexto());
                    }
                    else
                    {
                        detalheView.setVisibility(View.GONE);
                    }


                    String textoAtiva = getContext().getString(R.string.activity_configuracao_ativa);
                    String textoDesativa = getContext().getString(R.string.activity_configuracao_desativa);

                    TextView acaoView = (TextView) view.findViewById(R.id.acao);


                    // Status text comes from GS_Configs, so it shows the last saved value, not the
                    // activity's unsaved fields.
                    switch (item.getAcao()) {

                        case ItemConfiguracao.ACAO_RECEBER_NOTIFICACOES:

                            // The same default as onCreate, so the row shows what saving sends.
                            if (GS_Configs.getBooleanForKey("config_receber_notificacao", false))
                                acaoView.setText(textoAtiva);
                            else
                                acaoView.setText(textoDesativa);
                            break;

                        case ItemConfiguracao.ACAO_NAO_PERTURBE:

                            if (GS_Configs.getBooleanForKey("config_nao_perturbe"))
                                acaoView.setText(textoAtiva);
                            else
                                acaoView.setText(textoDesativa);
                            break;

                        case ItemConfiguracao.ACAO_MODO_TESTE:

                            if (GS_Configs.getBooleanForKey("config_modo_teste"))
                                acaoView.setText(textoAtiva);
                            else
                                acaoView.setText(textoDesativa);
                            break;



                        // Uses the same "00:00" default as onCreate, so an unset time reads the
                        // same in the row and in the field.
                        case ItemConfiguracao.ACAO_NAO_PERTURBE_DAS:

                            String notificacaoNaoPerturbeDas = GS_Configs.getStringForKey("config_nao_perturbe_das","00:00");
                                acaoView.setText(notificacaoNaoPerturbeDas);
                            break;

                        case ItemConfiguracao.ACAO_NAO_PERTURBE_ATE:

                            String notificacaoNaoPerturbeAte = GS_Configs.getStringForKey("config_nao_perturbe_ate","00:00");
                                acaoView.setText(notificacaoNaoPerturbeAte);
                            break;


                    }

                    break;
            }

            // Both row layouts must contain a label TextView, since every row sets its text here.
            TextView labelView = (TextView) view.findViewById(R.id.label);
            labelView.setText(item.getTexto());

            return view;
        }
    }


    // ================================================================
    // >> ItemConfiguracao
    //=================================================================
    public static class ItemConfiguracao
    {
        /**
         * Action codes; ACAO_SALVAR serves as the toolbar menu item id and is never used for a
         * list row.
         */
        public static final int ACAO_NONE = 0;
        public static final int ACAO_ATUALIZAR = 1;
        public static final int ACAO_RECEBER_NOTIFICACOES = 2;
        public static final int ACAO_NAO_PERTURBE = 3;
        public static final int ACAO_NAO_PERTURBE_DAS = 4;
        public static final int ACAO_NAO_PERTURBE_ATE = 5;
        public static final int ACAO_SALVAR = 6;
        public static final int ACAO_MODO_TESTE = 7;


        /**
         * Display types that choose the row layout in getView.
         */
        public static final int EXIBICAO_TITULO = 1;
        public static final int EXIBICAO_ITEM = 2;
        

        private int acao;

        private int tipoExibicao;
        private String texto;
        private String subTexto;
        private int valor;
        /**
         * When set, onItemClick runs this instead of dispatching on acao.
         */
        private Runnable runnableAction;

        public int getAcao() {
            return acao;
        }
        public void setAcao(int acao) {
            this.acao = acao;
        }
        public int getTipoExibicao() {
            return tipoExibicao;
        }
        public void setTipoExibicao(int tipoExibicao) {
            this.tipoExibicao = tipoExibicao;
        }
        public String getTexto() {
            return texto;
        }
        public void setTexto(String texto) {
            this.texto = texto;
        }
        public String getSubTexto() {
            return subTexto;
        }
        public void setSubTexto(String subTexto) {
            this.subTexto = subTexto;
        }
        public int getValor() {
            return valor;
        }
        public void setValor(int valor) {
            this.valor = valor;
        }
        public Runnable getRunnableAction() {
            return runnableAction;
        }
        public void setRunnableAction(Runnable runnableAction) {
            this.runnableAction = runnableAction;
        }
    }

}
