/*
 * Hosts a horizontally paged set of feed screens for one menu entry, with a row of nav icons, a
 * search box and a configurable toolbar of shortcut buttons. setMenu is the hub: it loads the
 * entry's child entries from the local DAO, or sends a web service command first when the entry's
 * list is still pending and reloads once that command finishes. It then rebuilds the pager adapter
 * and the nav row. Page changes, nav taps, the next and previous buttons and the back-press chain
 * all move the same ViewPager, and updateNavForPosition keeps the nav indicator in step. The radio
 * player and the menu configuration manager call back into setupToolbar so the toolbar buttons are
 * rebuilt whenever either one changes.
 */
package br.com.weldelin.jornal.activitys.fragments;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuConfiguracaoManager;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseFragment;
import br.com.weldelin.jornal.firebase.FBA_Helper;
import br.com.weldelin.jornal.helpers.ViewUtils;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.MenuFeedCmd;
import br.com.weldelin.jornal.model.webservice.cmd.PesquisaCmd;
import br.com.weldelin.jornal.services.RadioPlayer;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.Nix_ViewUtils;
import com.zalrolin.nix.ws.Nix_JsonUtils;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ViewPager listener, as delegate for child FeedListFragment pages, and as observer of
 * the radio player and the menu configuration, so that one object coordinates every view it owns.
 */
