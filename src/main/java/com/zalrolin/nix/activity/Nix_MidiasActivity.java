/*
 * Shows a list of media objects as swipeable pages, one image per page, with overlay controls:
 * close, previous and next arrows, a page counter, an optional name, up to two action buttons and
 * an info text. Callers build the launch intent with intentForLista; onCreate reads the list,
 * start index, button icons, info text and delegate from the bundle and passes the list to a
 * FragmentStatePagerAdapter that makes one Nix_ImageFragment per position. Each fragment loads its
 * image from a file path, a URL, a drawable or a fallback icon into a zoomable layout whose
 * delegate is this activity. The activity allows gestures only on the current page, and hides the
 * controls when zoomed in or on a single tap. Page changes and action clicks go to the optional
 * delegate, whose non-null reply replaces the info text. Close and back return RESULT_OK with the
 * current index and -1 as the button code.
 */
package com.zalrolin.nix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.view.Nix_RemoteImageView;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;
import com.zalrolin.nix.view.viewpager.Nix_DepthPageTransformer;
import com.zalrolin.nix.view.viewpager.Nix_TransformableViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Listens to pager page changes and serves as the zoom delegate for every image page it hosts.
 */
@SuppressWarnings("ConstantConditions")
public class Nix_MidiasActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, Nix_ZoomableRelativeLayout.Nix_ZoomableDelegate {

    /*
     * Intents
     */
    public final static String EXTRA_INDEX = "extra_index";
    /**
     * The string under this key becomes the initial text of tvInfoBtn0; with no string that view
     * starts hidden.
     */
    public final static String EXTRA_INFO_BTN1 = "extra_info_btn1";
    /**
     * Int array of drawable resource ids; only the first two entries are used, for ibAction0 and
     * ibAction1.
     */
    public final static String EXTRA_BTN_DRAWABLES = "extra_btn_drawable";
    /**
     * The list and the delegate go through Nix_SaveRestoreStateHelper.addObject rather than a
     * plain Bundle put, and are read back with its getObject.
     */
    public final static String EXTRA_LISTA = "extra_lista";
    public final static String EXTRA_DELEGATE = "extra_delegate";
    /**
     * Result key for the pressed button code; every call in this class passes -1.
     */
    public final static String EXTRA_ACTION_BTN = "extra_actionbutton";

    /*
     * Seta os valores de cores que serão usados
     */
    public static int COLOR_BACKGROUND = 0xFFFFFFFF;
    /**
     * ARGB values; 0x40000000 is black at 64/255, about 25% opacity. These statics are read in
     * onCreate and getIconDrawable, so changes apply only to screens created afterwards.
     */
    public static int COLOR_BACKGROUND_ELEMENTS = 0x40000000;
    public static int COLOR_ICONS = 0xFFFFFFFF;
    public static int COLOR_TEXT = 0xFFFFFFFF;
    public static int TEXT_MAX_LINES = 3;
    /**
     * Shown by a page whose object has neither a url nor a drawable.
     */
    public static int NOT_FOUND_IMAGE_RESOURCE = R.drawable.ic_panorama_black_48dp;

    /*
     * Gera uma intent para uma lista de objetos para midia fazer a exibição
     */
    public static Intent intentForLista(Context ctx, List<Nix_MidiaViewPagerObject> lista, int index, Nix_MidiasActivityDelegate delegate, String infoButton1, int... btnDrawables) {
        // The index is not checked here; onCreate passes it straight to listaObjects.get, so it
        // must lie inside the list. A null btnDrawables means no action buttons are shown.
        Intent intent = new Intent(ctx, Nix_MidiasActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_INDEX, index);
        extras.putString(EXTRA_INFO_BTN1, infoButton1);
        extras.putIntArray(EXTRA_BTN_DRAWABLES, btnDrawables);
        Nix_SaveRestoreStateHelper.addObject(extras, EXTRA_LISTA, lista);
        Nix_SaveRestoreStateHelper.addObject(extras, EXTRA_DELEGATE, delegate);
        intent.putExtras(extras);
        return intent;
    }

