/*
 * Shows a newspaper edition page by page in a swipeable pager, and first fetches the edition when
 * the local copy is missing or not yet processed. onCreate looks the edition up by the code passed
 * in the intent. A ready copy goes straight to loadAdapterForEdicao; otherwise a download command
 * runs, and webServiceDidFinishOK re-reads the edition and loads the adapter. The static index
 * helpers map pager items to pages: one page per item in portrait, and in landscape the first page
 * alone followed by pairs. Each EdicaoFragment shows thumbnails or full images, overlays tappable
 * element rectangles once its size is known, and reports gestures back to the activity, which
 * switches the shared HD flag and opens element links. A download manager feeds the progress bar,
 * and every page change stores the first page shown as the edition's current page.
 */
package br.com.weldelin.jornal.activitys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaElementoEntity;
import br.com.weldelin.jornal.model.webservice.GS_EdicaoDownloadManager;
import br.com.weldelin.jornal.model.webservice.cmd.EdicaoBaixarCmd;
import br.com.weldelin.jornal.view.GS_Stds;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;
import com.zalrolin.nix.view.viewpager.Nix_DepthPageTransformer;
import com.zalrolin.nix.view.viewpager.Nix_TransformableViewPager;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own delegate for four sources: the download manager (progress and errors), the busy
 * dialog's cancel, the pager's page changes, and the zoom and tap gestures of every fragment's
 * zoomable layout.
 */
