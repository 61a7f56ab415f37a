/*
 * Builds the app's five-tab main screen, with each tab launching its own activity, and keeps the
 * tab strip's colours and icons in step with the selected tab. createTabHost adds the tabs in a
 * fixed order (start, favorites, offers, shop, cart), so children 0 to 4 of the tab widget map to
 * those tabs, and every icon lookup depends on that order. Per-tab touch listeners swap icons
 * while a tab is pressed. The tab change listener calls updateTabs, which repaints the whole strip
 * from the current tab index. The activity also stores itself in the application object, so other
 * screens can switch tabs through setTab.
 */
package com.milavia.lrshop;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.milavia.lrshop.catalog.LRCatalogViewController;
import com.milavia.lrshop.favorites.LRFavoritesViewController;
import com.milavia.lrshop.offers.LROffersViewController;
import com.milavia.lrshop.shopping.LRShoppingCartViewController;

// Haupt Window
public class LRTabhostViewController extends TabActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before createTabHost, because getTabHost resolves the TabHost from this layout.
		setContentView(R.layout.lr_main_tabhost);

		createTabHost();
	}

	@SuppressWarnings("deprecation")
	void createTabHost() {
		// Both are final so the anonymous listeners below can capture them.
		final TabHost tabHost = getTabHost();
		final TabWidget tabWidget = tabHost.getTabWidget();

		// Tab for START
		Intent mainIntent = new Intent().setClass(this, LRMainActivity.class);
		// The tag identifies the tab, and the content intent starts the activity shown when the
		// tab is selected.
		TabHost.TabSpec mainTabSpec = tabHost.newTabSpec("main");
		mainTabSpec.setIndicator("Start",
				getResources().getDrawable(R.drawable.dat_02_dark));
		mainTabSpec.setContent(mainIntent);
		// getChildAt(0) below only exists after addTab, so each tab's touch listener is attached
		// right after that tab is added.
		tabHost.addTab(mainTabSpec);
		// Shows the highlighted icon while the finger is down and restores the normal icon on
		// release, unless the tab is already selected. updateTabs then sets the final icon for
		// the selected tab.
		tabWidget.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(0)
						.findViewById(android.R.id.icon);
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.dat_02_green));
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP
						&& tabHost.getCurrentTab() != 0) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.dat_02_dark));
				}
				// Returning false leaves the event unconsumed, so the tab widget still handles the
				// touch and switches tabs.
				return false;
			}
		});

		// Tab for FAVORITES
		Intent favoritesIntent = new Intent().setClass(this,
				LRFavoritesViewController.class);
		TabHost.TabSpec favoritesTabSpec = tabHost.newTabSpec("favorites");
		favoritesTabSpec.setIndicator("Favoriten",
				getResources().getDrawable(R.drawable.app1_03));
		favoritesTabSpec.setContent(favoritesIntent);
		tabHost.addTab(favoritesTabSpec);
		// Same press feedback as the start tab, using this tab's own highlighted and normal icons.
		// The index passed to getChildAt must match the tab's position, here 1.
		tabWidget.getChildAt(1).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(1)
						.findViewById(android.R.id.icon);
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.app2_03));
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP
						&& tabHost.getCurrentTab() != 1) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.app1_03));
				}
				return false;
			}
		});

		// Tab for OFFERS
		Intent offersIntent = new Intent().setClass(this,
				LROffersViewController.class);
		TabHost.TabSpec offersTabSpec = tabHost.newTabSpec("offers");
		offersTabSpec.setIndicator("Angebote",
				getResources().getDrawable(R.drawable.app1_05));
		offersTabSpec.setContent(offersIntent);
		tabHost.addTab(offersTabSpec);
		// Index 2 here and in the listener must stay equal to this tab's position.
		tabWidget.getChildAt(2).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(2)
						.findViewById(android.R.id.icon);
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.app2_05));
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP
						&& tabHost.getCurrentTab() != 2) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.app1_05));
				}
				return false;
			}
		});

		// Tab for CATALOG
		Intent catalogIntent = new Intent().setClass(this,
				LRCatalogViewController.class);
		TabHost.TabSpec catalogTabSpec = tabHost.newTabSpec("catalog");
		catalogTabSpec.setIndicator("Shop",
				getResources().getDrawable(R.drawable.app1_07));
		catalogTabSpec.setContent(catalogIntent);
		tabHost.addTab(catalogTabSpec);
		// The shop tab's highlighted icon is the green basket drawable, paired with app1_07 as its
		// normal icon.
		tabWidget.getChildAt(3).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(3)
						.findViewById(android.R.id.icon);
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.basket_green));
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP
						&& tabHost.getCurrentTab() != 3) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.app1_07));
				}
				return false;
			}
		});

		// Tab for SHOPPINGCART
		Intent shoppingCartIntent = new Intent().setClass(this,
				LRShoppingCartViewController.class);
		TabHost.TabSpec shoppingCartTabSpec = tabHost.newTabSpec("shoppingcart");
		shoppingCartTabSpec.setIndicator("Einkauf",
				getResources().getDrawable(R.drawable.basket_grey_plus));
		shoppingCartTabSpec.setContent(shoppingCartIntent);
		tabHost.addTab(shoppingCartTabSpec);
		tabWidget.getChildAt(4).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(4)
						.findViewById(android.R.id.icon);
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.baskets_green_plus));
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP
						&& tabHost.getCurrentTab() != 4) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.basket_grey_plus));
				}
				return false;
			}
		});

		// Fires after every selection change, including changes made through setTab, and repaints
		// the strip.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabs(tabHost);
			}
		});

		tabHost.setCurrentTab(0);

		// Paints the initial state directly, because selecting the tab that is already current
		// does not count as a change.
		updateTabs(tabHost);

		((LRGlobalData) getApplicationContext()).tabhostController = this;
	}

	/**
	 * Switches to the tab at index, for example 4 for the cart. An index of 5 or more is ignored.
	 * A real change reaches updateTabs through the change listener.
	 */
	public void setTab(int index) {
		final TabHost tabHost = getTabHost();
		if (index < tabHost.getTabWidget().getChildCount())
			tabHost.setCurrentTab(index);
	}

	@SuppressWarnings("deprecation")
	void updateTabs(TabHost tabHost) {
		TextView tv;
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i) {
			tabHost.getTabWidget()
					.getChildAt(i)
					.setBackgroundColor(
							getResources().getColor(
									R.color.LR_COLOR_TABHOST_DARK_GRAY));
			tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));
		}

		// The icon indices are hard-coded to the five tabs added in createTabHost, so adding or
		// reordering tabs means updating these lines and the switch below.
		ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(0)
				.findViewById(android.R.id.icon);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.dat_02_dark));
		iv = (ImageView) tabHost.getTabWidget().getChildAt(1)
				.findViewById(android.R.id.icon);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.app1_03));
		iv = (ImageView) tabHost.getTabWidget().getChildAt(2)
				.findViewById(android.R.id.icon);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.app1_05));
		iv = (ImageView) tabHost.getTabWidget().getChildAt(3)
				.findViewById(android.R.id.icon);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.app1_07));
		iv = (ImageView) tabHost.getTabWidget().getChildAt(4)
				.findViewById(android.R.id.icon);
		iv.setImageDrawable(getResources().getDrawable(
				R.drawable.basket_grey_plus));

		iv = (ImageView) tabHost.getTabWidget()
				.getChildAt(tabHost.getCurrentTab()).findViewById(
						android.R.id.icon);
		// A current index outside 0 to 4 matches no case, and that tab keeps its normal icon.
		switch (tabHost.getCurrentTab()) {
		case 0:
			iv.setImageDrawable(getResources()
					.getDrawable(R.drawable.dat_02_green));
			break;
		case 1:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.app2_03));
			break;
		case 2:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.app2_05));
			break;
		case 3:
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.basket_green));
			break;
		case 4:
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.baskets_green_plus));
			break;
		}

		tv = (TextView) tabHost.getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.findViewById(android.R.id.title);
		tv.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));

		tabHost.getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(
						getResources().getColor(
								R.color.LR_COLOR_TABHOST_LIGHT_GRAY));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sets the slide animation for the window transition in progress as this activity pauses.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
