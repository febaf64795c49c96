/*
 * Shows the child items of one feed entry as a full-screen pager of zoomable images, with a title
 * and source caption over them. onCreate loads the children from the DAO and hands them to a
 * FragmentStatePagerAdapter. Each page's fragment hosts a zoom container that reports its gestures
 * back to the activity. The activity's imagemHD flag is shared state: every fragment reads it in
 * updateHdMode to choose between the thumbnail and the full image, and tap and pinch callbacks
 * flip it together with the caption visibility.
 */
package br.com.weldelin.jornal.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.BaseActivity;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;
import com.zalrolin.nix.view.viewpager.Nix_DepthPageTransformer;
import com.zalrolin.nix.view.viewpager.Nix_TransformableViewPager;
import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.util.List;

public class ImagensActivity extends BaseActivity implements ViewPager.OnPageChangeListener, Nix_ZoomableRelativeLayout.Nix_ZoomableDelegate {

	private final static String EXTRA_ID = "feed_id";
	private final static String EXTRA_FEED = "extra_feed";

	/**
	 * Stores the entry through Nix_SaveRestoreStateHelper under EXTRA_FEED, the same key onCreate
	 * reads it back with.
	 */
	public static void startImagensActivityForFeedItem(Context context, GS_MenuFeedEntity feedItem) {
		Intent intent = new Intent(context, ImagensActivity.class);
		Nix_SaveRestoreStateHelper.addObject(intent, EXTRA_FEED, feedItem);
		context.startActivity(intent);
	}

