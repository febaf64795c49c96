/*
 * Shows the subscriber's cards in a swipeable pager, one zoomable page per card, with a line
 * indicator. On first start it opens a progress dialog and sends a CartaoAssinanteCmd. Whether
 * that call succeeds or fails, the adapter is rebuilt from the cards read from the stored
 * configuration, so on failure the pager shows whatever the configuration already holds. A static
 * flag carries the "already fetched" state across recreation, and the current page is saved and
 * reapplied after the adapter is rebuilt. Each page's layout is tagged with its card index, and
 * the activity, as zoom delegate, lets only the visible page take gestures.
 */
package br.com.weldelin.jornal.activitys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.model.webservice.cmd.CartaoAssinanteCmd;
import br.com.weldelin.jornal.model.webservice.objs.CartaoAssinanteWS;
import br.com.weldelin.jornal.view.GS_Stds;

import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.viewpagerindicator.LinePageIndicator;

import java.util.List;

public class CartaoAssinanteActivity extends WebServiceBaseActivity implements DialogInterface.OnCancelListener, Nix_ZoomableRelativeLayout.Nix_ZoomableDelegate {
    /**
     * Bundle key for the pager position written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    public static final String EXTRA_PAGE_LAST = "extra_last_id";

    /**
     * Kept static so the "already fetched" flag survives the activity being recreated.
     * onSaveInstanceState copies the instance flag here, and onCreate reads it back only when the
     * screen is being restored. onBackPressed clears it.
     */
    private static boolean paramBuscouWS;
    /**
     * Per-instance fetch flag. onStart sends the request only while it is false and sets it first,
     * so later onStart calls do not fetch again.
     */
    private boolean bBuscouWS = false;

    private ViewPager viewPager;
    private LinePageIndicator pageIndicator;

    @Override
    protected int GA_screenNameResId() {
        return R.string.activity_cartaoassinante_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cartaoassinante);

        setTitle(R.string.activity_cartaoassinante_title);

        // True only when restoring saved state and the last save set the static flag. A fresh
        // launch, with a null bundle, always fetches even if the static flag is still true.
        bBuscouWS = savedInstanceState != null && paramBuscouWS;

        viewPager = (ViewPager) findViewById(R.id.container);

        pageIndicator = (LinePageIndicator) findViewById(R.id.pageIndicator);

        setupHomeButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!bBuscouWS) {
            bBuscouWS = true;
            GS_Stds.openDefaultBuscandoProgress(this, this);
            createWebServiceRequest().sendCommand(new CartaoAssinanteCmd(), this);
        }
    }

    @Override
    public void onBackPressed() {
        paramBuscouWS = false;
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (viewPager != null) {
            outState.putInt(EXTRA_PAGE_LAST, viewPager.getCurrentItem());
        }

        paramBuscouWS = bBuscouWS;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The adapter is rebuilt before the checks below, so a restored screen shows the stored
        // cards even when onStart skipped the request because the flag came back true.
        reloadAdapter();

        if (savedInstanceState == null) {
            return;
        }

        if (!savedInstanceState.containsKey(EXTRA_PAGE_LAST)) {
            return;
        }

        if (viewPager.getAdapter() == null) {
            return;
        }

        int lastPage = savedInstanceState.getInt(EXTRA_PAGE_LAST);
        // Only a page inside the new adapter's range is reapplied. For example, saved page 2 is
        // restored when there are three cards but ignored when there are two; with no cards the
        // count is 1.
        if (lastPage >= 0 && lastPage < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(lastPage);
        }
    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest webServiceRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        super.webServiceDidFinishOK(webServiceRequest, command);
        reloadAdapter();
    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest webServiceRequest, int errorCode) {
        super.webServiceDidFinishWithError(webServiceRequest, errorCode);
        // Rebuilding on error too means the pager gets an adapter either way; with no stored cards
        // it shows the single notice page.
        reloadAdapter();
    }

    /**
     * O retorno indica se existem cartões para mostrar
     */
    private boolean reloadAdapter() {
        List<CartaoAssinanteWS> lista = CartaoAssinanteWS.loadCartoesAssinanteFromConfig();
        CartaoAdapter adapter = new CartaoAdapter(getSupportFragmentManager(), lista);
        viewPager.setAdapter(adapter);
        // The indicator is attached again after every setAdapter so it follows the new adapter's
        // page count.
        pageIndicator.setViewPager(viewPager);
        return lista != null && !lista.isEmpty();
    }

    //Adapter
    private class CartaoAdapter extends FragmentStatePagerAdapter {
        private List<CartaoAssinanteWS> lista;

        public CartaoAdapter(FragmentManager fm, List<CartaoAssinanteWS> lista) {
            super(fm);

            this.lista = lista;
        }

        @Override
        public Fragment getItem(int position) {
            // A null or empty list yields one fragment with no card and index -1, which makes that
            // fragment show the notice layout instead of a card.
            boolean temLista = lista != null && !lista.isEmpty();
            CartaoFragment fragment = new CartaoFragment();
            if(temLista) {
                fragment.setCartaoAndIndex(lista.get(position), position);
            } else {
                fragment.setCartaoAndIndex(null, -1);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Never returns 0, because a missing or empty list still needs one page for the
            // notice. For example, null gives 1 and three cards give 3.
            return lista == null ? 1 : lista.isEmpty() ? 1 : lista.size();
        }
    }

    //Fragment
    public static class CartaoFragment extends Fragment {
        public final static String EXTRA_CARTAO = "extra_cartao";
        public final static String EXTRA_INDEX = "extra_index";

        private CartaoAssinanteWS cartao;
        /**
         * -1 means no card; otherwise it is the page position, later set as the layout's custom
         * tag for the gesture check.
         */
        private int index = -1;

        public CartaoFragment() {
        }

        private void setCartaoAndIndex(CartaoAssinanteWS cartao, int index) {
            this.cartao = cartao;
            this.index = index;
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            // The card and its index are saved so a fragment recreated by the framework, without
            // the adapter's setter, can still show it and take gestures.
            Nix_SaveRestoreStateHelper.addObject(bundle, EXTRA_CARTAO, cartao);
            bundle.putInt(EXTRA_INDEX, index);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle argumentsOrSavedInstance = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForFragmentArguments(this, savedInstanceState);
            CartaoAssinanteWS objCartaoSavedInstance = (CartaoAssinanteWS)Nix_SaveRestoreStateHelper.getObject(argumentsOrSavedInstance, EXTRA_CARTAO);
            // A card found in the arguments or saved state overrides what the setter gave. The
            // index is taken from that bundle only together with the card, and keeps its current
            // value if its key is missing.
            if (objCartaoSavedInstance != null) {
                cartao = objCartaoSavedInstance;
                index = argumentsOrSavedInstance.getInt(EXTRA_INDEX, index);
            }

            if(cartao == null) {
                // With no card, the notice layout is returned without a zoom delegate or tag, so
                // this page never takes zoom gestures.
                return (RelativeLayout) inflater.inflate(R.layout.cartaoassinante_aviso, container, false);
            }
            Nix_ZoomableRelativeLayout root = (Nix_ZoomableRelativeLayout) inflater.inflate(R.layout.cartaoassinante_block, container, false);
            this.updateTextInTextView(root, R.id.nome, cartao.getNome());
            this.updateTextInTextView(root, R.id.codigoCliente, cartao.getNroCliente() + " / " + cartao.getTipo());
            this.updateTextInTextView(root, R.id.validade, cartao.getValidade());
            this.updateTextInTextView(root, R.id.atualizadoEm, getString(R.string.activity_cartaoassinante_atualizadoEm_label) + " " + cartao.getDataHoraInfoString());
            CartaoAssinanteActivity activity = (CartaoAssinanteActivity)getActivity();
            // The host must be a CartaoAssinanteActivity, since it is cast and installed as the
            // delegate that decides whether gestures are allowed.
            root.setZoomableDelegate(activity);
            root.setCustomTag(index);
            return root;
        }

        private void updateTextInTextView(ViewGroup parent, int tvIdRes, String text) {
            TextView tv = (TextView) parent.findViewById(tvIdRes);
            tv.setText(text);
        }
    }

    @Override
    public boolean isGestureEnabled(Nix_ZoomableRelativeLayout zoomableView) {
        // Gestures are allowed only for the layout whose tag equals the current page, so neighbour
        // pages the pager keeps alive ignore touches. For example, on page 1 the layout tagged 0
        // returns false.
        return viewPager.getCurrentItem() == zoomableView.getCustomTag();
    }

    @Override
    public void onSingleTapConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

    }

    @Override
    public void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

    }

    @Override
    public void onLongPressConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

    }

    @Override
    public boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout zoomableView) {
        // Double tap always scales; the other gesture callbacks here do nothing.
        return true;
    }

    @Override
    public void onScaleBegin(Nix_ZoomableRelativeLayout zoomableView, float scaleFactor) {

    }

    @Override
    public void onScale(Nix_ZoomableRelativeLayout zoomableView, float scaleFactor) {

    }

    @Override
    public void onScaleEnd(Nix_ZoomableRelativeLayout zoomableView, float scaleFactor) {

    }
}