public class FeedPagerContainerFragment extends WebServiceBaseFragment implements
        ViewPager.OnPageChangeListener,
        FeedListFragment.FeedListFragmentDelegate,
        RadioPlayer.RadioPlayerObserver,
        MenuConfiguracaoManager.MenuConfiguracaoManagerListener {


    /**
     * Bundle key for the pager index, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    public static final String EXTRA_PAGE_LAST = "extra_last_id";
    public static final String EXTRA_MODE = "extra_mode";

    /**
     * MODE_NORMAL shows the nav row, progress dialogs and analytics screen views; MODE_DESTAQUE
     * instead uses the next and previous buttons and handles web service errors quietly.
     */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_DESTAQUE = 2;
    /**
     * Also passed to each FeedPagerAdapter and from there to every FeedListFragment page, so it
     * must be set before setMenu builds the adapter.
     */
    private int mode = MODE_NORMAL;
    public void setMode(int value) {
        mode = value;
    }

    public static final int MENU_SEARCH_ID = 100;
    /**
     * The entry whose pages were last built; setMenu compares ids against it to skip reloading the
     * same entry.
     */
    private GS_MenuFeedEntity menuLoaded;
    /**
     * The entry the fragment is browsing. Search results never replace it, so clearing a search
     * can return to it through setMenu(menu, true).
     */
    private GS_MenuFeedEntity menu;
    public GS_MenuFeedEntity getMenu() {
        return menu;
    }

    //region View components
    private RelativeLayout viewContainer;
    private ViewPager viewPager;
    private EditText mEdSearch;
    private ViewGroup mNavGroup;
    private RecyclerView mNavView;
    private View mNavSelectedIdentifier;
    private LinearLayout lvToolbarNavContainer;
    private ImageButton btnNext, btnPrev;
    //endregion

    private FeedPagerAdapter adapter;
    /**
     * The pages last handed to the pager, in pager order; positions from the pager and the nav row
     * index into it.
     */
    private List<GS_MenuFeedEntity> listFeed;
    /**
     * Kept as a field because the toolbar button listeners look up their item by index in it when
     * clicked, not when they are created.
     */
    private JSONArray toolbarNavList;

    /**
     * The saved mode is read before the button switch and before reloadMenu, so both use the
     * restored mode rather than the default.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewContainer = (RelativeLayout) inflater.inflate(R.layout.screen_feedpagercontainer, container, false);
        viewPager = viewContainer.findViewById(R.id.viewPager);

        mEdSearch = viewContainer.findViewById(R.id.edt_search);
        // Runs the search when the keyboard's search action is pressed. It returns true for every
        // action, so the editor consumes them all.
        mEdSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                    onSearchFeedAction();
                return true;
            }
        });
        mNavGroup = viewContainer.findViewById(R.id.navGroup);
        mNavSelectedIdentifier = viewContainer.findViewById(R.id.navSelectedIdentifier);
        mNavView = viewContainer.findViewById(R.id.navView);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        mNavView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mNavView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nav_divider));
        mNavView.addItemDecoration(dividerItemDecoration);

        if(savedInstanceState != null) {
            mode = savedInstanceState.getInt(EXTRA_MODE, MODE_NORMAL);
        }

        btnNext = viewContainer.findViewById(R.id.btn_next);
        btnPrev = viewContainer.findViewById(R.id.btn_prev);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionTouchNext();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionTouchPrev();
            }
        });

        // Both modes start with the buttons hidden; setMenu shows them later in MODE_DESTAQUE once
        // it knows there is more than one page.
        switch (mode) {
            case MODE_DESTAQUE:
                btnNext.setVisibility(View.GONE); btnPrev.setVisibility(View.GONE);
                break;

            case MODE_NORMAL:
                btnNext.setVisibility(View.GONE); btnPrev.setVisibility(View.GONE);
                break;
        }

        // Builds the pages for the current menu field. When the menu is null this still installs
        // an adapter with no list, so the pager shows the not-found page.
        try {
            reloadMenu();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        setupToolbar(viewContainer, inflater);

        //region listeners
        viewPager.addOnPageChangeListener(this);
        //endregion

        viewContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Needed for onCreateOptionsMenu to add the search item.
        setHasOptionsMenu(true);

        return viewContainer;
    }

    //region Toolbar

    private void setupToolbar(View view, LayoutInflater inflater) {

        // Can be called with null arguments from the radio and configuration callbacks. It then
        // falls back to the stored container and to an inflater from the fragment's or the view's
        // context, and returns quietly if neither exists.
        try {
            if(view == null) {
                view = viewContainer;

                if(view == null)
                    return;
            }

            if(inflater == null) {
                if(getContext() == null) {
                    if(view.getContext() == null)
                        return;
                    else
                        inflater = LayoutInflater.from(view.getContext());
                } else
                    inflater = LayoutInflater.from(getContext());

                if(inflater == null)
                    return;
            }

            // Looked up only once; later rebuilds reuse the same container.
            if(lvToolbarNavContainer == null)
                lvToolbarNavContainer = view.findViewById(R.id.groupNavMenu);

            // The list is read again on every rebuild, so a configuration update changes the
            // buttons shown.
            toolbarNavList = GS_Configs.getToolbarMenuList();

            // Old buttons are removed first so a rebuild never duplicates them. The weight sum
            // equals the button count, letting the children share the row's width.
            lvToolbarNavContainer.removeAllViews();
            lvToolbarNavContainer.setWeightSum(toolbarNavList.length());

            // A non-empty TOOLBAR_BG_COLOR string from the config overrides the default background
            // colour resource. The same colour also feeds each button's pressed-state selector.
            int bgToolbar = !Nix_Utils.stringIsEmpty(GS_Configs.getStringForKey("TOOLBAR_BG_COLOR", null))
                    ? Nix_ViewUtils.customParseColor(GS_Configs.getStringForKey("TOOLBAR_BG_COLOR", null))
                    : ResourcesCompat.getColor(getResources(), R.color.toolbar_bg_default, null);

            lvToolbarNavContainer.setBackgroundColor(bgToolbar);

            // The tint is applied only to buttons that use a built-in drawable; downloaded icons
            // and radio icons keep their own colours.
            int tintToolbar = !Nix_Utils.stringIsEmpty(GS_Configs.getStringForKey("TOOLBAR_TINT_COLOR", null))
                    ? Nix_ViewUtils.customParseColor(GS_Configs.getStringForKey("TOOLBAR_TINT_COLOR", null))
                    : ResourcesCompat.getColor(getResources(), R.color.toolbar_tint_default, null);

            for(int i = 0; i < toolbarNavList.length(); i++) {

                JSONObject itemMenu = toolbarNavList.optJSONObject(i);
                int tipo_id = itemMenu.optInt("tipo_id");

                ImageButton button;

                button = (ImageButton) inflater.inflate(R.layout.toolbar_button, lvToolbarNavContainer, false);

                // The tag stores the item's index in toolbarNavList, which the click handler uses
                // to find its JSON item.
                button.setTag(i);
                button.setBackground(ViewUtils.makeSelectorForColor(bgToolbar));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The url, titulo and tipo_id of the clicked item are turned into a
                        // custom-destination feed entry, and MenuFeedActivity decides what to open
                        // for it.
                        int indice = (int) v.getTag();

                        JSONObject jsonMenuItem = toolbarNavList.optJSONObject(indice);

                        GS_MenuFeedEntity menuFeed =
                                GS_MenuFeedDao.getInstance()
                                    .feedCustomDestino(
                                            jsonMenuItem.optString("url"),
                                            jsonMenuItem.optString("titulo"),
                                            jsonMenuItem.optInt("tipo_id"));

                        MenuFeedActivity.doActionForFeed(menuFeed, getContext(), true);
                    }
                });

                // tipo 10: radio button, icon reflects the player state
                if(tipo_id == GS_MenuFeedEntity.TIPO_RADIO_PLAY_PAUSE) {

                    // The icon reflects the player state at the moment of the build;
                    // onRadioChangeState rebuilds the toolbar so it follows later changes.
                    if(RadioPlayer.getInstance().isPlaying())
                        button.setImageResource(R.drawable.bt_radio_pause);
                    else
                        button.setImageResource(R.drawable.bt_radio_play);
                }
                else {

                    // Icon source order: icon_url_android first, then icon_url, then a named
                    // built-in drawable from the "icon" key.
                    String url = Nix_JsonUtils.optString("icon_url_android", itemMenu);

                    if(Nix_Utils.stringIsEmpty(url))
                        url = Nix_JsonUtils.optString("icon_url", itemMenu);

                    // The download runs asynchronously and sets the image on the button when it
                    // completes.
                    if(!Nix_Utils.stringIsEmpty(url)) {
                        new ViewUtils.DownloadImageTask(button).execute(url);
                    }
                    else {

                        button.setColorFilter(tintToolbar);

                        String icon = itemMenu.optString("icon");

                        // Names outside the four listed cases leave whatever image the
                        // toolbar_button layout provides.
                        if(!Nix_Utils.stringIsEmpty(icon))
                            switch (icon) {
                                case "nav_especiais":
                                    button.setImageResource(R.drawable.bt_especiais);
                                    break;

                                case "nav_edicao_digital":
                                    button.setImageResource(R.drawable.bt_digital);
                                    break;

                                case "nav_fale_redacao":
                                    button.setImageResource(R.drawable.bt_fale_redacao);
                                    break;

                                case "nav_recomendadas":
                                    button.setImageResource(R.drawable.bt_sugeridas);
                                    break;
                            }
                    }
                }

                lvToolbarNavContainer.addView(button);
            }

        } catch (Exception ex) {
            // Any failure while building, such as a detached fragment with no resources, is logged
            // and sent to Crashlytics instead of crashing the screen.
            Nlog.ex("Setup toolbar sem contexto", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
    //endregion

    //region State

    @Override
    public void onStart() {
        // Registers for radio state and menu configuration updates; the matching removal is in
        // onDestroy.
        super.onStart();

        RadioPlayer.getInstance().addObserver(this);
        MenuConfiguracaoManager.getInstance().addUpdateListener(this);
    }

    @Override
    public void onDestroy() {

        // Removed before super.onDestroy so the singletons stop calling back into this fragment.
        RadioPlayer.getInstance().removeObserver(this);
        MenuConfiguracaoManager.getInstance().removeUpdateListener(this);

        super.onDestroy();
    }
    //endregion

    //region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The icon shows the "search off" variant while the search box is visible;
        // invalidateOptionsMenu in onOptionsItemSelected rebuilds the menu so the icon follows
        // each toggle.
        MenuItem item = menu.add(Menu.NONE, MENU_SEARCH_ID, Menu.NONE, R.string.def_pesquisar);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(mEdSearch.getVisibility() == View.VISIBLE ? R.drawable.ic_search_off_white_24dp : R.drawable.ic_search_white_24dp);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEARCH_ID:

                // The nav group is made visible first, so the condition on the next line reduces
                // to the edit box's own visibility and each tap toggles it between shown and gone.
                mNavGroup.setVisibility(View.VISIBLE);
                mEdSearch.setVisibility(mNavGroup.getVisibility() == View.VISIBLE && mEdSearch.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                // Forces onCreateOptionsMenu to run again so the icon matches the new state of the
                // search box.
                getActivity().invalidateOptionsMenu();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region RadioPlayer.RadioPlayerObserver
    @Override
    public void onRadioChangeState(RadioPlayer player, boolean playing) {

        // The callback can arrive while no view exists, and then there is no toolbar to rebuild.
        if(viewContainer == null)
            return;

        setupToolbar(viewContainer, null);
    }
    //endregion

    //region FeedListFragment.FeedListFragmentDelegate
    @Override
    public void onFeedToggleRequireToggleNav(FeedListFragment sender, boolean visible) {
        // Lets a child list page hide or show the nav area, for example while it scrolls.
        mNavGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFeedRefreshStarted(FeedListFragment sender) {
        // A refresh started in a child page always brings the nav area back.
        mNavGroup.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Saved state

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pager index is stored only when a view exists.
        if(viewPager != null)
            outState.putInt(EXTRA_PAGE_LAST, viewPager.getCurrentItem());

        // Saved so onCreateView can restore the mode before building the buttons and pages.
        outState.putInt(EXTRA_MODE, mode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the page only when onCreateView already installed an adapter for a known menu;
        // otherwise there is nothing to restore into.
        if(savedInstanceState != null
                && savedInstanceState.containsKey(EXTRA_PAGE_LAST)
                && menu != null
                && viewPager.getAdapter() != null) {

            int lastPage = savedInstanceState.getInt(EXTRA_PAGE_LAST);

            // Range check against the current adapter, since the restored menu may now have fewer
            // pages than when the state was saved.
            if(lastPage >= 0 && lastPage < viewPager.getAdapter().getCount())
                viewPager.setCurrentItem(lastPage);
        }
    }
    //endregion

    private void onNavFeedClick(GS_MenuFeedEntity feedItem, int position) {
        // Selecting the page triggers onPageSelected, which updates the indicator and sends the
        // screen view.
        viewPager.setCurrentItem(position);
    }

    private void updateNavForPosition(int position) {
        // Runs only when there is more than one page, because the nav row is hidden for a single
        // page.
        if(listFeed != null && listFeed.size() > 1) {
            GS_MenuFeedEntity feedItem = listFeed.get(position);

            mNavView.smoothScrollToPosition(position);

            // The indicator takes the page's background colour; an empty cor_fundo leaves it fully
            // transparent.
            mNavSelectedIdentifier.setBackgroundColor(!Nix_Utils.stringIsEmpty(feedItem.getCor_fundo()) ? Color.parseColor(feedItem.getCor_fundo()) : Color.argb(0,0,0,0));
        }
    }

    private void reloadMenu() throws SQLException {
        // Always forced, so the pages are rebuilt even when the id matches menuLoaded.
        setMenu(menu, true);
    }

    private void onSearchFeedAction() {
        // An empty or whitespace-only term returns to the stored menu instead of searching.
        if(mEdSearch.getText().toString().trim().isEmpty()) {
            setMenu(menu, true);
        } else {
            // The search entry built for the term goes through setMenu, which loads it without
            // replacing the stored menu field.
            GS_MenuFeedEntity menuData = PesquisaCmd.feedPesquisaParaTermo(mEdSearch.getText().toString(), false);
            setMenu(menuData, true);
        }
    }

    public void setMenu(GS_MenuFeedEntity menuItem, boolean force) {

        // Without an activity there is no context for the DAO refresh, the web request or the
        // child fragment manager, so nothing is done.
        if(getActivity() == null)
            return;

        if(menuItem != null) {
            // destino 7 always forces a reload
            if(!force)
                force = menuItem.getDestino().intValue() == GS_MenuFeedEntity.DESTINO_CUSTOM;

            // destino 4 is loaded without replacing the current menu
            if(menuItem.getDestino().intValue() != GS_MenuFeedEntity.DESTINO_PESQUISA) {
                // Skips the rebuild when the same id is already loaded and no reload is forced.
                // Example: menuLoaded id 5 with a new entry of id 5 and force false returns here;
                // force true continues.
                if(menuLoaded != null && !force && menuItem.getId() != null && menuLoaded.getId() != null
                        && menuItem.getId().equals(menuLoaded.getId()))
                    return;

                // Search entries never reach this line, so the menu field keeps the last
                // non-search entry.
                this.menu = menuItem;
            }
        }

        try {
            // Only entries with an id are refreshed from the database. A search entry without an
            // id skips this step.
            if(menuItem != null && menuItem.getId() != null)
                GS_MenuFeedDao.getInstance().refresh(menuItem);
        } catch (Exception e) {
            // A failed refresh ends the call before any view is changed.
            return;
        }

        try {
            // A pending list is fetched first. webServiceDidFinishOK then calls reloadMenu, which
            // rebuilds from the stored menu field.
            if(menuItem != null && menuItem.getLista_pendente()) {
                MenuFeedCmd cmd = new MenuFeedCmd(menuItem);
                createWebServiceRequest().sendCommand(cmd, this);
                // Returns before touching the pager; the rebuild happens after the web response.
                return;
            }
        } catch (Exception e) {
            Nlog.ex(this.getClass(), e);
            return;
        }

        // setMenu can run before onCreateView has created the views, so the database and network
        // steps above may happen without a view.
        if(mNavGroup == null || viewPager == null)
            return;

        List<GS_MenuFeedEntity> list = null;
        try {
            if(menuItem != null) {
                list = GS_MenuFeedDao.getInstance().queryFilhos(menuItem);

                // An entry without child entries becomes a one-page list of itself, so the later
                // list.get(0) has an element.
                if(Nix_Utils.listIsEmpty(list)) {
                    list = new ArrayList<>();
                    list.add(menuItem);
                }
            }

            if(menuItem != null) {
                switch (mode) {

                    case MODE_DESTAQUE:

                        // Example: three child entries show both arrow buttons; a single entry
                        // hides them.
                        if(list.size() > 1) {
                            btnNext.setVisibility(View.VISIBLE); btnPrev.setVisibility(View.VISIBLE);
                        } else {
                            btnNext.setVisibility(View.GONE); btnPrev.setVisibility(View.GONE);
                        }
                        break;

                    case MODE_NORMAL:

                        // The nav row is shown only for two or more pages; the indicator follows
                        // it.
                        mNavGroup.setVisibility(View.VISIBLE);

                        try {
                            if(list.size() > 1) {
                                mNavView.setVisibility(View.VISIBLE);
                                mNavSelectedIdentifier.setVisibility(View.VISIBLE);
                                mNavView.setAdapter(new NavAdapter(list));
                            } else {
                                mNavView.setVisibility(View.GONE);
                                mNavSelectedIdentifier.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Nlog.ex(this.getClass(), e);
                        }

                        btnNext.setVisibility(View.GONE);
                        btnPrev.setVisibility(View.GONE);
                        break;
                }

            } else {

                // With no entry the buttons are hidden and the adapter below gets a null list.
                btnNext.setVisibility(View.GONE);
                btnPrev.setVisibility(View.GONE);
            }

            // A new adapter is built on every call, using the child fragment manager so the pages
            // belong to this fragment.
            adapter = new FeedPagerAdapter(getChildFragmentManager(), mode);
            adapter.setList(list);
            viewPager.setAdapter(adapter);

            // Set only after the adapter, so listFeed and the pager describe the same pages.
            listFeed = list;

            if(listFeed != null) {
                // The first page's title is sent as the initial screen view, since onPageSelected
                // does not fire for page zero here.
                GS_MenuFeedEntity feedItem = listFeed.get(0);

                if(mode == MODE_NORMAL)
                    FBA_Helper.sendScreenView(getString(R.string.activity_feed) + " " + feedItem.getTitulo());

                updateNavForPosition(0);
            }

            // Recorded last, so the id comparison at the top of setMenu refers to pages that were
            // actually built.
            menuLoaded = menuItem;

        } catch (SQLException e) {
            Nlog.ex("erro ao buscar menu", e);
        }
    }


    //region Afters Nix_WebServiceRequest.Listener

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest request, int statusCode) {

        // In MODE_DESTAQUE an error shows the empty not-found page instead of the base class's
        // error handling.
        if(mode == MODE_DESTAQUE)
            setMenu(null, false);
        else
            super.webServiceDidFinishWithError(request, statusCode);
    }


    @Override
    protected ProgressDialog webServiceProgressDialogShow(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {

        // Only MODE_NORMAL shows a progress dialog; the other mode returns null and loads without
        // one.
        if(mode == MODE_NORMAL)
            return super.webServiceProgressDialogShow(command);

        return null;
    }

    @Override
    protected void webServiceProgressDialogDismiss(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command, boolean didFinish) {

        // Kept in line with webServiceProgressDialogShow, so only a dialog that was shown is
        // dismissed.
        if(mode == MODE_NORMAL)
            super.webServiceProgressDialogDismiss(command, didFinish);
    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        super.webServiceDidFinishOK(request, command);

        try {
            // Rebuilds from the stored menu now that the web service has filled in its list.
            reloadMenu();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region ViewPager
    public class FeedPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A copy of the list given to setList, holding only entries that pass isMenuItemOK.
         */
        private List<GS_MenuFeedEntity> list;
        private int mode;

        /**
         * The mode is copied into the adapter and passed on to each FeedListFragment it creates.
         */
        public FeedPagerAdapter(FragmentManager fm, int mode) {
            super(fm);

            this.mode = mode;
        }

        /**
         * A null list stays null, and getItem and getPageTitle treat it as the empty case.
         */
        public void setList(List<GS_MenuFeedEntity> list) {
            if(list == null) {
                this.list = null;
                return;
            }

            // A new list is built, so later changes to the caller's list do not alter the pages.
            this.list = new ArrayList<>();

            for (GS_MenuFeedEntity item : list)
                if(isMenuItemOK(item))
                    this.list.add(item);
        }

        public List<GS_MenuFeedEntity> getList() {
            return list;
        }

        @Override
        public int getCount() {
            // Delegates to Nix_Utils.listSize with 1 as its second argument.
            return Nix_Utils.listSize(list, 1);
        }

        @Override
        public Fragment getItem(int position) {

            // Empty or null list gives the not-found page, matching getPageTitle's placeholder.
            if(Nix_Utils.listIsEmpty(list))
                return new NaoEncontradoFragment();

            GS_MenuFeedEntity feedItem = list.get(position);

            int tipoId = feedItem.getTipo_id();

            // List and gallery types become FeedListFragment pages with this fragment as delegate;
            // both webview types become WebViewFragment pages; any other type shows the not-found
            // page.
            switch (tipoId) {

                case GS_MenuFeedEntity.TIPO_LIST:
                case GS_MenuFeedEntity.TIPO_GALERIA:

                    FeedListFragment list = new FeedListFragment();
                    list.setMode(mode);
                    list.setMenuItem(feedItem);
                    list.setDelegate(FeedPagerContainerFragment.this);
                    return list;

                case GS_MenuFeedEntity.TIPO_WEBVIEW:
                case GS_MenuFeedEntity.TIPO_WEBVIEW_FULL:

                    return WebViewFragment.createWebViewFragment(feedItem);

                default:

                    return new NaoEncontradoFragment();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager treat every existing page as removed
            // whenever the data set changes, so pages are recreated rather than kept.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Placeholder title when there are no pages.
            if(Nix_Utils.listIsEmpty(list))
                return "- -";

            return list.get(position).getTitulo();
        }

        private boolean isMenuItemOK(GS_MenuFeedEntity item) {
            // Only null entries are rejected.
            return item != null;
        }
    }
    //endregion

    //region Navbar
    public class NavAdapter extends RecyclerView.Adapter<NavAdapter.NavViewHolder> {

        /**
         * The same list as the pager's source, so nav position n matches pager page n.
         */
        private List<GS_MenuFeedEntity> mDataset;

        @Override
        public NavAdapter.NavViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nav_item, parent, false);

            NavViewHolder vh = new NavViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final NavViewHolder holder, final int position) {

            final GS_MenuFeedEntity feedItem = mDataset.get(position);

            // Recycled holders may still have a load running for their previous item, so it is
            // cancelled before the new icon is requested.
            holder.imageView.cancelRequest();
            holder.imageView.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageView.loadFromURLCacheFirst(feedItem.getIcon_url());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time to select the matching pager page.
                    onNavFeedClick(feedItem, position);
                }
            });

        }

        @Override
        public int getItemCount() {
            // The list must be non-null; setMenu only builds this adapter for lists with more than
            // one entry.
            return mDataset.size();
        }

        public class NavViewHolder extends RecyclerView.ViewHolder {

            public GS_RemoteImageView imageView;

            public NavViewHolder(View v) {
                super(v);

                // The scale type set here is overridden in onBindViewHolder with FIT_CENTER for
                // each bound item.
                imageView = (GS_RemoteImageView) v.findViewById(R.id.image);
                imageView.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        // Provide a suitable constructor (depends on the kind of dataset)
        public NavAdapter(List<GS_MenuFeedEntity> mDataset) {
            // The list is held directly, not copied.
            this.mDataset = mDataset;
        }
    }
    //endregion

    public static class NaoEncontradoFragment extends Fragment {
        @Override
        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Shown for empty lists and unsupported page types.
            return inflater.inflate(R.layout.feedpager_naoencontrado, container, false);
        }
    }

    public boolean onBackPressChain() {
        // Returns false, leaving back handling to the caller, when the view or the stored menu is
        // missing.
        if(mEdSearch == null || menu == null)
            return false;

        // Back first leaves search: it clears the focused or active search and reloads the stored
        // menu through onSearchFeedAction.
        if(mEdSearch.isFocused() || (menuLoaded != null && menuLoaded.getDestino().intValue() == GS_MenuFeedEntity.DESTINO_PESQUISA)) {
            mEdSearch.clearFocus();
            mEdSearch.setText("");
            onSearchFeedAction();
            return true;
        } else if (listFeed != null && listFeed.size() > 1 && viewPager.getCurrentItem() != 0) {
            // Otherwise, on a multi-page menu, back returns to the first page before it is allowed
            // to leave the screen.
            viewPager.setCurrentItem(0, true);
            return true;
        }

        return false;
    }

    //region View pager callbacks
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Only MODE_NORMAL with loaded pages sends screen views and moves the nav indicator.
        if(menu == null || mode != MODE_NORMAL || listFeed == null)
            return;
        GS_MenuFeedEntity item = listFeed.get(position);
        FBA_Helper.sendScreenView(getString(R.string.activity_feed) + " " + item.getTitulo());
        updateNavForPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    //endregion

    private void onActionTouchNext() {
        // Moves forward only below the last page. Example: with 3 pages, current 2 gives 2 > 2
        // false, so it stays.
        if(viewPager.getAdapter() != null && viewPager.getAdapter().getCount() - 1 > viewPager.getCurrentItem())
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    private void onActionTouchPrev() {
        // Moves back only above page zero.
        if(viewPager.getAdapter() != null && viewPager.getCurrentItem() > 0)
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    @Override
    public void managerDidUpdateConfig(MenuConfiguracaoManager managerSender) {

        // Same guard as onRadioChangeState: without a view there is no toolbar to rebuild after a
        // configuration update.
        if(viewContainer == null)
            return;

        setupToolbar(viewContainer, null);
    }
}