    public static Intent intentForLista(Context ctx, List<Nix_MidiaViewPagerObject> lista, int index) {
        // No delegate, no info text and a null drawable array, so neither action button appears.
        return intentForLista(ctx, lista, index, null, null, null);
    }

    public static Intent intentForLista(Context ctx, List<Nix_MidiaViewPagerObject> lista, int index, Nix_MidiasActivityDelegate delegate, int... btnDrawables) {
        return intentForLista(ctx, lista, index, delegate, null, btnDrawables);
    }


    /*
     * Delegate para as interações do usuario na Intent
     * Tambem pode passar parametros para "setar" informações na tela
     */
    public interface Nix_MidiasActivityDelegate {
        /**
         * buttonIndex is 0 or 1 for the two action buttons; a non-null return replaces the info
         * text, while null leaves it as it is.
         */
        String onMidiasButtonClick(Nix_MidiasActivity activity, int itemIndex, int buttonIndex);

        /**
         * Called from onPageSelected with the new position; the return value is handled the same
         * way as for button clicks.
         */
        String onMidiasScrollToIndex(Nix_MidiasActivity activity, int newIndex);
    }

    public static class Nix_MidiaViewPagerObject {
        private int tipo;
        /**
         * May hold a local file path or a remote URL; the fragment checks for an existing file
         * first.
         */
        private String url;
        private String nome;
        /**
         * Used only when url is empty.
         */
        private Drawable drawable;

        public final static int TIPO_IMAGEM = 0;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getTipo() {
            return tipo;
        }

        public void setTipo(int tipo) {
            this.tipo = tipo;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

    }

    /*
     * Snapshot do estado
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys intentForLista uses, so recreation reads it the same way as a first
        // launch; the info text is saved as currently shown, including replies from the delegate.
        outState.putInt(EXTRA_INDEX, viewPager.getCurrentItem());
        outState.putString(EXTRA_INFO_BTN1, tvInfoBtn0.getText().toString());
        outState.putIntArray(EXTRA_BTN_DRAWABLES, btnDrawablesList);
        Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_LISTA, listaObjects);
        Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_DELEGATE, delegate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and writes these values again; setCurrentItem moves the pager to the
        // saved page, and the pager reports a change through onPageSelected.
        tvInfoBtn0.setText(savedInstanceState.getString(EXTRA_INFO_BTN1));
        listaObjects = (List<Nix_MidiaViewPagerObject>) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_LISTA);
        delegate = (Nix_MidiasActivityDelegate) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_DELEGATE);
        if (savedInstanceState.containsKey(EXTRA_INDEX)) {
            viewPager.setCurrentItem(savedInstanceState.getInt(EXTRA_INDEX));
        }
    }

    /*
     * Views
     */
    private Nix_TransformableViewPager viewPager;
    private ViewGroup infoContainer;

    private ImageButton ibProximo;
    private ImageButton ibFechar;
    private ImageButton ibAnterior;
    private ImageButton ibAction0;
    private ImageButton ibAction1;

    private TextView tvNome;
    private TextView tvPaginas;
    private TextView tvInfoBtn0;

    private ViewPagerAdapter viewPagerAdapter;

    /*
     * Delegate da implementação
     */
    private Nix_MidiasActivityDelegate delegate;

    private List<Nix_MidiaViewPagerObject> listaObjects;
    /**
     * True while the overlay controls are shown; exbeEscondePrimeiroUtilmoImageButton reads it to
     * keep the arrows hidden while controls are off.
     */
    private boolean monstrandoBotoes = true;
    /**
     * Also decides which action buttons reappear in exibeImageButtons.
     */
    private int[] btnDrawablesList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nix_screen_midias);

