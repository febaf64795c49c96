/*
 * Shows the child entries of one feed menu item as a scrolling list. Once the fragment starts, it
 * sends a web-service request for the item. On success it reads the children back from the local
 * database and renders them through the inner adapter. setMenuItem walks down to the first item
 * that passes the URL/search check, and that item and the mode are kept in the saved-state bundle.
 * Pull-to-refresh sends the request again. In normal mode, scroll direction goes to a delegate
 * that can show or hide navigation. Row clicks and single taps on embedded web views both open the
 * tapped item through the paywall manager.
 */
package br.com.weldelin.jornal.activitys.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseFragment;
import br.com.weldelin.jornal.activitys.genericas.WebViewHelper;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.MenuFeedCmd;
import br.com.weldelin.jornal.model.webservice.cmd.PesquisaCmd;
import br.com.weldelin.jornal.paywall.GS_PayWallManager;
import br.com.weldelin.jornal.view.AdViewContainer;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

public class FeedListFragment extends WebServiceBaseFragment
		implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Key under which onSaveInstanceState stores the menu item and onViewStateRestored reads it
	 * back.
	 */
	public static String EXTRA_MENU = "extra_menu";
	/**
	 * Key for the mode in the saved bundle; onCreateView reads it before deciding whether to
	 * attach the scroll listener.
	 */
	public static String EXTRA_MODE = "extra_mode";

	/**
	 * Gets scroll-direction and refresh-start callbacks; may stay null, and every call site checks
	 * it.
	 */
	private FeedListFragmentDelegate delegate;
	/**
	 * Only MODE_NORMAL is compared: it enables the scroll listener and the progress dialogs; any
	 * other value turns both off.
	 */
	private int mode = FeedPagerContainerFragment.MODE_NORMAL;
	private RelativeLayout viewContainer;
	private ListView listView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Item whose children are listed. It stays null until setMenuItem or a restore supplies a
	 * usable item, and the request and reload paths return early while it fails isMenuItemOK.
	 */
	private GS_MenuFeedEntity menuItem;
	private FeedAdapter listAdapter;
	private List<GS_MenuFeedEntity> listFeed;
	/**
	 * Set only when a request was actually sent, so onStart tries again on each start until a
	 * usable item exists, and sends at most once after that.
	 */
	private boolean bBuscouWS =false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		viewContainer = (RelativeLayout) inflater.inflate(R.layout.feedpager_feedlist, container, false);
		listView = viewContainer.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		swipeRefresh = viewContainer.findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(this);
		// Mode is restored before the check below, so a recreated fragment gets its saved mode
		// even if setMode is not called on it again.
		if(savedInstanceState != null){
			mode = savedInstanceState.getInt(EXTRA_MODE, FeedPagerContainerFragment.MODE_NORMAL);
		}
		// In any other mode no scroll listener is set, so the delegate never hears about
		// scrolling.
		if(mode == FeedPagerContainerFragment.MODE_NORMAL){
			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				// First visible position from the previous onScroll call that changed rows; used
				// to tell scroll direction.
				private int mLastVisibleItem = 0;
				private int mFirstVisibleItem = 0;
				private boolean mLastWasUp = false;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// Acts only when scrolling stops. For example, scrolling up from row 5 and
					// stopping at row 2 sends nothing; stopping at row 0 asks to show navigation.
					if ((scrollState == SCROLL_STATE_IDLE) && delegate != null)
					{
						if (mLastWasUp)
						{
							if (mFirstVisibleItem == 0)
							{
								delegate.onFeedToggleRequireToggleNav(FeedListFragment.this, true);
							}
						} else
						{
							// Also reached before any row change has been seen, since mLastWasUp
							// starts false, so such a stop asks to hide.
							delegate.onFeedToggleRequireToggleNav(FeedListFragment.this, false);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					this.mFirstVisibleItem = firstVisibleItem;
					final int currentFirstVisibleItem = firstVisibleItem;
					// Calls that report the same first row, such as pixel scrolling inside one
					// row, keep the previous direction.
					if (this.mLastVisibleItem == currentFirstVisibleItem)
					{
						return;
					}
					// Direction comes from comparing first rows: 3 after 4 counts as up, 5 after 4
					// counts as down.
					this.mLastWasUp = (currentFirstVisibleItem < this.mLastVisibleItem);
					this.mLastVisibleItem = currentFirstVisibleItem;
				}

			});
		}
		return viewContainer;
	}

	public void setDelegate(FeedListFragmentDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_MENU, menuItem);
		outState.putInt(EXTRA_MODE, mode);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		// Read from the bundle only when still null, so an item already set through setMenuItem
		// wins over the saved one.
		if (menuItem == null)
		{
			menuItem = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_MENU);
		}
		Nix_SaveRestoreStateHelper.bundleClearId(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A false result leaves the flag clear, so the next onStart tries again.
		if(!bBuscouWS){
			if(startWebServiceRequest()){
				bBuscouWS = true;
			}
		}
	}

	/**
	 * A search destination needs no URL; any other destination needs a non-empty URL. Null gives
	 * false.
	 */
	private boolean isMenuItemOK(GS_MenuFeedEntity value)
	{
		if (value == null)
		{
			return false;
		}
		return (value.getDestino().equals(GS_MenuFeedEntity.DESTINO_PESQUISA) || !Nix_Utils.stringIsEmpty(value.getUrl()));
	}

	private boolean isMenuItemOK()
	{
		return isMenuItemOK(menuItem);
	}

	/**
	 * Returns whether a request was sent. The fragment is passed as listener, so the outcome
	 * arrives in webServiceDidFinishOK or webServiceDidFinishWithError. Search destinations send
	 * the item's apoio value; all others send the whole item.
	 */
	private boolean startWebServiceRequest()
	{
		if (!isMenuItemOK())
		{
			return false;
		}
		if(menuItem.getDestino() == GS_MenuFeedEntity.DESTINO_PESQUISA){
			this.createWebServiceRequest().sendCommand(new PesquisaCmd(menuItem.getApoio()), FeedListFragment.this);
		}else{
			this.createWebServiceRequest().sendCommand(new MenuFeedCmd(menuItem), FeedListFragment.this);
		}
		return true;
	}

	/**
	 * Builds a new adapter each time from the children stored for the item. If the query throws,
	 * the error is logged and the current adapter stays on screen.
	 */
	private void reloadAdapter()
	{
		if (!isMenuItemOK())
		{
			return;
		}
		try
		{
			listFeed = GS_MenuFeedDao.getInstance().queryFilhos(menuItem);
			if (listFeed.size() == 0)
			{
				// Placeholder row so an empty result still shows something; getView shows the
				// not-found layout for a null or unknown template id.
				GS_MenuFeedEntity feedNaoEncontrado = new GS_MenuFeedEntity();
				feedNaoEncontrado.setTipo_id(GS_MenuFeedEntity.TIPO_NONE);
				listFeed.add(feedNaoEncontrado);
			}
			listAdapter = new FeedAdapter(getContext(), listFeed);
			listView.setAdapter(listAdapter);
		}
		catch (Exception ec)
		{
			Nlog.ex("Exception ", ec);
		}
	}

	/**
	 * Depth-first search in getMenus order that returns the entity itself if usable, otherwise its
	 * first usable descendant. Example: a root with no URL, child A without URL whose child A1 has
	 * a URL, then child B with a URL, returns A1.
	 */
	private GS_MenuFeedEntity firstMenuWithURL(GS_MenuFeedEntity entity)
	{
		if (isMenuItemOK(entity))
		{
			return entity;
		}
		GS_MenuFeedEntity menuFilhoTemp = null;
		try
		{
			java.util.Collection<GS_MenuFeedEntity> list = entity.getMenus();
			for (GS_MenuFeedEntity filho : list)
			{
				menuFilhoTemp = firstMenuWithURL(filho);
				if (menuFilhoTemp != null)
				{
					break;
				}
			}
		}
		catch (Exception ec)
		{
			Nlog.ex("exception ", ec);
		}
		// Null when no node in the tree qualifies, or when walking it throws (logged); a null
		// entity ends here too, through the caught exception.
		return menuFilhoTemp;
	}

	/**
	 * May store null; then onStart and onRefresh send nothing, and reloadAdapter does nothing.
	 */
	public void setMenuItem(GS_MenuFeedEntity menuItem)
	{
		this.menuItem = firstMenuWithURL(menuItem);
	}

	/**
	 * The scroll listener is chosen in onCreateView, so a mode set after that affects only the
	 * progress dialog overrides, which read it on each call.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public void onRefresh()
	{
		// The delegate is told before the request starts. The request itself still depends on a
		// usable menu item; without one the indicator stops at once.
		if(delegate != null){
			delegate.onFeedRefreshStarted(FeedListFragment.this);
		}
		if(!startWebServiceRequest()) swipeRefresh.setRefreshing(false);
	}

	@Override
	public void webServiceDidFinishWithError(Nix_WebServiceRequest sender, int erro)
	{
		super.webServiceDidFinishWithError(sender, erro);
		// Only the indicator is stopped; the list is not reloaded, so rows from the last success
		// stay.
		swipeRefresh.setRefreshing(false);
	}

	@Override
	protected ProgressDialog webServiceProgressDialogShow(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
	{
		// Outside normal mode no dialog is created and null is returned; the dismiss override
		// below matches this.
		if(mode == FeedPagerContainerFragment.MODE_NORMAL){
			return super.webServiceProgressDialogShow(command);
		}
		return null;
	}

	@Override
	protected void webServiceProgressDialogDismiss(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command, boolean didFinish)
	{
		if(mode == FeedPagerContainerFragment.MODE_NORMAL){
			super.webServiceProgressDialogDismiss(command, didFinish);
		}
	}

	@Override
	public void webServiceDidFinishOK(Nix_WebServiceRequest sender, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
	{
		super.webServiceDidFinishOK(sender, command);
		// A page removed from its pager while its feed loaded has nothing left to show.
		if (!isAdded()) return;
		swipeRefresh.setRefreshing(false);
		reloadAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position maps straight to an adapter item because no header views are added to this
		// list.
		GS_MenuFeedEntity itemMenu = listAdapter.getItem(position);
		onItemClick(itemMenu);
	}

	public void onItemClick(GS_MenuFeedEntity itemMenu)
	{
		// List item clicks, row click listeners and web-view single taps all end in this paywall
		// check.
		GS_PayWallManager.getInstance().openFeedWithPaywallCheck(getActivity(), itemMenu);
	}

	/**
	 * Row views come from the template id. The adapter is also the touch listener for web-view
	 * rows, the click listener for every row built from a template, and the ad delegate.
	 */
	public class FeedAdapter extends ArrayAdapter<GS_MenuFeedEntity> implements View.OnTouchListener, AdViewContainer.AdViewContainerDelegate, View.OnClickListener
	{
		private GestureDetectorCompat gestureDetector;
		private GestureTapListener doubleTapListener;

		public FeedAdapter(Context context, List<GS_MenuFeedEntity> feeds)
		{
			super(context, 0, feeds == null ?  new ArrayList<GS_MenuFeedEntity>() : feeds);
			// Only the double-tap listener's single-tap confirmation acts; the gesture listener
			// comes from WebViewHelper.
			gestureDetector = new GestureDetectorCompat(context, new WebViewHelper.OnGestureListenerImpl());
			doubleTapListener = new GestureTapListener(context);
			gestureDetector.setOnDoubleTapListener(doubleTapListener);
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// The tapped web view's item goes into the shared tap listener before the event.
			// Returning true consumes every touch, so the web view's own onTouchEvent does not
			// run.
			doubleTapListener.setFeed((GS_MenuFeedEntity) view.getTag());
			gestureDetector.onTouchEvent(motionEvent);
			return true;
		}

		/**
		 * Null or zero gives the default; any other value passes through unchanged. Examples:
		 * (null, 50) gives 50, (0, 50) gives 50, (120, 50) gives 120. Callers use the result as
		 * pixels in layout params.
		 */
		private int calcHeight(Integer value, Integer defaultValue)
		{
			if (value == null)
			{
				return defaultValue;
			} else
			{
				if (value == 0)
				{
					return defaultValue;
				}
			}
			return value;
		}

		/**
		 * Walks the whole view tree. A bold TextView gets OpenSans-Bold and one with no typeface
		 * gets OpenSans-Regular. Other styles keep their typeface. Each change loads the font from
		 * assets again.
		 */
		public void setFont(View itemView){
			if(itemView instanceof ViewGroup){
				ViewGroup vG = (ViewGroup)itemView;
				for(int i =0; i<vG.getChildCount(); i++){
					View vFilho = vG.getChildAt(i);
					setFont(vFilho);
				}
			}
			if(itemView instanceof TextView){
				Typeface tf = null;
				TextView tV = (TextView)itemView;
				if(tV.getTypeface()!=null){
					if(tV.getTypeface().getStyle() == Typeface.BOLD){
						tf = Typeface.createFromAsset(getContext().getAssets(),"fonts/open_sans/OpenSans-Bold.ttf");
					}
				}else{
					tf = Typeface.createFromAsset(getContext().getAssets(),"fonts/open_sans/OpenSans-Regular.ttf");
				}
				if(tf != null){
					tV.setTypeface(tf);
				}
			}
		}

		/**
		 * The same def_padding radius fills all eight values, an x and y pair for each of the four
		 * corners. A colour string that Color.parseColor cannot read throws from here, unlike
		 * setTextViewColor, which logs it.
		 */
		public void setRoundedBackground(View v, String cor, @ColorInt int defaultCor){
			int raio = getResources().getDimensionPixelSize(R.dimen.def_padding);
			float[] shapeRaio = new float[]{raio,raio, raio,raio, raio,raio, raio,raio};
			ShapeDrawable bgShape = new ShapeDrawable(new RoundRectShape(shapeRaio, null, shapeRaio));
			int color = Nix_Utils.stringIsEmpty(cor) ? defaultCor : Color.parseColor(cor);
			bgShape.getPaint().setColor(color);
			bgShape.getPaint().setStyle(Paint.Style.FILL);
			v.setBackground(bgShape);
		}

		/**
		 * An empty string keeps the default. A parse failure is logged and leaves the text colour
		 * unchanged. Views that are not TextViews are ignored.
		 */
		public void setTextViewColor(View v, String cor, @ColorInt int defaultCor){
			try
			{
				int color = defaultCor;
				if(!Nix_Utils.stringIsEmpty(cor)){
					color = Color.parseColor(cor);
				}
				if(v instanceof TextView){
					TextView tv = (TextView)v;
					tv.setTextColor(color);
				}

			}
			catch (Exception e)
			{
				Nlog.ex(getClass(), e);
			}
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
		{
			// Ignores convertView: every call inflates a new row, so each web-view or ad row is
			// created again when it scrolls back into view.
			boolean bVideo = false;
			View itemView = null;
			GS_MenuFeedEntity itemMenu = getItem(position);
			// Returned at once, with no tag or click listener, so tapping it does nothing through
			// onClick.
			if (itemMenu.getTemplate_id() == null)
			{
				return View.inflate(getContext(), R.layout.feedlist_nao_encontrado, null);
			} else
			{
				switch (itemMenu.getTemplate_id())
				{
					case GS_MenuFeedEntity.TEMPLATE_FEED:
						// bVideo ends true only for templates 3 and 4. Together with a visible
						// image, it decides whether the play icon is shown.
						bVideo = itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_VIDEO;
						itemView = View.inflate(getContext(), R.layout.feedlist_item_feed, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_FEED_DESTAQUE:
						bVideo = itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_VIDEO_DESTAQUE;
						itemView = View.inflate(getContext(), R.layout.feedlist_item_destaque, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_VIDEO:
						bVideo = itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_VIDEO;
						itemView = View.inflate(getContext(), R.layout.feedlist_item_feed, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_VIDEO_DESTAQUE:
						bVideo = itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_VIDEO_DESTAQUE;
						itemView = View.inflate(getContext(), R.layout.feedlist_item_destaque, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_DESTAQUE_SEM_EDITORIAL:
						bVideo = itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_VIDEO;
						itemView = View.inflate(getContext(), R.layout.feedlist_item_feed, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_LABEL:
						itemView = View.inflate(getContext(), R.layout.feedlist_item_label, null);
						break;
					case GS_MenuFeedEntity.TEMPLATE_IMAGEM_FIXA:
						itemView = View.inflate(getContext(), R.layout.feedlist_item_imagem, null);
						break;
					// Each web-view row gets a new WebView with JavaScript on, tagged with its
					// item for onTouch. Its height is the template height, or 50 when that is null
					// or zero, and it loads the thumb URL.
					case GS_MenuFeedEntity.TEMPLATE_WEBVIEW:
						itemView = View.inflate(getContext(), R.layout.feedlist_item_webview, null);
						ViewGroup webViewGroup = (ViewGroup)itemView;
						WebView wv = new WebView(getContext());
						RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calcHeight(itemMenu.getTemplate_height(), 50));
						lParams.setMargins(0,0,0,calcHeight(7, 7));
						wv.getSettings().setJavaScriptEnabled(true);
						wv.setTag(itemMenu);
						wv.setLayoutParams(lParams);
						wv.setWebViewClient(new WebViewHelper.LocalWebViewClient(getActivity()));
						wv.setWebChromeClient(new WebViewHelper.LocalWebChromeClient());
						webViewGroup.addView(wv);
						wv.setOnTouchListener(this);
						wv.loadUrl(itemMenu.getThumb_url());
						break;
					// The ad container gets this adapter as delegate and the item's site, page and
					// format ids, with the same height rule as web views.
					case GS_MenuFeedEntity.TEMPLATE_AD:
						itemView = View.inflate(getContext(), R.layout.feedlist_item_ad, null);
						AdViewContainer adViewContainer = itemView.findViewById(R.id.adView);
						adViewContainer.setDelegate(this);
						adViewContainer.createLoadAdViewForPageId(itemMenu.getSad_site_id(), itemMenu.getSad_page_id(), itemMenu.getSad_format_id(), calcHeight(itemMenu.getTemplate_height(), 50));
						break;
					// Unlike the null-template path, unknown templates continue below and get a
					// tag and click listener.
					default:
						itemView = View.inflate(getContext(), R.layout.feedlist_nao_encontrado, null);
				}
			}
			itemView.setTag(itemMenu);
			itemView.setOnClickListener(this);
			// Each part below is looked up by id and skipped when the inflated layout lacks it, so
			// one pass serves every template.
			View feedContainer = itemView.findViewById(R.id.feedContainer);
			if(feedContainer != null){
				@ColorInt int feedCor = ResourcesCompat.getColor(getResources(),R.color.default_feed_fundo,null);
				setRoundedBackground(feedContainer, itemMenu.getCor_fundo(), feedCor);
			}
			TextView editorialView = itemView.findViewById(R.id.editorial);
			if(editorialView != null){
				if (!Nix_Utils.stringIsEmpty(itemMenu.getEditorial().trim()))
				{
					editorialView.setVisibility(View.VISIBLE);
					editorialView.setText(itemMenu.getEditorial());
					@ColorInt int feedEditorialCor = ResourcesCompat.getColor(getResources(),R.color.default_feed_editorial,null);
					setTextViewColor(editorialView, itemMenu.getCor_editorial(), feedEditorialCor);
				}else{
					editorialView.setVisibility(View.GONE);
				}
			}
			// One premium visibility drives three views.
			int premium = itemMenu.getPw_premium() == true ? View.VISIBLE : View.GONE;
			ViewGroup pwIconContainer = itemView.findViewById(R.id.premium_iconContainer);
			if(pwIconContainer != null){
				pwIconContainer.setVisibility(premium);
			}
			View premiumIcon = itemView.findViewById(R.id.premium_icon);
			if(premiumIcon != null){
				premiumIcon.setVisibility(premium);
			}

			View editorialEndReference = itemView.findViewById(R.id.vw_editorialReferenceEnd);
			if(editorialEndReference!=null){
				editorialEndReference.setVisibility(premium);
			}
			View premiumTopRef = itemView.findViewById(R.id.vw_premiumReferenceTop);
			if(premiumTopRef != null){
				// This marker is hidden for non-premium items and, even for premium ones, when the
				// app version is EX.
				int ref = JornalApp.getVersaoApp().equals(GS_Configs.VersaoAppAtual.EX) || !itemMenu.getPw_premium() ? View.GONE : View.VISIBLE;
				premiumTopRef.setVisibility(ref);
			}
			TextView titulo = itemView.findViewById(R.id.titulo);
			if (titulo != null)
			{
				String tituloTxt = "" + itemMenu.getTitulo();
				// A null flag counts as false; when true, the app version name is appended
				// directly to the title.
				Boolean bolExibirVersao = itemMenu.getExtra_exibir_versao_nome() == null ? false : itemMenu.getExtra_exibir_versao_nome();
				if (bolExibirVersao)
				{
					tituloTxt += JornalApp.getVersionName();
				}
				titulo.setText(tituloTxt);
				@ColorInt int cor = ResourcesCompat.getColor(getResources(),R.color.default_feed_titulo,null);
				setTextViewColor(titulo, itemMenu.getCor_titulo(), cor);
			}
			TextView label = itemView.findViewById(R.id.label);
			if(label != null){
				label.setText(itemMenu.getTitulo());

				@ColorInt int cor = ResourcesCompat.getColor(getResources(),R.color.default_feed_titulo,null);
				setTextViewColor(label, itemMenu.getCor_titulo(), cor);
				String template_align = itemMenu.getTemplate_align();
				// "C" centres the label, "R" aligns it to the end, and any other value aligns it
				// to the start.
				switch (template_align){
					case "C":
						// CENTER
						label.setGravity(Gravity.CENTER);
						break;
					case "R":
						label.setGravity(Gravity.END);
						break;
					default:
						label.setGravity(Gravity.START);
				}
			}
			GS_RemoteImageView remoteImg = itemView.findViewById(R.id.remoteImage);
			View remoteImgContainer = itemView.findViewById(R.id.remoteImageContainer);
			boolean bExibirImagem =false;
			if(remoteImg != null){
				remoteImg.cancelRequest();
				// Fixed-image rows: "C" makes the image full width; other values wrap its width
				// and pin it left or right. Height follows the template height, or 50 by default.
				// A fill letter other than K, F or A leaves the scale type unchanged.
				if(itemMenu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_IMAGEM_FIXA){

					String template_align = itemMenu.getTemplate_align();
					RelativeLayout.LayoutParams relParams = null;
					switch (template_align){
						case "C":
							// CENTER
							relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calcHeight(itemMenu.getTemplate_height(), 50));
							relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							break;
						case "R":
							relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, calcHeight(itemMenu.getTemplate_height(), 50));
							relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							break;
						default:
							relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, calcHeight(itemMenu.getTemplate_height(), 50));
							relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					remoteImg.setLayoutParams(relParams);
					String template_fill = itemMenu.getTemplate_fill();
					switch(template_fill){
						case "K":
							remoteImg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
							break;
						case "F":
							remoteImg.setImageViewScaleType(ImageView.ScaleType.FIT_XY);
							break;
						case "A":
							remoteImg.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
							break;
					}
				}else{
					// Every other template crops to centre.
					remoteImg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// Image and its container show only with a non-empty thumb URL; bExibirImagem
				// records this for the play icon.
				if(!Nix_Utils.stringIsEmpty(itemMenu.getThumb_url())){
					bExibirImagem = true;
					remoteImg.setVisibility(View.VISIBLE);
					if(remoteImgContainer != null){
						remoteImgContainer.setVisibility(View.VISIBLE);
					}
					remoteImg.loadFromURLCacheFirst(itemMenu.getThumb_url());
				}else{
					remoteImg.setVisibility(View.GONE);
					if(remoteImgContainer != null){
						remoteImgContainer.setVisibility(View.GONE);
					}
				}
			}
			ImageView iconPlay = itemView.findViewById(R.id.video);
			if(iconPlay != null){
				// The play icon needs both the video flag and a visible image.
				if(bVideo && bExibirImagem){
					iconPlay.setVisibility(View.VISIBLE);
				}else{
					iconPlay.setVisibility(View.GONE);
				}
			}
			// Runs last, over the whole row, including views hidden above.
			setFont(itemView);
			return itemView;
		}

		@Override
		public void onClick(View v)
		{
			// Ignores views without an item tag.
			if(!(v.getTag() instanceof GS_MenuFeedEntity)){
				return;
			}
			GS_MenuFeedEntity itemMenu = (GS_MenuFeedEntity) v.getTag();
			onItemClick(itemMenu);
		}

		/**
		 * Ad load results leave the row as it is; both callbacks do nothing.
		 */
		@Override
		public void onAdViewDidLoad(AdViewContainer adViewContainer)
		{

		}

		@Override
		public void onAdViewDidFailLoadWithError(AdViewContainer adViewContainer, Exception e)
		{

		}
	}

	/**
	 * One instance per adapter, shared by all web-view rows. onTouch replaces feed before each
	 * event, so a confirmed single tap opens whichever row was touched last.
	 */
	private static class GestureTapListener implements GestureDetector.OnDoubleTapListener
	{
		private GS_MenuFeedEntity feed;
		private Context context;

		public GestureTapListener(Context context)
		{
			this.context = context;
		}

		public void setFeed(GS_MenuFeedEntity feed)
		{
			this.feed = feed;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent)
		{
			GS_PayWallManager.getInstance().openFeedWithPaywallCheck(context, feed);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent)
		{
			// Double taps are not handled, so they open nothing.
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent)
		{
			return false;
		}
	}

	/**
	 * Callbacks from a list page to whatever hosts it.
	 */
	public interface FeedListFragmentDelegate
	{
		/**
		 * actionShow is true to show navigation and false to hide it.
		 */
		void onFeedToggleRequireToggleNav(FeedListFragment caller, boolean actionShow);

		/**
		 * Called from onRefresh before the request is tried, even when no request ends up being
		 * sent.
		 */
		void onFeedRefreshStarted(FeedListFragment caller);
	}
}
