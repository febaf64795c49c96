package br.com.weldelin.jornal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalrolin.nix.Nlog;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASBannerView;

/**
 * Hosts one SASBannerView and reports only the first load outcome to the delegate.
 */
public class AdViewContainer extends RelativeLayout implements SASAdView.AdResponseHandler, SASBannerView.BannerListener {

    public interface AdViewContainerDelegate {
        void onAdViewDidLoad(AdViewContainer container);
        void onAdViewDidFailLoadWithError(AdViewContainer container, Exception exception);
    }

    private SASBannerView bannerView;

    /**
     * Delegate que irá receber notificações em caso de sucesso/erro no carregamento do AdView
     */
    private AdViewContainerDelegate delegate;


    public AdViewContainer(Context context) {
        super(context);
    }

    public AdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Cria o AdView com os parâmetros específicos (siteId, pageId e formatId) e carrega em seguida.
     * Se já houver um AdView associado a este container, não faz nada.
     *
     * @param siteId
     * @param pageId
     * @param formatId
     * @param height
     */
    public void createLoadAdViewForPageId(int siteId, String pageId, int formatId, int height){

        // se o bannerview já foi criado/carregado, em principio, não faz mais nada.
        if(bannerView != null) return;

        // n foi carregado ainda, carrega
        bannerView = new SASBannerView(getContext());

        // Adiciona como uma subview (view filha)
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // The banner is centered in the container.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bannerView.setLayoutParams(layoutParams);
        this.addView(bannerView);

        // inicializa o AdView.
        bannerView.setRefreshInterval(15);
        SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, "", true);
        // The listener is set before loadAd so that a load finishing at once still reaches this
        // container.
        bannerView.setBannerListener(this);
        bannerView.loadAd(adPlacement);
    }




    // ------- MARK: set/get ------


    public void setDelegate(AdViewContainerDelegate delegate) {
        this.delegate = delegate;
    }



    // ---------- MARK: SASBannerView.BannerListener -----------


    @Override
    public void adLoadingCompleted(SASAdElement loadedAd) {
        Nlog.a("SAS - Loading complete!");
        if(delegate != null) {
            delegate.onAdViewDidLoad(this);
            // The delegate is cleared after the first success, so later banner refreshes do not
            // notify it again. Call setDelegate again to hear about another load.
            delegate = null;
        }
    }

    @Override
    public void adLoadingFailed(Exception e) {
        Nlog.a("SAS - Loading Fail ### " + e);
        e.printStackTrace();
        if(delegate != null) {
            // Failure also clears the delegate, so it receives exactly one of the two callbacks.
            delegate.onAdViewDidFailLoadWithError(this, e);
            delegate = null;
        }
    }

    /**
     * Both banner callbacks go through the AdResponseHandler methods so they share the one-shot
     * delegate handling.
     */
    @Override
    public void onBannerAdFailedToLoad(SASBannerView bannerView, Exception e) {
        adLoadingFailed(e);
    }

    @Override
    public void onBannerAdLoaded(SASBannerView bannerView, SASAdElement adElement) {
        adLoadingCompleted(adElement);
    }

    @Override
    public void onBannerAdClicked(SASBannerView bannerView) {

    }

    @Override
    public void onBannerAdCollapsed(SASBannerView bannerView) {

    }

    @Override
    public void onBannerAdClosed(SASBannerView bannerView) {

    }

    @Override
    public void onBannerAdExpanded(SASBannerView bannerView) {

    }

    @Override
    public void onBannerAdResized(SASBannerView bannerView) {

    }

    @Override
    public void onBannerAdVideoEvent(SASBannerView bannerView, int i) {

    }
}