public class EdicaoLeitorActivity extends WebServiceBaseActivity
        implements GS_EdicaoDownloadManager.GS_EdicaoDownloadManagerDelegate, DialogInterface.OnCancelListener,
        ViewPager.OnPageChangeListener, Nix_ZoomableRelativeLayout.Nix_ZoomableDelegate {

    /* ****************************************************************** */
    /* ***************************** DEFINES ****************************  */
    /* ****************************************************************** */

    private static final String EXTRA_EDICAO_MAVEN = "extra_edicao_maven_id";

    /* ****************************************************************** */
    /* ************************* CLASS METHODS **************************  */
    /* ****************************************************************** */

    public static void startAcitivtyForEdicao(String edicaoMavenUUID, Activity activity) {

        // The edition code travels as an intent extra. onCreate reads it for the local lookup, and
        // webServiceDidFinishOK reads it again to re-query after the download.
        Intent intent = new Intent(activity, EdicaoLeitorActivity.class);

        intent.putExtra(EXTRA_EDICAO_MAVEN, edicaoMavenUUID);

        activity.startActivity(intent);
    } //startAcitivtyForEdicao
    /* ****************************************************************** */

    /* ****************************************************************** */
    /* ************************ INSTANCE VARIABLES **********************  */
    /* ****************************************************************** */

    private Nix_TransformableViewPager viewPager;

    /**
     * Created in loadAdapterForEdicao and stopped and cleared in onStop, so a stopped screen gets
     * no further progress callbacks from it.
     */
    private GS_EdicaoDownloadManager manager;

    /**
     * Set in onCreate only when the stored copy is ready; otherwise it is set again after the web
     * service finishes. onPageSelected writes the current page back through it.
     */
    private GS_EdicaoEntity edicao;
    /**
     * Pages in page-number order. Every pager item reaches its pages through the index helpers
     * below, so positions in this list are 0-based page indexes.
     */
    private ArrayList<GS_PaginaEdicaoEntity> paginas;
    /**
     * The 0-based index of the first page on the selected item. updatePaginasTextForIndex sets it,
     * and onPageSelected uses it to pick the page it saves.
     */
    private int currentPaginaIndex;

    /**
     * Hidden when the manager finishes the edition; shown again by showProgress whenever a page
     * result arrives.
     */
    private ProgressBar progressBar;
    /**
     * The "n / total" counter. It is visible only while HD mode is off.
     */
    private TextView tvPaginas;

    /**
     * Built once per adapter load. refreshCurrentPageToHD asks it for the fragment at the pager's
     * current item.
     */
    private EdicaoAdapter viewPagerAdapter;
    /**
     * The HD mode flag. Single taps toggle it, onScaleEnd sets it from the final zoom, and
     * loadAdapterForEdicao starts it on the opening page.
     */
    private boolean imagemHD = false;
    /* ****************************************************************** */

    /* ****************************************************************** */
    /* ************************* PRIVATE METHODS ************************  */
    /* ****************************************************************** */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edicaodigital_leitor);

        viewPager = findViewById(R.id.container);
        // Page selection and scroll state come back to this activity: onPageSelected saves the
        // reading position, and onPageScrollStateChanged upgrades the settled page to HD.
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageTransformer(true, new Nix_DepthPageTransformer());
        tvPaginas = findViewById(R.id.text);
        progressBar = findViewById(R.id.progress);
        setupActionBar();

        // The same extra is read again in webServiceDidFinishOK, so the intent must keep it for
        // the whole life of the screen.
        String edicaoMavenUUID = getIntent().getStringExtra(EXTRA_EDICAO_MAVEN);
        boolean performRequest = true;

        try {
            edicao = GS_EdicaoDao.getInstance().queryForCodigoEdicao(edicaoMavenUUID);

            // A stored edition is used only when its status is null or processed. Any other status
            // discards the local copy, and the request below downloads it.
            if (edicao != null) {
                // NAO DOWNLOADEDED
                if (edicao.getStatus() != null && edicao.getStatus() != GS_EdicaoEntity.STATUS_PROCESSADO) {
                    edicao = null;
                } else {
                    performRequest = false;
                }
            }

            if (performRequest) {
                // The busy dialog uses this activity as its cancel listener, whose onCancel does
                // nothing.
                GS_Stds.openDefaultBuscandoProgress(this, this);
                // Orientation stays locked while the request runs; webServiceDidFinishOK unlocks
                // it after loading the adapter.
                Nix_Device.lockScreenOrientation(this);
                // This activity is the request delegate. On success, webServiceDidFinishOK
                // continues the flow that loadAdapterForEdicao takes directly in the else branch.
                createWebServiceRequest().sendCommand(new EdicaoBaixarCmd(edicaoMavenUUID), this);

            } else {
                loadAdapterForEdicao();
            }

        } catch (SQLException e) {
            // The user is sent away only when no edition was found before the failure. With an
            // edition in hand, the screen stays open.
            Nlog.ex("-- SQL exception EdicaoLeitorActivity", e);
            if (edicao == null) {
                Nix_ActivityUtils.makeLongToast("## Erro interno - Tente novamente");
                finish();
            }
        }

        setupHomeButton();
    } //onCreate
    /* ****************************************************************** */

    @Override
    protected void onStop() {

        super.onStop();

        if (manager != null) {
            manager.stop();
            manager = null;
        }
    } //onStop
    /* ****************************************************************** */

    private void setupActionBar() {
        // The reader runs full screen, so the support action bar is hidden whenever one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    } //setupActionBar
    /* ****************************************************************** */

    private void loadAdapterForEdicao() {
        try {
            // A fresh list is built on every call. The adapter created below receives this same
            // list instance.
            paginas = new ArrayList<GS_PaginaEdicaoEntity>();
            paginas.addAll(GS_PaginaEdicaoDao.getInstance().queryForEdicaoOrderByPagina(edicao));
            // The maximum is one more than the page count, and managerDidFinishPagina sets the
            // progress from the manager's downloaded count.
            progressBar.setMax(paginas.size() + 1);
            // The adapter fixes its item count from the orientation at this moment, through
            // getNumberIndexesForCurrentOrientation.
            viewPagerAdapter = new EdicaoAdapter(getSupportFragmentManager(), paginas);
            viewPager.setAdapter(viewPagerAdapter);

            // pagina atual
            int index = 0;
            // The saved current page from an earlier visit decides where reading resumes.
            GS_PaginaEdicaoEntity paginaAtual = edicao.getPagina_atual();
            if (paginaAtual != null) {
                // The referenced page is reloaded from the database before its page number is
                // read.
                GS_PaginaEdicaoDao.getInstance().refresh(paginaAtual);

                // Page number 1 opens on item 0 in HD mode, which also hides the counter.
                if (paginaAtual.getPagina() == 1) {
                    setImagemHD(true);

                } else {
                    setImagemHD(false);
                    // Page numbers are 1-based and the helpers take 0-based indexes. For example,
                    // saved page 5 becomes index 4, which is item 4 in portrait and item 2 in
                    // landscape, where pages 3 and 4 are shown together.
                    index = getIndexForPaginaIndex(paginaAtual.getPagina() - 1);
                    viewPager.setCurrentItem(index);
                }
            } else {
                setImagemHD(true);
            }

            // Index stays 0 when there is no saved page or it is page 1, so the counter starts at
            // the first item.
            updatePaginasTextForIndex(index);
        } catch (SQLException e) {
        }

        // The download manager starts even when the page query above failed, since that exception
        // is swallowed.
        manager = new GS_EdicaoDownloadManager();
        manager.startForEdicao(edicao, this);
    } //loadAdapterForEdicao
    /* ****************************************************************** */

    private void setImagemHD(boolean estaHD) {
        // Turning the flag on upgrades the visible fragment at once. Turning it off only shows the
        // counter again and does not bring thumbnails back to fragments already in HD.
        imagemHD = estaHD;
        if (estaHD) {
            refreshCurrentPageToHD();
            tvPaginas.setVisibility(View.GONE);
        } else {
            tvPaginas.setVisibility(View.VISIBLE);
        }
    } //setImagemHD
    /* ****************************************************************** */

    private void toogleImagemHD() {
        // Each call flips the flag. onSingleTapConfirmed calls it on every tap, including taps on
        // an element.
        setImagemHD(!imagemHD);
    } //toogleImagemHD
    /* ****************************************************************** */

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    } //onCancel
    /* ****************************************************************** */

    @Override
    public void managerDidFinishEdicao(GS_EdicaoEntity edicao, boolean teve_erros, int qntImagensBaixadas) {

        // The success toast appears only when at least one image was actually downloaded, so a
        // fully cached edition finishes without a message.
        if (qntImagensBaixadas > 0) {
            Nix_ActivityUtils.makeLongToast(R.string.activity_edicaodigital_downloadOK);
        }

        // The visibility check makes repeated finish callbacks harmless.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
        }
    } //managerDidFinishEdicao
    /* ****************************************************************** */

    private void showProgress() {
        // It is shown only if hidden, because the bar may already have been hidden by
        // managerDidFinishEdicao.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    } //showProgress
    /* ****************************************************************** */

    @Override
    public void managerDidFinishPagina(GS_PaginaEdicaoEntity pagina, int baixadas, int total) {
        // The page callback carries the running count, which becomes the bar's progress against
        // the maximum set in loadAdapterForEdicao.
        showProgress();
        progressBar.setProgress(baixadas);
        progressBar.invalidate();
    } //managerDidFinishPagina
    /* ****************************************************************** */

    @Override
    public void managerHadErrorOnPagina(GS_PaginaEdicaoEntity pagina, int atual, int total) {
        showProgress();
        // The message joins the page entity's string form with the total.
        Nix_ActivityUtils.makeLongToast("Erro ao baixar página: " + pagina + " / " + total);
    } //managerHadErrorOnPagina
    /* ****************************************************************** */

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest sender,
            Nix_WebServiceRequest.Nix_WebServiceRequestCommand cmd) {

        // The superclass handles the response first, and the edition is read only after that.
        super.webServiceDidFinishOK(sender, cmd);

        String edicaoMavenUUID = getIntent().getStringExtra(EXTRA_EDICAO_MAVEN);

        try {
            // The edition is looked up again by the intent's code, so loadAdapterForEdicao sees
            // the copy stored after the download.
            edicao = GS_EdicaoDao.getInstance().queryForCodigoEdicao(edicaoMavenUUID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // This closes the busy dialog opened in onCreate before the pager is built.
        Nix_ActivityUtils.dismissLastProgressDialog();
        loadAdapterForEdicao();

        // Releases the orientation lock taken in onCreate before the request was sent.
        Nix_Device.unlockScreenOrientation(this);
    } //webServiceDidFinishOK
    /* ****************************************************************** */

    public static class EdicaoFragment extends Fragment {
        /* ****************************************************************** */
        /* ************************ INSTANCE VARIABLES **********************  */
        /* ****************************************************************** */

        private boolean onImageHD = false;
        /**
         * The inflated zoomable root view. It is null until onCreateView runs, and loadImageHD
         * checks it to decide whether views exist yet.
         */
        private Nix_ZoomableRelativeLayout rlContainer = null;
        /**
         * The landscape container that holds the full images; llImageThumb holds the thumbnails.
         * Only one of the two is visible at a time.
         */
        private View llImage = null;
        private View llImageThumb = null;
        /**
         * The full-image views load download URLs, and the thumb views below load thumbnail URLs.
         */
        private GS_RemoteImageView imageView1 = null;
        private GS_RemoteImageView imageView2 = null;
        private GS_RemoteImageView imageViewThumb1 = null;
        private GS_RemoteImageView imageViewThumb2 = null;
        /**
         * One or two pages, chosen by getPaginasForIndex for the item. Null until setArgs is
         * called.
         */
        private GS_PaginaEdicaoEntity[] paginasMostrar = null;
        /**
         * The 0-based index of the first page shown. It becomes the layout's custom tag, which
         * isGestureEnabled maps back to a pager item.
         */
        private int index = 0;
        /* ****************************************************************** */

        @Override
        public void onDestroy() {
            // Pending loads of the full images are cancelled so they don't finish into a destroyed
            // view. The thumb loads are not cancelled here.
            if (imageView1 != null) {
                imageView1.cancelRequest();
                imageView1 = null;
            }
            if (imageView2 != null) {
                imageView2.cancelRequest();
                imageView2 = null;
            }
            super.onDestroy();
        } //onDestroy
        /* ****************************************************************** */

        public void setArgs(int index, GS_PaginaEdicaoEntity... paginas) {
            // The adapter calls this right after construction and before the fragment gets a view.
            this.paginasMostrar = paginas;
            this.index = index;
        } //setArgs
        /* ****************************************************************** */

        public EdicaoLeitorActivity getCurrentActivity() {
            return (EdicaoLeitorActivity) getActivity();
        } //getCurrentActivity
        /* ****************************************************************** */

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rlContainer = (Nix_ZoomableRelativeLayout) inflater.inflate(
                    R.layout.fragment_edicaodigital_leitor, container, false);
            // Gestures on every page go to the hosting activity, which filters them by the tag set
            // next.
            rlContainer.setZoomableDelegate(getCurrentActivity());
            rlContainer.setCustomTag(index);

            // A fragment that never received setArgs shows an empty container and gets no layout
            // listener.
            if (paginasMostrar == null) return rlContainer;
            else if (paginasMostrar.length == 1) {
                // Any item with a single page uses the portrait container, including the first
                // page in landscape.
                rlContainer.setScaleRange(1f, 5f);

                RelativeLayout containerPortrait =
                        rlContainer.findViewById(R.id.edicaoleitor_containerPortrait);

                containerPortrait.setVisibility(View.VISIBLE);
                imageViewThumb1 = containerPortrait.findViewById(R.id.imageThumb);
                imageView1 = containerPortrait.findViewById(R.id.image);

                GS_PaginaEdicaoEntity pagina = paginasMostrar[0];

                // The flag is true here only if loadImageHD ran before the view existed. In that
                // case the full image loads directly and the thumbnail stays hidden.
                if (onImageHD) {
                    imageView1.loadFromURLCacheFirst(pagina.getUrl_download());
                    imageViewThumb1.setVisibility(View.GONE);

                } else
                    imageViewThumb1.loadFromURLCacheFirst(pagina.getUrl_thumb());
            } else {
                // Two pages come only from landscape pairs, so both indexes exist.
                GS_PaginaEdicaoEntity pagina1 = paginasMostrar[0];
                GS_PaginaEdicaoEntity pagina2 = paginasMostrar[1];

                rlContainer.setScaleRange(1f, 5f);

                RelativeLayout containerLandscape =
                        rlContainer.findViewById(R.id.edicaoleitor_containerLandscape);

                llImage = containerLandscape.findViewById(R.id.edicaoleitor_containerImageLandscape);
                llImageThumb = containerLandscape.findViewById(R.id.edicaoleitor_containerThumbLandscape);

                containerLandscape.setVisibility(View.VISIBLE);
                imageViewThumb1 = containerLandscape.findViewById(R.id.imageThumb1);
                imageView1 = containerLandscape.findViewById(R.id.image1);
                imageViewThumb2 = containerLandscape.findViewById(R.id.imageThumb2);
                imageView2 = containerLandscape.findViewById(R.id.image2);

                // Mirrors the single-page case: in HD mode the image container replaces the
                // thumbnail container.
                if (onImageHD) {
                    llImage.setVisibility(View.VISIBLE);
                    llImageThumb.setVisibility(View.GONE);

                    imageView1.loadFromURLCacheFirst(pagina1.getUrl_download());
                    imageView2.loadFromURLCacheFirst(pagina2.getUrl_download());
                } else {
                    llImageThumb.setVisibility(View.VISIBLE);

                    imageViewThumb1.loadFromURLCacheFirst(pagina1.getUrl_thumb());
                    imageViewThumb2.loadFromURLCacheFirst(pagina2.getUrl_thumb());
                }
            }

            // Element rectangles need the container's measured size, so their placement waits for
            // the first global layout.
            ViewTreeObserver vto = rlContainer.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before doing anything, so the placement runs
                        // once per view. Before Jelly Bean only the older method name exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            rlContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            rlContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // One page uses the whole container, and two pages split it in halves
                        // through calcula.
                        if (paginasMostrar.length == 1) {
                            GS_PaginaEdicaoEntity pagina = paginasMostrar[0];

                            // Element coordinates are in page units, so a page without a stored
                            // size gets no overlays.
                            if (pagina.getPage_width() != null && pagina.getPage_height() != null) {
                                try {
                                    // Elements come from the database on each layout, once per
                                    // created view.
                                    List<GS_PaginaElementoEntity> elementos =
                                            GS_PaginaElementoDao.getInstance().queryForPagina(pagina);

                                    float proporcaoLayout = 1f;
                                    float proporcaoImagem;

                                    // Zero sizes leave the ratio at 1 instead of dividing by zero;
                                    // the image ratio below gets the same guard.
                                    if (rlContainer.getWidth() > 0 && rlContainer.getHeight() > 0)
                                        proporcaoLayout = (float) rlContainer.getWidth() / rlContainer.getHeight();

                                    proporcaoImagem = 1f;

                                    if ((pagina.getPage_width() > 0) && (pagina.getPage_height() > 0))
                                        proporcaoImagem = ((float) pagina.getPage_width() / (float) pagina.getPage_height());

                                    for (final GS_PaginaElementoEntity elemento : elementos) {
                                        int largura = 0;
                                        int altura = 0;
                                        int x = 0;
                                        int y = 0;

                                        // A page relatively wider than the container is scaled by
                                        // container width and centred vertically. For example,
                                        // with a 1000x1600 container and a 2000x2000 page, the
                                        // scale is 0.5 and the image height is 1000, leaving 600.
                                        // An element at (400,200) sized 200x100 lands at (200,400)
                                        // sized 100x50.
                                        if (proporcaoImagem > proporcaoLayout) {
                                            largura = (int) (elemento.getRect_width() * rlContainer.getWidth() /
                                                    pagina.getPage_width());
                                            altura = (int) (elemento.getRect_height() * rlContainer.getWidth() /
                                                    pagina.getPage_width());

                                            int altura_imagem = (int) (pagina.getPage_height() * rlContainer.getWidth() /
                                                    pagina.getPage_width());
                                            float sobra = rlContainer.getHeight() - altura_imagem;

                                            x = (int) (elemento.getRect_x() * rlContainer.getWidth() /
                                                    pagina.getPage_width());
                                            y = (int) (elemento.getRect_y() * rlContainer.getWidth() /
                                                    pagina.getPage_width() + sobra / 2f);
                                        } else {
                                            // Otherwise the page is scaled by container height and
                                            // centred horizontally. With a 1000x1000 container and
                                            // a 500x1000 page, the image width is 500, and
                                            // elements shift right by 250.
                                            int largura_imagem = (int) (pagina.getPage_width() * rlContainer.getHeight() /
                                                    pagina.getPage_height());
                                            largura = (int) (elemento.getRect_width() * rlContainer.getHeight() /
                                                    pagina.getPage_height());
                                            altura = (int) (elemento.getRect_height() * rlContainer.getHeight() /
                                                    pagina.getPage_height());
                                            float sobra = rlContainer.getWidth() - largura_imagem;

                                            x = (int) (elemento.getRect_x() * rlContainer.getHeight() /
                                                    pagina.getPage_height() + sobra / 2f);
                                            y = (int) (elemento.getRect_y() * rlContainer.getHeight() /
                                                    pagina.getPage_height());
                                        }

                                        // Builds the rectangle from the top-left corner plus the
                                        // scaled size, in container pixels.
                                        Rect rect = new Rect(x, y, x + largura, y + altura);
                                        showRect(elemento, rect);
                                    }

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // The left page goes through calcula with false and the right page
                            // with true, and each is skipped if its size is unknown.
                            GS_PaginaEdicaoEntity pagina1 = paginasMostrar[0];
                            GS_PaginaEdicaoEntity pagina2 = paginasMostrar[1];

                            try {
                                if (pagina1.getPage_width() != null && pagina1.getPage_height() != null)
                                    calcula(pagina1, false);

                                if (pagina2.getPage_width() != null && pagina2.getPage_height() != null)
                                    calcula(pagina2, true);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            return rlContainer;
        } //onCreateView
        /* ****************************************************************** */

        public void calcula(GS_PaginaEdicaoEntity pagina, boolean pagina2) throws SQLException {

            // Called from the layout listener, so the container already has its final width and
            // height here.
            List<GS_PaginaElementoEntity> elementos =
                    GS_PaginaElementoDao.getInstance().queryForPagina(pagina);

            // Each page of a pair gets half the container width. The right page is offset by this
            // same half.
            int metadeWidthScreen = rlContainer.getWidth() / 2;

            float proporcaoLayout = (float) metadeWidthScreen / rlContainer.getHeight();
            float proporcaoImagem = (float) pagina.getPage_width() / pagina.getPage_height();

            for (final GS_PaginaElementoEntity elemento : elementos) {
                int largura;
                int altura;
                int x;
                int y;

                // A page proportionally taller than its half scales by the container height, as
                // the left/right image views draw it. The left page is shifted by half-width minus
                // its scaled width so that it ends at the centre.
                // Example: height 800, half width 600, page 1000x1600. The scaled width is 500 and
                // the shift is 100, so an element at x=200 goes to 200 on the left page and 700 on
                // the right page.
                if (proporcaoImagem < proporcaoLayout) {
                    int largura_imagem = (int) (pagina.getPage_width() * rlContainer.getHeight() /
                            pagina.getPage_height());
                    float distanciaBorda1 = (metadeWidthScreen - largura_imagem);
                    largura = (int) (elemento.getRect_width() * rlContainer.getHeight() /
                            pagina.getPage_height());
                    altura = (int) (elemento.getRect_height() * rlContainer.getHeight() /
                            pagina.getPage_height());

                    if (pagina2) {
                        x = (int) (elemento.getRect_x() * rlContainer.getHeight() /
                                pagina.getPage_height() + metadeWidthScreen);
                    } else {
                        x = (int) (elemento.getRect_x() * rlContainer.getHeight() /
                                pagina.getPage_height() + distanciaBorda1);
                    }

                    y = (int) (elemento.getRect_y() * rlContainer.getHeight() /
                            pagina.getPage_height());
                } else {
                    // A wider page is drawn fit-centre in its half: positions scale by the half
                    // width, and y is shifted by half the unused height.
                    int altura_imagem = (int) (pagina.getPage_height() * metadeWidthScreen /
                            pagina.getPage_width());
                    float sobra = rlContainer.getHeight() - altura_imagem;

                    largura = (int) (elemento.getRect_width() * metadeWidthScreen /
                            pagina.getPage_width());
                    altura = (int) (elemento.getRect_height() * metadeWidthScreen /
                            pagina.getPage_width());

                    if (pagina2) {
                        x = (int) (elemento.getRect_x() * metadeWidthScreen /
                                pagina.getPage_width() + metadeWidthScreen);
                    } else {
                        x = (int) (elemento.getRect_x() * metadeWidthScreen /
                                pagina.getPage_width());
                    }

                    y = (int) (elemento.getRect_y() * metadeWidthScreen /
                            pagina.getPage_width() + sobra / 2f);
                }

                // The rectangle's coordinates are relative to the whole container, so the right
                // page's offset is already included in x.
                Rect rect = new Rect(x, y, x + largura, y + altura);
                showRect(elemento, rect);
            }
        } //calcula
        /* ****************************************************************** */

        public void showRect(GS_PaginaElementoEntity elemento, Rect area) {
            // Registers the element as the touch area's object. onSingleTapConfirmed later reads
            // it back with getObject to decide what to open.
            rlContainer.addTouchArea(elemento, area, 0);

            // The overlay is a view placed by top and left margins, matching the rectangle in
            // container pixels.
            RelativeLayout rl = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams rlParams =
                    new RelativeLayout.LayoutParams(area.width(), area.height());
            rlParams.setMargins(area.left, area.top, 0, 0);
            // Web, mail and feed-list elements get a border, and video elements get a play icon.
            // Any other type gets a plain overlay with no background.
            switch (elemento.getTipo()) {
                case GS_PaginaElementoEntity.TIPO_WEBVIEW:
                    rl.setBackgroundResource(R.drawable.edicao_elemento_borda);
                    break;
                case GS_PaginaElementoEntity.TIPO_MAILTO:
                    rl.setBackgroundResource(R.drawable.edicao_elemento_borda);
                    break;
                case GS_PaginaElementoEntity.TIPO_VIDEO:
                    ImageView iv = new ImageView(getContext());
                    iv.setImageResource(R.drawable.ic_play_arrow_white_290dp);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The icon's default size is 50dp, converted to pixels for this device.
                    int dpPadrao = Nix_Graphics.convertDpToPx(50);
                    RelativeLayout.LayoutParams params;
                    // When the area is smaller than 50dp in both directions, the icon fills the
                    // area from its top-left corner; otherwise it is 50dp square and centred.
                    if (dpPadrao > area.width() && dpPadrao > area.height()) {
                        params = new RelativeLayout.LayoutParams(area.width(), area.height());
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else {
                        params = new RelativeLayout.LayoutParams(dpPadrao, dpPadrao);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    rl.addView(iv, params);
                    break;
                case GS_PaginaElementoEntity.TIPO_FEEDLIST:
                    rl.setBackgroundResource(R.drawable.edicao_elemento_borda);
                    break;
            }

            // Overlays are added to the zoomable root, so they scale together with the page
            // images.
            rlContainer.addView(rl, rlParams);
        } //showRect
        /* ****************************************************************** */

        public void loadImageHD() {
            // This is a one-way switch. Once a fragment is in HD, later calls do nothing, and
            // nothing here returns it to thumbnails.
            if (onImageHD) return;

            onImageHD = true;

            // With no view yet, only the flag is recorded, and onCreateView then loads the full
            // images directly.
            if (rlContainer == null) {
                return;
            }

            // Single page: hide the thumbnail and load the full image into the view found in
            // onCreateView.
            if (paginasMostrar.length == 1) {
                imageViewThumb1.setVisibility(View.GONE);
                imageView1.loadFromURLCacheFirst(paginasMostrar[0].getUrl_download());
            } else {
                // The landscape containers are looked up again before their visibility is swapped.
                RelativeLayout containerLandscape =
                        rlContainer.findViewById(R.id.edicaoleitor_containerLandscape);

                llImage = containerLandscape.findViewById(R.id.edicaoleitor_containerImageLandscape);
                llImageThumb = containerLandscape.findViewById(R.id.edicaoleitor_containerThumbLandscape);

                llImage.setVisibility(View.VISIBLE);
                llImageThumb.setVisibility(View.GONE);

                imageViewThumb1.setVisibility(View.GONE);
                imageView1.loadFromURLCacheFirst(paginasMostrar[0].getUrl_download());

                imageViewThumb2.setVisibility(View.GONE);
                imageView2.loadFromURLCacheFirst(paginasMostrar[1].getUrl_download());
            }
        } //loadImageHD
        /* ****************************************************************** */
    } //EdicaoFragment
    /* ****************************************************************** */

    private static int getPaginaIndexForIndex(int index) {
        // Converts a pager item to the 0-based index of its first page. Portrait returns the item
        // unchanged, while landscape keeps page 0 alone and then steps by pairs: item 1 is page 1,
        // item 2 is page 3, item 3 is page 5.
        if (Nix_Device.isScreenOrientationInLandscape()) {
            if (index == 0) index = 0;
            else index = ((index * 2) - 1);
        }
        return index;
    } //getPaginaIndexForIndex
    /*********************************************************************/

    private static int getIndexForPaginaIndex(int index) {
        // The inverse of getPaginaIndexForIndex: any page maps to the item that shows it. Pages 0
        // and 1 are items 0 and 1.
        if (Nix_Device.isScreenOrientationInLandscape()) {
            if (index < 2) index = index;
            else {
                int current_index;

                // Both pages of a pair map to the same item. Page 3 gives (3-1)/2+1 = 2, and page
                // 4 gives (4-2)/2+1 = 2, and item 2 shows pages 3 and 4.
                if (index % 2 == 0) { //index par
                    current_index = (index - 2) / 2;
                } else { //index impar
                    current_index = (index - 1) / 2;
                }

                index = current_index + 1;
            }
        }
        return index;
    } //getIndexForPaginaIndex
    /*********************************************************************/

    private static GS_PaginaEdicaoEntity[] getPaginasForIndex(int index, List<GS_PaginaEdicaoEntity> paginas) {
        // The item becomes a first-page index before the page list is indexed, so the result
        // follows the same layout as the item count.
        index = getPaginaIndexForIndex(index);

        if (Nix_Device.isScreenOrientationInPortrait()) {
            return new GS_PaginaEdicaoEntity[]{paginas.get(index)};
        } else {
            int index2 = index + 1;

            // In landscape, the cover page and a last page with no partner are shown alone.
            if (index2 >= paginas.size() || index == 0) {
                return new GS_PaginaEdicaoEntity[]{paginas.get(index)};
            } else {
                return new GS_PaginaEdicaoEntity[]{paginas.get(index), paginas.get(index2)};
            }
        }
    } //getPaginasForIndex
    /*********************************************************************/

    private static int getNumPaginasForIndex(int index, List<GS_PaginaEdicaoEntity> paginas) {
        // Applies the same rule as getPaginasForIndex but returns only the count, which the page
        // counter uses.
        index = getPaginaIndexForIndex(index);

        if (Nix_Device.isScreenOrientationInPortrait()) {
            return 1;
        } else {
            int index2 = index + 1;

            if (index2 >= paginas.size() || index == 0) {
                return 1;
            } else {
                return 2;
            }
        }
    } //getNumPaginasForIndex
    /*********************************************************************/

    private static int getNumberIndexesForCurrentOrientation(List<GS_PaginaEdicaoEntity> paginas) {
        // The item count must agree with getPaginaIndexForIndex, or the last items would point
        // past the list.
        if (Nix_Device.isScreenOrientationInLandscape()) {
            int qntPaginas = paginas.size();
            // With one or two pages every page is its own item, because page 0 is always alone and
            // page 1 has no partner.
            if (qntPaginas <= 2) return qntPaginas;

            // Items 0 and 1 hold the cover and the first pair; the rest are counted in pairs.
            int nIndexes = 2; // duas principais iniciais

            // With 10 pages, 2+4 gives 6 items: [0],[1,2],[3,4],[5,6],[7,8],[9]. With 9 pages, 2+3
            // gives 5 items, and the last one is [7,8].
            if (qntPaginas % 2 == 0) { //indice se é par
                nIndexes += ((qntPaginas - 2) / 2);
            } else { //indice se é impar
                nIndexes += ((qntPaginas - 3) / 2);
            }

            return nIndexes;
        } else {
            return paginas.size();
        }
    } //getNumberIndexesForCurrentOrientation
    /* ****************************************************************** */

    private void updatePaginasTextForIndex(int index) {

        // Also records the first page shown, which onPageSelected reads right after this call.
        int indice = currentPaginaIndex = getPaginaIndexForIndex(index);
        int num_paginas = getNumPaginasForIndex(index, paginas);

        // For example, landscape item 2 of a 10-page edition shows pages 3 and 4 and reads "4 - 5
        // / 10".
        if (num_paginas == 1)
            tvPaginas.setText((indice + 1) + " / " + paginas.size());
        else
            tvPaginas.setText((indice + 1) + " - " + (indice + 2) + " / " + paginas.size());
    } //updatePaginasTextForIndex
    /* ****************************************************************** */

    private void refreshCurrentPageToHD() {
        // Runs only in HD mode, both when HD is switched on and each time the pager settles.
        if (!imagemHD) return;
        int index = viewPager.getCurrentItem();
        // getItem returns the cached fragment for that item when one is held. Otherwise it builds
        // a new fragment with no view, whose loadImageHD only records the flag.
        EdicaoFragment current = (EdicaoFragment) viewPagerAdapter.getItem(index);
        if (current == null) return;
        current.loadImageHD();
    } //refreshCurrentPageToHD
    /* ****************************************************************** */

    private static class EdicaoAdapter extends FragmentStatePagerAdapter {
        /* ****************************************************************** */
        /* ************************ INSTANCE VARIABLES **********************  */
        /* ****************************************************************** */

        private List<GS_PaginaEdicaoEntity> paginas;
        /**
         * Fixed when the adapter is built, from the orientation at that moment.
         */
        private int currentSize;

        /**
         * Three cache slots pair a pager position with its fragment, and -1 marks an empty slot.
         */
        private int position1 = -1;
        private int position2 = -1;
        private int position3 = -1;

        private Fragment fragment1 = null;
        private Fragment fragment2 = null;
        private Fragment fragment3 = null;
        /* ****************************************************************** *

        /* ****************************************************************** */
        /* ************************** CONSTRUCTOR ***************************  */
        /* ****************************************************************** */

        public EdicaoAdapter(FragmentManager fm, List<GS_PaginaEdicaoEntity> paginas) {
            super(fm);
            this.paginas = paginas;
            // The item count uses the same orientation rule as the index helpers, so positions and
            // pages agree.
            currentSize = EdicaoLeitorActivity.getNumberIndexesForCurrentOrientation(paginas);
        } //EdicaoAdapter
        /* ****************************************************************** */

        @Override
        public int getCount() {
            return currentSize;
        } //getCount
        /* ****************************************************************** */

        @Override
        public Fragment getItem(int position) {

            // A position that is already cached returns its fragment without creating a new one.
            if (position1 == position) return fragment1;
            else if (position2 == position) return fragment2;
            else if (position3 == position) return fragment3;

            // Slots three or more positions away from the request are freed. Empty slots at -1 are
            // also cleared whenever the position is 2 or higher.
            if (Math.abs(position1 - position) >= 3) {
                position1 = -1;
                fragment1 = null;
            }

            if (Math.abs(position2 - position) >= 3) {
                position2 = -1;
                fragment2 = null;
            }

            if (Math.abs(position3 - position) >= 3) {
                position3 = -1;
                fragment3 = null;
            }

            EdicaoFragment fragmento = new EdicaoFragment();
            // The fragment receives the first page index for its tag and the one or two pages to
            // show.
            fragmento.setArgs(getPaginaIndexForIndex(position), getPaginasForIndex(position, this.paginas));

            // The new fragment takes the first free slot. When all three slots are taken, it is
            // returned but not cached.
            if (position1 == -1) {
                position1 = position;
                fragment1 = fragmento;
            } else if (position2 == -1) {
                position2 = position;
                fragment2 = fragmento;
            } else if (position3 == -1) {
                position3 = position;
                fragment3 = fragmento;
            }

            return fragmento;
        } //getItem
        /* ****************************************************************** */

        @Override
        public int getItemPosition(Object object) {
            // vai forcar a view a ser refeita para atualizar o conteudo exibido
            return POSITION_NONE;
        } //getItemPosition
        /* ****************************************************************** */
    } //EdicaoAdapter
    /* ****************************************************************** */

    @Override
    public void onPageScrollStateChanged(int state) {
        // The upgrade happens only after the page settles.
        if ((state == ViewPager.SCROLL_STATE_IDLE)) {
            refreshCurrentPageToHD();
        }
    } //onPageScrollStateChanged
    /* ****************************************************************** */

    @Override
    public void onPageSelected(int position) {
        // Refreshes the counter and currentPaginaIndex before they are used to choose the page to
        // save.
        updatePaginasTextForIndex(position);
        // The first page shown on the item is saved as the edition's current page.
        // loadAdapterForEdicao reads it back to resume reading there.
        GS_PaginaEdicaoEntity paginaAtual = paginas.get(currentPaginaIndex);
        edicao.setPagina_atual(paginaAtual);
        try {
            // The reading position is written to the database on every selection, and a failed
            // write is only logged.
            edicao.update();
        } catch (SQLException e) {
            Nlog.ex("-- edicao pagina exception", e);
        }
    } //onPageSelected
    /* ****************************************************************** */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    } //onPageScrolled
    /* ****************************************************************** */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // estado salvo nao e restaurado

    } //onRestoreInstanceState
    /* ****************************************************************** */

    @Override
    public boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout zoomableRelativeLayout) {
        return true;
    } //shouldDoubleTapScale
    /* ****************************************************************** */

    @Override
    public void onScaleBegin(Nix_ZoomableRelativeLayout zoomableRelativeLayout, float scaleFactor) {

    } //onScaleBegin
    /* ****************************************************************** */

    @Override
    public void onScale(Nix_ZoomableRelativeLayout zoomableRelativeLayout, float scaleFactor) {

    } //onScale
    /* ****************************************************************** */

    @Override
    public void onScaleEnd(Nix_ZoomableRelativeLayout zoomableRelativeLayout, float scaleFactor) {
        // Zooming back to exactly 1 leaves HD mode and shows the counter; any other final scale
        // enters HD mode.
        if (scaleFactor == 1)
            setImagemHD(false);
        else
            setImagemHD(true);
    } //onScaleEnd
    /* ****************************************************************** */

    @Override
    public void onSingleTapConfirmed(Nix_ZoomableRelativeLayout zoomableRelativeLayout, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea nix_zoomableTouchArea) {

        // Every confirmed tap flips HD mode, whether or not it also opens an element.
        toogleImagemHD();

        // Only touch areas added by showRect carry a page element, so taps outside them change
        // just the HD flag.
        if (nix_zoomableTouchArea != null && nix_zoomableTouchArea.getObject() instanceof GS_PaginaElementoEntity) {

            GS_PaginaElementoEntity elemento = (GS_PaginaElementoEntity) nix_zoomableTouchArea.getObject();

            // Web elements open inside the app's web view screen, while mail and video elements go
            // to whichever app handles their URL. Feed-list elements open nothing on tap.
            switch (elemento.getTipo()) {
                case GS_PaginaElementoEntity.TIPO_WEBVIEW:
                    startActivity(WebViewActivity.intentForWebView(this, "Web", elemento.getUrl()));
                    break;
                case GS_PaginaElementoEntity.TIPO_MAILTO:
                    Uri pageURI = Uri.parse(elemento.getUrl());
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, pageURI);
                    startActivity(myIntent);
                    break;
                case GS_PaginaElementoEntity.TIPO_VIDEO:
                    pageURI = Uri.parse(elemento.getUrl());
                    myIntent = new Intent(Intent.ACTION_VIEW, pageURI);
                    startActivity(myIntent);
                    break;
            }
        }
    } //onSingleTapConfirmed
    /* ****************************************************************** */

    @Override
    public void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout zoomableRelativeLayout, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea nix_zoomableTouchArea) {

    } //onDoubleTapConfirmed
    /* ****************************************************************** */

    @Override
    public void onLongPressConfirmed(Nix_ZoomableRelativeLayout zoomableRelativeLayout, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea nix_zoomableTouchArea) {

    } //onLongPressConfirmed
    /* ****************************************************************** */

    @Override
    public boolean isGestureEnabled(Nix_ZoomableRelativeLayout zoomableRelativeLayout) {

        // The layout's tag holds a first-page index, so it is mapped back to a pager item. For
        // example, landscape tag 3 is item 2.
        int indexLayout = getIndexForPaginaIndex(zoomableRelativeLayout.getCustomTag());
        int indexViewPager = viewPager.getCurrentItem();

        // Gestures are handled only by the layout on the selected item, so neighbouring pages kept
        // by the pager ignore touches.
        return (indexViewPager == indexLayout);
    } //isGestureEnabled
    /* ****************************************************************** */

}
