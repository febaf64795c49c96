/*
 * Lists digital editions in a swipeable pager with a depth transform, one page per edition showing
 * its date, cover and an action button. The first start fetches the list with EdicaoListaCmd.
 * Later starts, and a logout reported by the login manager, rebuild the pager from the list
 * already held, keeping the last selected page. The button opens the reader when the edition is in
 * the local database or the user may read digital editions; otherwise it starts an in-app purchase
 * through GS_BillingModel and opens the reader once the purchase is handled or reported as already
 * bought. The options menu holds one login/logout item, refreshed on every rebuild.
 */
package br.com.weldelin.jornal.activitys;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.geral.GS_BillingModel;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;
import br.com.weldelin.jornal.model.webservice.cmd.EdicaoListaCmd;
import br.com.weldelin.jornal.model.webservice.objs.EdicaoWS;
import br.com.weldelin.jornal.view.GS_Stds;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.viewpager.Nix_DepthPageTransformer;
import com.zalrolin.nix.view.viewpager.Nix_TransformableViewPager;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EdicaoDigitalActivity extends WebServiceBaseActivity implements ViewPager.OnPageChangeListener, GS_LoginManager.OnLogoutListener {

    /**
     * Id of the single login/logout menu item, matched in onOptionsItemSelected.
     */
    private static final int ACTION_LOGIN_LOGOUT_ID = 100;

    public static final String EXTRA_LAST = "extra_last";

    /**
     * Request code for the purchase intent sender; the fragment's onActivityResult acts only on
     * results carrying this code.
     */
    public static final int REQUEST_CODE_COMPRAR = 2012;

    private List<EdicaoWS> listaEdicoes;
    private Nix_TransformableViewPager viewPager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is read from the login manager each time the menu is built. reloadAdapter
        // calls invalidateOptionsMenu so the text is rebuilt after the login state changes.
        MenuItem item = menu.add(Menu.NONE, ACTION_LOGIN_LOGOUT_ID, 0, GS_LoginManager.getLoginLogoutText());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != ACTION_LOGIN_LOGOUT_ID) {
            return super.onOptionsItemSelected(item);
        }
        // This activity is passed as the logout listener, so a logout lands in onLogoutOK and the
        // pages redraw their button text.
        GS_LoginManager.getInstance().showLoginLogoutOptionForActivity(this, this);
        return true;
    }

    @Override
    protected int GA_screenNameResId() {
        return R.string.activity_edicaodigital_title;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selected position is saved, not the edition list; a new instance starts with
        // buscouWeb false and fetches the list again.
        if(viewPager!=null)
            outState.putInt(EXTRA_LAST, ultimoSelecionado);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        // Bundle.getInt gives 0 when the key is absent.
        ultimoSelecionado = savedInstanceState.getInt(EXTRA_LAST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras come from the intent, or from saved state on recreation. If the bundle exists but
        // lacks EXTRA_LAST, getInt returns 0 and the first page is chosen instead of the last one.
        Bundle intentExtras = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent(), savedInstanceState);
        if(intentExtras != null) {
            ultimoSelecionado = intentExtras.getInt(EXTRA_LAST);
        }
        setContentView(R.layout.activity_edicaodigital);
        viewPager = (Nix_TransformableViewPager)findViewById(R.id.container);
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageTransformer(true, new Nix_DepthPageTransformer());

        setTitle(R.string.activity_edicaodigital_title);
        setupHomeButton();
    }

    /**
     * An instance field, so it starts false in every new activity instance and the list is fetched
     * again after recreation.
     */
    private boolean buscouWeb = false;

    @Override
    protected void onStart() {
        super.onStart();

        if(!buscouWeb) {
            GS_Stds.openDefaultBuscandoProgress(this, this);
            createWebServiceRequest().sendCommand(new EdicaoListaCmd(), this);
            buscouWeb = true;
        } else {
            // If the list has not arrived yet, nothing is drawn, because reloadAdapter returns
            // while listaEdicoes is null.
            reloadAdapter(ultimoSelecionado);
        }
    }

    private void reloadAdapter(int itemPos) {
        // Runs before the null check so the login/logout text refreshes even when no list is
        // loaded.
        invalidateOptionsMenu();

        if(listaEdicoes == null)
            return;

        // A new adapter is built each time, so every page's fragment is created again and rereads
        // the database and login state for its button text.
        EdicaoAdapter adapter = new EdicaoAdapter(getSupportFragmentManager(), listaEdicoes);
        viewPager.setAdapter(adapter);
        // false jumps straight to the kept page without the scroll animation.
        viewPager.setCurrentItem(itemPos, false);
    }

    //GS_LoginManager.OnLogoutListener
    @Override
    public void onLogoutOK() {
        reloadAdapter(ultimoSelecionado);
    }

    //OnPageChangeListener
    private int ultimoSelecionado = -1;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        ultimoSelecionado = position;
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest webServiceRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        super.webServiceDidFinishOK(webServiceRequest, command);

        if(command instanceof EdicaoListaCmd) {
            listaEdicoes = ((EdicaoListaCmd)command).getListEdicao();
            if(ultimoSelecionado != -1) {
                reloadAdapter(ultimoSelecionado);
            } else {
                // For example, with 5 editions and no earlier choice the pager opens at position
                // 4, the last item.
                reloadAdapter(listaEdicoes.size() - 1);
            }
        }

    }

    // fragment de edicao
    public static class EdicaoFragment extends Fragment implements Button.OnClickListener {
        /**
         * Bundle key under which onSaveInstanceState stores the edition and onCreateView reads it
         * back.
         */
        public static final String EXTRA_EDICAO = "extra_edicao";

        private EdicaoWS edicao;

        public EdicaoFragment() {
            super();
        }

        public void setEdicao(EdicaoWS edicao) {
            this.edicao = edicao;
        }

        @Override
        public void onClick(View v) {
            try {
                // An edition without a code gets a warning and nothing else, since the database
                // lookup and the product id both depend on the code.
                if(Nix_Utils.stringIsEmpty(edicao.getCodigoEdicao())) {
                    Nix_AlertUtils.showWarningAlert(this.getContext(), R.string.warn_edicaoInvalida, null);
                    return;
                }
                GS_EdicaoDao edicaoDao = GS_EdicaoDao.getInstance();
                // A local database record for this code opens the reader at once; without one,
                // access depends on the user's permission or on a purchase.
                if (edicaoDao.queryForCodigoEdicao(edicao.getCodigoEdicao()) == null) {
                    if (GS_LoginManager.usuarioAtualPodeAcessarOperacao(GS_LoginManager.Operacao.LER_EDICAO_DIGITAL)) {
                        abrirEdicaoLeitor();
                    } else {
                        // The billing product id is derived from the edition code by GS_Configs.
                        String idProduto = GS_Configs.getIABProductIdentifier(edicao.getCodigoEdicao());
                        GS_BillingModel.getInstance().purchaseProduct(idProduto, new GS_BillingModel.OnPurchaseIntentListener() {
                            @Override
                            public void onPurchaseIntent(GS_BillingModel billing, PendingIntent pendingIntent, Bundle extras) {
                                if(pendingIntent != null) {
                                    try {
                                        // The purchase result comes back to this fragment's
                                        // onActivityResult under REQUEST_CODE_COMPRAR.
                                        EdicaoFragment.this.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_COMPRAR, new Intent(), 0, 0, 0, null);
                                    } catch (Exception e) {
                                        // The bracketed numbers tell apart the failing step: 1
                                        // starting the intent, 2 billing error, 3 database error,
                                        // 4 no intent returned.
                                        Nix_AlertUtils.showWarningAlert(getContext(), getString(R.string.alert_dialog_erroNaCompra) + " [1]");
                                        Nlog.ex(this.getClass(), e);
                                    }
                                } else {
                                    Nix_AlertUtils.showWarningAlert(getContext(), getString(R.string.alert_dialog_erroNaCompra) + " [4]");
                                }
                            }

                            @Override
                            public void onAlreadyPurchased(GS_BillingModel billing, String skuProduct) {
                                // The reader opens only after the user taps the alert's button.
                                Nix_AlertUtils.showWarningAlert(EdicaoFragment.this.getContext(), R.string.alert_dialog_voceJaComprouEdicao,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                abrirEdicaoLeitor();
                                            }
                                        });
                            }

                            @Override
                            public void onPurchaseError(GS_BillingModel billing, Exception e, String skuProduct) {
                                Nix_AlertUtils.showWarningAlert(getContext(), getString(R.string.alert_dialog_erroNaCompra) + " [2]" + (skuProduct != null ? (" [" + skuProduct + "]") : ""));
                                Nlog.ex(this.getClass(), e);
                            }
                        });
                    }
                } else {
                    abrirEdicaoLeitor();
                }
            } catch (SQLException e) {
                Nix_AlertUtils.showWarningAlert(getContext(), getString(R.string.alert_dialog_erroNaCompra) + " [3]");
                Nlog.ex(this.getClass(), e);
            }
        }

        private void abrirEdicaoLeitor() {
            EdicaoLeitorActivity.startAcitivtyForEdicao(edicao.getCodigoEdicao(), this.getActivity());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(requestCode == REQUEST_CODE_COMPRAR) {
                GS_BillingModel billingModel = GS_BillingModel.getInstance();
                // When the billing model reports the result as handled, the reader opens and the
                // billing service is unbound; otherwise the generic purchase error is shown.
                boolean handled = billingModel.handleOnActivityResult(resultCode, data);
                if(handled) {
                    abrirEdicaoLeitor();
                    GS_BillingModel.getInstance().unbindService(null);
                } else {
                    Nix_AlertUtils.showWarningAlert(getContext(), R.string.alert_dialog_erroNaCompra);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            Nix_SaveRestoreStateHelper.addObject(bundle, EXTRA_EDICAO, edicao);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle argumentsOrSavedInstance = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForFragmentArguments(this, savedInstanceState);
            EdicaoWS edicao = (EdicaoWS) Nix_SaveRestoreStateHelper.getObject(argumentsOrSavedInstance, EXTRA_EDICAO);
            // A value set by the adapter wins here; the bundle only fills in an edition when none
            // was set.
            if(edicao != null && this.edicao == null) {
                this.edicao = edicao;
            }

            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_edicaodigital, container, false);
            TextView txtTitle = (TextView) root.findViewById(R.id.title);
            // Without an edition the page shows the bare layout, with no title, cover or click
            // listener.
            if (this.edicao != null) {
                txtTitle.setText(this.edicao.getData());
                GS_RemoteImageView imageCover = (GS_RemoteImageView) root.findViewById(R.id.image);
                imageCover.loadFromURLCacheFirst(this.edicao.getCapa());
                Button botao = (Button) root.findViewById(R.id.botao);
                botao.setOnClickListener(this);

                try {
                    GS_EdicaoDao edicaoDao = GS_EdicaoDao.getInstance();
                    // The button text follows the same decision as onClick: read when stored
                    // locally, download-and-read when the user may read, otherwise buy, at a price
                    // looked up for the edition date parsed as a Brazilian date string.
                    if(edicaoDao.queryForCodigoEdicao(this.edicao.getCodigoEdicao()) == null) {
                        if(GS_LoginManager.usuarioAtualPodeAcessarOperacao(GS_LoginManager.Operacao.LER_EDICAO_DIGITAL)) {
                            botao.setText("Baixar & Ler edi\u00e7\u00e3o");
                        } else {
                            String sPreco = GS_Configs.getPrecoStringParaData(Nix_Utils.stringToDateBR(this.edicao.getData()));
                            botao.setText("Comprar " + sPreco);
                        }
                    } else {
                        botao.setText("Ler edi\u00e7\u00e3o");
                    }
                } catch (SQLException e) {
                    // On a database error the button keeps its layout text, while its click
                    // listener is already set.
                    Nlog.ex("== exception buscar edicao por mavenID", e);
                }
            }
            return root;
        }


    }

    private static class EdicaoAdapter extends FragmentStatePagerAdapter {

        private List<EdicaoWS> itens = new ArrayList<EdicaoWS>();

        public EdicaoAdapter(FragmentManager fm, List<EdicaoWS> edicoes) {
            super(fm);
            // The list is copied, so later changes to listaEdicoes do not alter this adapter's
            // pages.
            itens.addAll(edicoes);
        }

        @Override
        public int getCount() {
            return itens.size();
        }

        @Override
        public Fragment getItem(int i) {

            EdicaoWS edicao = itens.get(i);
            EdicaoFragment fragment = new EdicaoFragment();
            fragment.setEdicao(edicao);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on a data change, so
            // fragments are recreated rather than reused.
            return POSITION_NONE;
        }

    }

}