	private GS_MenuFeedEntity feed;
	private ImagensAdapter viewAdapter;
	private Nix_TransformableViewPager viewPager;
	/**
	 * Tracks the caption state requested by the last setTextVisibilityAnimated call, not the
	 * views' real visibility, which onPageSelected also changes on its own.
	 */
	private boolean visible = true;
	/**
	 * When true, fragments load the full url and hide the thumbnail; ImageFragment.updateHdMode
	 * reads this field directly from the activity.
	 */
	private boolean imagemHD = false;
	private List<GS_MenuFeedEntity> imagens;
	private TextView titulo;
	private TextView fonte;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps feed so a recreated activity can query the same children again.
		Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEED, feed);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagens);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		viewPager = (Nix_TransformableViewPager) findViewById(R.id.container);
		viewPager.setPageTransformer(true, new Nix_DepthPageTransformer());
		viewPager.setOnPageChangeListener(this);

		// A saved-state bundle takes precedence; when the helper returns null the intent extras
		// are used, and both are read with EXTRA_FEED.
		Bundle extra = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent(), savedInstanceState);

		if ( extra == null ) {
			extra = getIntent().getExtras();
		}

		feed = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(extra, EXTRA_FEED);

		fonte = (TextView) findViewById(R.id.frag_imagem_fonte);
		titulo = (TextView) findViewById(R.id.frag_imagem_titulo);

		try {
			// The children of feed become the pager's pages, in the order the DAO returns them.
			imagens = GS_MenuFeedDao.getInstance().queryFilhos(feed);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		viewAdapter = new ImagensAdapter(getSupportFragmentManager(), imagens);
		viewPager.setAdapter(viewAdapter);

		// Fills the captions for the first page directly, since no page change has happened yet;
		// this needs at least one child, as imagens.get(0) throws on an empty list.
		onPageSelected(0);

	}

	/**
	 * Makes the texts be hidden / visible
	 */
	public void toogleTextVisibility() {
		setTextVisibilityAnimated(!visible, true);
	}

	@SuppressWarnings("deprecation")
	private void setTextVisibilityAnimated(boolean shouldBeVisible, boolean animate) {
		// Returns early when the state already matches, so the back-to-back calls from onScaleEnd
		// and setImageHdMode don't restart the animation.
		if ( visible == shouldBeVisible ) {
			return;
		}

		visible = shouldBeVisible;

		float fromAlpha;
		float toAlpha;

		// One animation serves both captions, so it starts from the lower alpha when fading in and
		// the higher when fading out; e.g. fonte 0.0 and titulo 1.0 fading in run from 0.0 to 1.0.
		if ( shouldBeVisible ) {
			fromAlpha = Math.min(fonte.getAlpha(), titulo.getAlpha());
			toAlpha = 1.0f;
		}
		else {
			fromAlpha = Math.max(fonte.getAlpha(), titulo.getAlpha());
			toAlpha = 0.0f;
		}

		if ( animate ) {
			// Fading in makes the views VISIBLE first so the animation has something to show;
			// fading out leaves visibility alone and relies on setFillAfter to hold alpha 0 after
			// the 300 ms.
			if ( toAlpha > 0.0f ) {
				fonte.setVisibility(View.VISIBLE);
				titulo.setVisibility(View.VISIBLE);
			}

			AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
			animation.setFillAfter(true);
			animation.setDuration(300);

			fonte.startAnimation(animation);
			titulo.startAnimation(animation);
		}
		else {
			// Without animation the alpha is set at once, which is how onStart restores the
			// captions.
			ViewHelper.setAlpha(fonte, toAlpha);
			ViewHelper.setAlpha(titulo, toAlpha);
		}

	}

	/**
	 * Calls the update to fragment visualization
	 */
	public void callFragmentToogleHD(boolean doUpdateView) {
		int adpterPosition = viewPager.getCurrentItem();
		// The pager's own fragment for the position, also when it was restored without getItem.
		ImageFragment frg = (ImageFragment) viewAdapter.instantiateItem(viewPager, adpterPosition);

		if ( frg == null ) {
			return;
		}

		// The flag is flipped before asking the fragment to reload, because updateHdMode reads it
		// from the activity.
		if ( imagemHD == true ) {
			imagemHD = false;
		}
		else {
			imagemHD = true;
		}

		frg.updateHdMode();

		// Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild
		// every page, so neighbouring fragments also take up the new mode.
		if ( doUpdateView ) {
			viewAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Defines the quality of the image
	 */
	public void setImageHdMode(boolean hdMode, boolean doUpdateView) {

		// Entering HD hides the captions and leaving it shows them. The image is switched only
		// when the flag differs, because callFragmentToogleHD toggles rather than sets; e.g.
		// hdMode true with imagemHD already true leaves the image alone.
		if ( hdMode ) {
			if ( visible ) {
				toogleTextVisibility();
			}

			if ( !imagemHD ) {
				callFragmentToogleHD(doUpdateView);
			}

		}
		else {
			if ( !visible ) {
				toogleTextVisibility();
			}

			if ( imagemHD ) {
				callFragmentToogleHD(doUpdateView);
			}
		}

	}

	@Override
	protected void onStart() {
		// Runs before super.onStart; since the call returns early when visible is already true, it
		// only acts after the captions were hidden.
		setTextVisibilityAnimated(true, false);
		super.onStart();
	}

	@Override
	public void onPageSelected(int currentPosition) {
		// A null or whitespace-only text hides its caption with INVISIBLE, which keeps its layout
		// space; otherwise the caption shows the item's text.
		GS_MenuFeedEntity feedItem = imagens.get(currentPosition);

		if ( feedItem.getTitulo() == null ) {
			titulo.setVisibility(View.INVISIBLE);
		}
		else if ( feedItem.getTitulo().trim().length() == 0 ) {
			titulo.setVisibility(View.INVISIBLE);
		}
		else {
			titulo.setVisibility(View.VISIBLE);
			titulo.setText(feedItem.getTitulo());
		}

		if ( feedItem.getFonte() == null ) {
			fonte.setVisibility(View.INVISIBLE);
		}
		else if ( feedItem.getFonte().trim().length() == 0 ) {
			fonte.setVisibility(View.INVISIBLE);
		}
		else {
			fonte.setVisibility(View.VISIBLE);
			fonte.setText(feedItem.getFonte());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onSingleTapConfirmed(Nix_ZoomableRelativeLayout view, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {
		// A single tap toggles HD, and with it the captions, through setImageHdMode.
		setImageHdMode(!imagemHD, true);
	}

	@Override
	public void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout view, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

	}

	@Override
	public void onLongPressConfirmed(Nix_ZoomableRelativeLayout view, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea touchArea) {

	}

	@Override
	public void onScale(Nix_ZoomableRelativeLayout view, float scaleFactor) {

	}

	@Override
	public void onScaleBegin(Nix_ZoomableRelativeLayout view, float scaleFactor) {

	}

	@Override
	public void onScaleEnd(Nix_ZoomableRelativeLayout view, float scaleFactor) {
		// A pinch ending at scale 1.0 or below returns to the thumbnail with captions; above it,
		// e.g. 1.5, switches to HD with captions hidden. Passing false reloads only the current
		// fragment.
		if ( scaleFactor <= 1.0f ) {
			setTextVisibilityAnimated(true, true);
			setImageHdMode(false, false);
		}
		else {
			setTextVisibilityAnimated(false, true);
			setImageHdMode(true, false);
		}
	}

	@Override
	public boolean isGestureEnabled(Nix_ZoomableRelativeLayout view) {
		// Each container is tagged with its page index in onCreateView, so only the page on screen
		// handles gestures and the off-screen neighbours ignore them.
		return (view.getCustomTag() == viewPager.getCurrentItem());
	}

	@Override
	public boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout view) {
		return true;
	}

	public class ImagensAdapter extends FragmentStatePagerAdapter {
		private List<GS_MenuFeedEntity> imagens;
		/**
		 * Three slots pair a position with its fragment; -1 marks a free slot.
		 */
		private int position1 = -1;
		private int position2 = -1;
		private int position3 = -1;
		private ImageFragment fragment1;
		private ImageFragment fragment2;
		private ImageFragment fragment3;

		public ImagensAdapter(FragmentManager manager, List<GS_MenuFeedEntity> imagens) {
			super(manager);
			this.imagens = imagens;
		}

		@Override
		public int getCount() {
			return imagens.size();
		}

		@Override
		public ImageFragment getItem(int fragPosition) {
			// Returns the cached instance; the pager has removed it by then, so it can be added
			// again.
			if ( position1 == fragPosition ) {
				return fragment1;
			}

			if ( position2 == fragPosition ) {
				return fragment2;
			}

			if ( position3 == fragPosition ) {
				return fragment3;
			}

			// Slots 3 or more pages away from the request are freed; e.g. slots 0, 1, 2 and a
			// request for 4 free 0 and 1 but keep 2. If no slot is free afterwards, the new
			// fragment is returned without being cached.
			if ( Math.abs(position1 - fragPosition) >= 3 ) {
				position1 = -1;
				fragment1 = null;
			}

			if ( Math.abs(position2 - fragPosition) >= 3 ) {
				position2 = -1;
				fragment2 = null;
			}

			if ( Math.abs(position3 - fragPosition) >= 3 ) {
				position3 = -1;
				fragment3 = null;
			}

			ImageFragment newFragment = new ImageFragment();

			newFragment.setArgs(imagens.get(fragPosition), fragPosition);

			if ( position1 == -1 ) {
				position1 = fragPosition;
				fragment1 = newFragment;
			}
			else if ( position2 == -1 ) {
				position2 = fragPosition;
				fragment2 = newFragment;
			}
			else if ( position3 == -1 ) {
				position3 = fragPosition;
				fragment3 = newFragment;
			}

			return newFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every item as POSITION_NONE makes any notifyDataSetChanged rebuild all
			// pages.
			return POSITION_NONE;
		}

	}

	/**
	 * Image Fragment
	 */
	public static class ImageFragment extends Fragment {

		private final static String EXTRA_INDEX = "pager_index";
		private final static String EXTRA_FEED = "extra_feed";

		private GS_RemoteImageView imageViewThumb;
		private GS_RemoteImageView imageView;
		/**
		 * Stays null until onCreateView, so updateHdMode does nothing before the view exists.
		 */
		private Nix_ZoomableRelativeLayout zoomContainer = null;

		private int index = 0;
		private GS_MenuFeedEntity feed = null;

		public ImageFragment() {
			super();
			index = 0;
		}

		@Override
		public void onDestroy() {
			// Cancels a pending full-image load when the fragment goes away.
			if ( imageView != null ) {
				imageView.cancelRequest();
				imageView = null;
			}

			super.onDestroy();
		}

		public void setArgs(GS_MenuFeedEntity imagem, int index) {
			this.feed = imagem;
			this.index = index;
		}

		private ImagensActivity getCurrentActivity() {
			return (ImagensActivity) getActivity();
		}

		@Override
		public void setMenuVisibility(boolean menuVisible) {
			super.setMenuVisibility(menuVisible);

			// The pager marks the current page's fragment as menu-visible, so a page that becomes
			// current reloads in the present HD mode.
			if ( menuVisible ) {
				updateHdMode();
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt(EXTRA_INDEX, index);
			Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEED, feed);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// After recreation the fields set by setArgs are gone, so feed and index come back
			// from the saved bundle.
			if ( savedInstanceState != null ) {
				feed = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(savedInstanceState, EXTRA_FEED);
				index = savedInstanceState.getInt(EXTRA_INDEX);
				Nix_SaveRestoreStateHelper.bundleClearId(savedInstanceState);
			}

			zoomContainer = (Nix_ZoomableRelativeLayout) inflater.inflate(R.layout.fragment_imagem, container, false);
			// The hosting activity receives this container's gestures; scale is limited to 1x to
			// 4x.
			zoomContainer.setZoomableDelegate(getCurrentActivity());
			zoomContainer.setScaleRange(1.0f, 4f);
			// This index is what isGestureEnabled compares with the pager's current item.
			zoomContainer.setCustomTag(index);

			imageViewThumb = (GS_RemoteImageView) zoomContainer.findViewById(R.id.imageThumb);
			imageView = (GS_RemoteImageView) zoomContainer.findViewById(R.id.image);

			updateHdMode();

			return zoomContainer;

		}

		public void updateHdMode() {

			if ( zoomContainer == null ) {
				return;
			}

			boolean hdMode = false;

			// When detached, getActivity is null and the thumbnail is loaded.
			if ( getActivity() != null ) {
				hdMode = ((ImagensActivity) getActivity()).imagemHD;
			}

			// HD loads the full url and hides the thumbnail; otherwise the thumbnail is shown and
			// reloaded while imageView keeps its last content.
			if ( hdMode ) {
				imageView.loadFromURLCacheFirst(feed.getUrl());
				imageViewThumb.setVisibility(View.GONE);
			}
			else {
				imageViewThumb.setVisibility(View.VISIBLE);
				imageViewThumb.loadFromURLCacheFirst(feed.getThumb_url());
			}

		}
	}

}