        // Every value below is read from the bundle this helper returns. The list must be present
        // and non-empty, because size() and get(initialIndex) are called on it further down.
        savedInstanceState = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent(), savedInstanceState);

        int initialIndex = 0;
        String infoBtn0 = null;
        btnDrawablesList = null;

        if (savedInstanceState != null) {
            initialIndex = savedInstanceState.getInt(EXTRA_INDEX);
            listaObjects = (List<Nix_MidiaViewPagerObject>) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_LISTA);
            btnDrawablesList = savedInstanceState.getIntArray(EXTRA_BTN_DRAWABLES);
            delegate = (Nix_MidiasActivityDelegate) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_DELEGATE);
            infoBtn0 = savedInstanceState.getString(EXTRA_INFO_BTN1);
        }

        infoContainer = (ViewGroup) findViewById(R.id.info_container);
        infoContainer.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        viewPager = (Nix_TransformableViewPager) findViewById(R.id.container);
        viewPager.setBackgroundColor(COLOR_BACKGROUND);
        // The true argument reverses page drawing order, which the depth transformer's overlap
        // between pages works with.
        viewPager.setPageTransformer(true, new Nix_DepthPageTransformer());
        // Lets onPageSelected refresh the arrows, name and counter, and notify the delegate.
        viewPager.setOnPageChangeListener(this);
        // The adapter holds the same list instance as listaObjects.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), listaObjects);
        viewPager.setAdapter(viewPagerAdapter);

        tvNome = (TextView) findViewById(R.id.tvNome);
        tvNome.setTextColor(COLOR_TEXT);
        tvNome.setMaxLines(TEXT_MAX_LINES);

        tvPaginas = (TextView) findViewById(R.id.tvPaginas);
        tvPaginas.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        tvPaginas.setTextColor(COLOR_TEXT);

        ibFechar = (ImageButton) findViewById(R.id.ibFechar);
        ibFechar.setImageDrawable(getIconDrawable(R.drawable.ic_close_black_48dp));
        ibFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFecharButtonClick();
            }
        });
        ibAnterior = (ImageButton) findViewById(R.id.ibAnterior);
        ibAnterior.setImageDrawable(getIconDrawable(R.drawable.ic_chevron_left_black_48dp));
        ibAnterior.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        ibAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnteriorButtonClick();
            }
        });
        ibProximo = (ImageButton) findViewById(R.id.ibProximo);
        ibProximo.setImageDrawable(getIconDrawable(R.drawable.ic_chevron_right_black_48dp));
        ibProximo.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        ibProximo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProximoButtonClick();
            }
        });

        ibAction0 = (ImageButton) findViewById(R.id.ibAction0);
        ibAction0.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        ibAction0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButton0Click();
            }
        });

        ibAction1 = (ImageButton) findViewById(R.id.ibAction1);
        ibAction1.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
        ibAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButton1Click();
            }
        });

        tvInfoBtn0 = (TextView) findViewById(R.id.tvInfoBtn0);
        // Colors are set only here; later text changes through setTvBtn0Text keep them.
        if (infoBtn0 != null) {
            tvInfoBtn0.setText(infoBtn0);
            tvInfoBtn0.setVisibility(View.VISIBLE);
            tvInfoBtn0.setBackgroundColor(COLOR_BACKGROUND_ELEMENTS);
            tvInfoBtn0.setTextColor(COLOR_TEXT);
        } else {
            tvInfoBtn0.setVisibility(View.GONE);
        }

        // Both action buttons start hidden and are shown only for the icons supplied below.
        ibAction0.setVisibility(View.GONE);
        ibAction1.setVisibility(View.GONE);

        // Entries past the second are skipped: with {a, b, c}, ibAction0 shows a, ibAction1 shows
        // b, and c is ignored.
        if (btnDrawablesList != null) {
            for (int i = 0; i < btnDrawablesList.length; i++) {
                switch (i) {
                    case 0:
                        ibAction0.setImageDrawable(getIconDrawable(btnDrawablesList[i]));
                        ibAction0.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        ibAction1.setImageDrawable(getIconDrawable(btnDrawablesList[i]));
                        ibAction1.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // With a one-item list the index is both 0 and size - 1, so both arrows are hidden.
        if (initialIndex == 0) {
            ibAnterior.setVisibility(View.GONE);
        }

        if (initialIndex == listaObjects.size() - 1) {
            ibProximo.setVisibility(View.GONE);
        }

        getSupportActionBar().hide();

        deveExibirNome(listaObjects.get(initialIndex));
        // The counter is 1-based: index 2 in a list of 5 shows "3/5".
        tvPaginas.setText(String.valueOf(initialIndex + 1) + "/" + String.valueOf(listaObjects.size()));

        viewPager.setCurrentItem(initialIndex);
    }

    private Drawable getIconDrawable(int resource) {
        Drawable d = ResourcesCompat.getDrawable(getResources(), resource, null);
        // SRC_ATOP keeps the icon's shape and alpha but paints its pixels in COLOR_ICONS.
        d.setColorFilter(new PorterDuffColorFilter(COLOR_ICONS, PorterDuff.Mode.SRC_ATOP));
        return d;
    }

    private void setTvBtn0Text(String text) {
        // Clearing the text on null matters because exibeImageButtons shows the info view only
        // when its text is not empty.
        if (text != null) {
            tvInfoBtn0.setText(text);
            tvInfoBtn0.setVisibility(View.VISIBLE);
        } else {
            tvInfoBtn0.setText("");
            tvInfoBtn0.setVisibility(View.GONE);
        }
    }

    private void onActionButton0Click() {
        if (delegate != null) {
            // The delegate gets the current page and button 0; a null reply leaves the info text
            // unchanged.
            String response = delegate.onMidiasButtonClick(this, viewPager.getCurrentItem(), 0);
            if (response != null) {
                setTvBtn0Text(response);
            }
        }
    }

    private void onActionButton1Click() {
        if (delegate != null) {
            // Same as button 0, but reports button index 1.
            String response = delegate.onMidiasButtonClick(this, viewPager.getCurrentItem(), 1);
            if (response != null) {
                setTvBtn0Text(response);
            }
        }
    }

    private void onFecharButtonClick() {
        // The result is set before finish so the caller receives it.
        setResultOKValues(-1);
        finish();
    }

    private void setResultOKValues(int buttonPressed) {
        // Always RESULT_OK; EXTRA_INDEX holds the page shown at closing, so the caller can follow
        // where the user stopped.
        Intent data = new Intent();
        data.putExtra(EXTRA_INDEX, viewPager.getCurrentItem());
        data.putExtra(EXTRA_ACTION_BTN, buttonPressed);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling finishes the activity.
        setResultOKValues(-1);
        super.onBackPressed();
    }

    private void onAnteriorButtonClick() {
        // No bound check here; the arrows are hidden on the first and last pages, so these calls
        // come only from pages where a neighbour exists.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    private void onProximoButtonClick() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void toggleImageButtons() {
        // Driven by single taps on an image page.
        if (monstrandoBotoes) {
            escondeImageButtons();
        } else {
            exibeImageButtons();
        }
    }

    private void exibeImageButtons() {
        // Set first because exbeEscondePrimeiroUtilmoImageButton, called at the end, shows arrows
        // only while this flag is true.
        monstrandoBotoes = true;
        // The name reappears only if the current object has one.
        deveExibirNome(listaObjects.get(viewPager.getCurrentItem()));
        infoContainer.setVisibility(View.VISIBLE);
        tvPaginas.setVisibility(View.VISIBLE);
        ibFechar.setVisibility(View.VISIBLE);
        // When no icons were supplied, the action buttons and info text are left hidden, as
        // escondeImageButtons set them.
        if (btnDrawablesList != null) {
            if (btnDrawablesList.length >= 1) {
                ibAction0.setVisibility(View.VISIBLE);
            } else {
                ibAction0.setVisibility(View.GONE);
            }
            if (btnDrawablesList.length >= 2) {
                ibAction1.setVisibility(View.VISIBLE);
            } else {
                ibAction1.setVisibility(View.GONE);
            }

            if (!Nix_Utils.stringIsEmpty(tvInfoBtn0.getText().toString())) {
                tvInfoBtn0.setVisibility(View.VISIBLE);
            } else {
                tvInfoBtn0.setVisibility(View.GONE);
            }
        }
        exbeEscondePrimeiroUtilmoImageButton();
    }

    private void escondeImageButtons() {
        // Hides every control including the arrows; with the flag false, later page changes keep
        // the arrows hidden too.
        tvNome.setVisibility(View.GONE);
        tvPaginas.setVisibility(View.GONE);
        ibFechar.setVisibility(View.GONE);
        ibAnterior.setVisibility(View.GONE);
        ibProximo.setVisibility(View.GONE);
        ibAction0.setVisibility(View.GONE);
        ibAction1.setVisibility(View.GONE);
        tvInfoBtn0.setVisibility(View.GONE);
        infoContainer.setVisibility(View.GONE);
        monstrandoBotoes = false;
    }

    private void exbeEscondePrimeiroUtilmoImageButton() {
        // Example with 4 pages: on page 0 only next shows, on page 3 only previous, on pages 1 and
        // 2 both; with controls hidden, neither shows.
        if (viewPager.getCurrentItem() != 0 && monstrandoBotoes) {
            ibAnterior.setVisibility(View.VISIBLE);
        } else {
            ibAnterior.setVisibility(View.GONE);
        }
        if (viewPager.getCurrentItem() != listaObjects.size() - 1 && monstrandoBotoes) {
            ibProximo.setVisibility(View.VISIBLE);
        } else {
            ibProximo.setVisibility(View.GONE);
        }
    }

    private void deveExibirNome(Nix_MidiaViewPagerObject object) {
        // Only null hides the label; an empty name still shows an empty view.
        if (object.getNome() != null) {
            tvNome.setText(object.getNome());
            tvNome.setVisibility(View.VISIBLE);
        } else {
            tvNome.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Arrows, name and counter are refreshed before the delegate is asked, so its reply is the
        // last change to the screen.
        exbeEscondePrimeiroUtilmoImageButton();
        deveExibirNome(listaObjects.get(position));
        tvPaginas.setText(String.valueOf(viewPager.getCurrentItem() + 1) + "/" + String.valueOf(listaObjects.size()));

        if (delegate != null) {
            String response = delegate.onMidiasScrollToIndex(this, position);
            if (response != null) {
                setTvBtn0Text(response);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*
     * Fragment para exibir as imagens
     */
    public static class Nix_ImageFragment extends Fragment {

        /**
         * Bundle key under which the page's object is saved and restored.
         */
        private static final String EXTRA_OBJECT = "extra_object";

        private Nix_RemoteImageView imageView;
        private Nix_ZoomableRelativeLayout zoomContainer;
        /**
         * Set by the adapter for a new page; when the fragment is recreated it comes from the
         * no-argument constructor, so onCreateView reads the object back from saved state.
         */
        private Nix_MidiaViewPagerObject midiaObject;
        /**
         * Page position, copied into the zoom layout's custom tag so isGestureEnabled can match it
         * with the current page.
         */
        private int index;

        public Nix_MidiaViewPagerObject getMidiaObject() {
            return midiaObject;
        }

        public void setMidiaObject(Nix_MidiaViewPagerObject midiaObject) {
            this.midiaObject = midiaObject;
        }

        @Override
        public void onDestroy() {
            if (imageView != null) {
                // Cancels any pending image load before the fragment is gone, and drops the view
                // reference.
                imageView.cancelRequest();
                imageView = null;
            }
            super.onDestroy();
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public Nix_ImageFragment() {

        }

        public Nix_MidiasActivity getCurrentActivity() {
            // The cast requires the host to be Nix_MidiasActivity, and getActivity returns null
            // while the fragment is detached.
            return (Nix_MidiasActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                midiaObject = (Nix_MidiaViewPagerObject) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_OBJECT);
            }

            zoomContainer = (Nix_ZoomableRelativeLayout) inflater.inflate(R.layout.nix_screen_remote_image_zoomable, container, false);
            // The activity decides through isGestureEnabled whether this page handles zoom and tap
            // gestures.
            zoomContainer.setZoomableDelegate(getCurrentActivity());
            zoomContainer.setScaleRange(1f, 5f, 3f);
            zoomContainer.setCustomTag(index);

            imageView = (Nix_RemoteImageView) zoomContainer.findViewById(R.id.image);
            // A non-empty url is tried first as a local file, decoded in full on this thread; if
            // no such file exists, it is loaded as a URL, cache first. Any exception is logged
            // with Nlog.ex and no image is set.
            if (!Nix_Utils.stringIsEmpty(midiaObject.getUrl())) {
                try {
                    File f = new File(midiaObject.getUrl());
                    if (f.exists()) {
                        FileInputStream fis = new FileInputStream(f);
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        imageView.setImage(bitmap);
                    } else {
                        imageView.loadFromURLCacheFirst(midiaObject.getUrl());
                    }
                } catch (Exception e) {
                    Nlog.ex(getClass().getName(), e);
                }
            } else if (midiaObject.getDrawable() != null) {
                imageView.setImage(midiaObject.getDrawable());
            } else {
                // Fallback when there is neither url nor drawable: the not-found icon, tinted when
                // hosted by Nix_MidiasActivity.
                imageView.setImage(getIconDrawable(NOT_FOUND_IMAGE_RESOURCE));
            }

            Nix_SaveRestoreStateHelper.bundleClearId(savedInstanceState);

            return zoomContainer;
        }

        public Drawable getIconDrawable(int resource) {
            // Uses the activity's tinted icon when possible; under any other host the icon is
            // returned untinted.
            if (getActivity() instanceof Nix_MidiasActivity) {
                return ((Nix_MidiasActivity) getActivity()).getIconDrawable(resource);
            } else {
                return ResourcesCompat.getDrawable(getResources(), resource, null);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the object so a recreated fragment can show the same media.
            Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_OBJECT, midiaObject);
        }
    }

    /*
     * Adapter para a ViewPager
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<Nix_MidiaViewPagerObject> itens;

        public ViewPagerAdapter(FragmentManager fm, List<Nix_MidiaViewPagerObject> itens) {
            // Only the visible page's fragment reaches RESUMED; the other pages the pager keeps
            // stay at most STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.itens = itens;
        }

        @Override
        public int getCount() {
            return itens.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager every existing page stays where it is, so notifyDataSetChanged does
            // not rebuild fragments already created.
            return POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built each time the pager needs a page that has no fragment
            // restored from state.
            Nix_MidiaViewPagerObject o = itens.get(position);
            Nix_ImageFragment imageFragment = new Nix_ImageFragment();
            imageFragment.setMidiaObject(o);
            imageFragment.setIndex(position);
            return imageFragment;
        }
    }


    /*
     * Delegate ZoomableRelativeLayout
     */
    @Override
    public boolean isGestureEnabled(Nix_ZoomableRelativeLayout zoomableView) {
        // On page 2, only the layout tagged 2 answers true, so neighbour pages the pager keeps
        // ignore gestures.
        return viewPager.getCurrentItem() == zoomableView.getCustomTag();
    }

    @Override
    public void onScaleBegin(Nix_ZoomableRelativeLayout zoomableView, float scaleFactor) {

    }

    @Override
    public void onScale(Nix_ZoomableRelativeLayout zoomableView, float scaleFactor) {

    }

    @Override
    public void onScaleEnd(Nix_ZoomableRelativeLayout zoomableView, float newScale) {
        // Zooming past 1x hides the controls to show more of the image; ending back at 1x or below
        // shows them again.
        if (newScale > 1.0f) {
            escondeImageButtons();
        } else {
            exibeImageButtons();
        }
    }


    @Override
    public void onSingleTapConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {
        // Any single tap, whatever the touch area, flips the controls.
        toggleImageButtons();
    }

    @Override
    public void onLongPressConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

    }

    @Override
    public void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout zoomableView, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {
    }

    @Override
    public boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout zoomableView) {
        // Double tap may always change the scale on every page.
        return true;
    }
}
