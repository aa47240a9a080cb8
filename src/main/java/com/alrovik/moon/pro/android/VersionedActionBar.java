/*
 * Picks and drives one of three action bar strategies for a MoonActivity. The factory chooses a
 * subclass from whether the activity has a platform action bar and from the platform version. The
 * activity then calls onCreateOptionsMenu, setFocusable and applyMode on the instance it gets. The
 * self-drawn variant finds its views in the activity layout, sends their clicks back to
 * doMenuAction or openTab, and shows or hides them for each mode. The platform variants hide the
 * self-drawn bar, add calendar and data tabs to the real ActionBar, and switch its navigation
 * mode. Every mode value means the same thing: -1 for map only, 0 for calendar, anything else for
 * data.
 */
package com.alrovik.moon.pro.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import name.raltelio.common.BaseApp;

/**
 * There are three implementations of this abstract class.  An instance is created using
 * getInstance().  Depending on the platform version, this is one of...
 * 
 * CupcakeActionBar: manages a self-drawn Action Bar, for Android 1.5
 * HoneycombActionBar: manages the Android 3.0 builtin Action Bar
 * IceCreamSandwichActionBar: similar
 *
 */
public abstract class VersionedActionBar {
	/**
	 * Tag for every log line here; the factory logs with it unconditionally, the Honeycomb variant
	 * only when DOLOG is on.
	 */
	private static final String TAG = "VersionedActionBar";
	/**
	 * Shares the app-wide log flag; its value field is read at each logging site.
	 */
	private static final BaseApp.LogFlag DOLOG = MoonApp.DOLOG;
	
	/**
	 * Builds a new instance on every call, and the constructors look views up by id, so the
	 * activity layout must already be in place; the self-drawn variant uses R.id.actionbar with no
	 * null check.
	 */
	public static VersionedActionBar getInstance(MoonActivity context) {
		VersionedActionBar actionBar;
		// Order matters: 14 and up must be tested before 11 and up, so platforms 11 to 13 get
		// HoneycombActionBar and anything below 11 gets CupcakeActionBar. Without a platform action
		// bar (AppCompat themes) the self-drawn one is used.
		if (context.getActionBar() == null) { actionBar = new CupcakeActionBar(context); } else if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			actionBar = new IceCreamSandwichActionBar(context);
		} else if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			actionBar = new HoneycombActionBar(context);
		} else {
			actionBar = new CupcakeActionBar(context);
		}
		Log.d(TAG, "Created new " + actionBar.getClass());
		return actionBar;
	}
	
	public static final int ID_MENU = 17401;
	
	/**
	 * Takes the menu being built and the current mode; implementations remove items the bar
	 * already shows or that make no sense in that mode.
	 */
	public abstract void onCreateOptionsMenu(Menu menu, int displayMode);
	public abstract void setFocusable(boolean focusable);
	/**
	 * newMode uses -1 for map only, 0 for calendar and any other value for data; each subclass
	 * switches its visible controls to match.
	 */
	public abstract void applyMode(int newMode);

	/**
	 * CupcakeActionBar manages a self-drawn action bar, for Android 1.5
	 *
	 */
	private static class CupcakeActionBar extends VersionedActionBar {
		/**
		 * Views found in the activity layout; any of them is null if the layout lacks that id, and
		 * the constructor skips setup for the ones that are missing.
		 */
		private ImageView homeIcon;
		private TextView titleText;
		private ImageView dateIcon;
		private ImageView locationIcon;
		private ImageView shareIcon;
		private ImageView dataIcon;
		private ImageView calendarIcon;
		private LinearLayout calendarTab;
		private LinearLayout dataTab;

		protected RelativeLayout compatActionBar = null;
		
		/**
		 * Constructor:  Locate the layout elements of the compatibility action bar
		 * @param context 
		 */
		private CupcakeActionBar(final MoonActivity context) {
			compatActionBar = (RelativeLayout)context.findViewById(R.id.actionbar);
			// Returning true consumes touches that land on the bar between its icons, so views
			// behind the bar never get them.
			compatActionBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;  // consume all touches on the action bar
				}
			});
			homeIcon = (ImageView)context.findViewById(R.id.home_icon);
			// Grows by 48 for each right-side icon found, and is used only on platform CUPCAKE,
			// where icons are placed by right margin in pixels. Example: if all five icons exist,
			// location gets 48, share 96, data 144 and calendar 192.
			int rightMargin = 0;
			if (homeIcon != null) {
				// Starts hidden; applyMode shows it only in the tab modes.
				homeIcon.setVisibility(View.GONE);
				homeIcon.setImageResource(R.drawable.ic_actionbar_home);
				homeIcon.setScaleType(ImageView.ScaleType.CENTER);
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) homeIcon.getLayoutParams();
				layout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				// addRule with 0 clears a rule, so the icon is pinned left and any right alignment
				// from the layout XML is removed.
				layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				homeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(android.R.id.home);
					}
				});
			}
			ImageView appIcon = (ImageView)context.findViewById(R.id.app_icon);
			if (appIcon != null) {
				appIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.doMenuAction(android.R.id.home);
					}
				});
			}
			titleText = (TextView)context.findViewById(R.id.app_title);
			// The tabs start hidden and are chained left to right: the calendar tab sits right of
			// the app icon and the data tab right of the calendar tab. The 0 and 1 they pass to
			// openTab match applyMode's mode values.
			calendarTab = (LinearLayout)context.findViewById(R.id.tab_calendar);
			if (calendarTab != null) {
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) calendarTab.getLayoutParams();
				layout.addRule(RelativeLayout.RIGHT_OF, R.id.app_icon);
				calendarTab.setVisibility(View.GONE);
				calendarTab.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.openTab(0);  // calendar mode
					}
				});
				// tab_icon and tab_text are looked up inside each tab, so both tabs can reuse the
				// same child ids; these children are assumed to exist.
				ImageView tabIcon = (ImageView)calendarTab.findViewById(R.id.tab_icon);
				tabIcon.setImageResource(R.drawable.ic_tab_month);
				LinearLayout.LayoutParams tabLayout = (LinearLayout.LayoutParams)tabIcon.getLayoutParams();
				tabLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				
				TextView tabText = (TextView)calendarTab.findViewById(R.id.tab_text);
				tabText.setText(R.string.calendar);
			}
			dataTab = (LinearLayout)context.findViewById(R.id.tab_data);
			if (dataTab != null) {
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dataTab.getLayoutParams();
				layout.addRule(RelativeLayout.RIGHT_OF, R.id.tab_calendar);
				dataTab.setVisibility(View.GONE);
				dataTab.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.openTab(1);  // data mode
					}
				});
				ImageView tabIcon = (ImageView)dataTab.findViewById(R.id.tab_icon);
				tabIcon.setImageResource(R.drawable.ic_tab_data);
				LinearLayout.LayoutParams tabLayout = (LinearLayout.LayoutParams)tabIcon.getLayoutParams();
				tabLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				
				TextView tabText = (TextView)dataTab.findViewById(R.id.tab_text);
				tabText.setText(R.string.data);
			}
			// The right-side icons chain leftward from the date icon. Each one is placed LEFT_OF
			// the one before it with right alignment cleared, or gets a right margin on CUPCAKE.
			// An icon is moved only if the icon before it exists; otherwise it keeps its position
			// from the layout.
			dateIcon = (ImageView)context.findViewById(R.id.menu_date_time);
			if (dateIcon != null) {
				dateIcon.setImageResource(R.drawable.ic_actionbar_date_time);
				dateIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(R.id.menu_date_time);
					}
				});
				rightMargin += 48;
			}
			locationIcon = (ImageView)context.findViewById(R.id.menu_location);
			if (locationIcon != null) {
				locationIcon.setImageResource(R.drawable.ic_actionbar_mylocation);
				locationIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(R.id.menu_location);
					}
				});
				if (dateIcon != null) {
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) locationIcon.getLayoutParams();
					// Only on platform CUPCAKE is the accumulated margin used in place of the
					// LEFT_OF rule.
					if (BaseApp.PLATFORM_VERSION == Build.VERSION_CODES.CUPCAKE)
						layout.rightMargin = rightMargin;
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_date_time);
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				}
				rightMargin += 48;
			}
			shareIcon = (ImageView)context.findViewById(R.id.menu_share);
			if (shareIcon != null) {
				shareIcon.setImageResource(R.drawable.ic_actionbar_share);
				shareIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(R.id.menu_share);
					}
				});
				if (locationIcon != null) {
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) shareIcon.getLayoutParams();
					if (BaseApp.PLATFORM_VERSION == Build.VERSION_CODES.CUPCAKE)
						layout.rightMargin = rightMargin;
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_location);
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				}
				rightMargin += 48;
			}
			dataIcon = (ImageView)context.findViewById(R.id.menu_data);
			if (dataIcon != null) {
				dataIcon.setImageResource(R.drawable.ic_actionbar_data);
				dataIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(R.id.menu_data);
					}
				});
				// Falls back to sitting left of the location icon when there is no share icon.
				// Example on CUPCAKE with date and location but no share: rightMargin is 96 here.
				// With neither anchor, the icon keeps its layout position.
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dataIcon.getLayoutParams();
				if (shareIcon != null) {
					if (BaseApp.PLATFORM_VERSION == Build.VERSION_CODES.CUPCAKE)
						layout.rightMargin = rightMargin;
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_share);
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				} else if (locationIcon != null) {
					if (BaseApp.PLATFORM_VERSION == Build.VERSION_CODES.CUPCAKE)
						layout.rightMargin = rightMargin;
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_location);
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				}
				rightMargin += 48;
			}
			calendarIcon = (ImageView)context.findViewById(R.id.menu_calendar);
			if (calendarIcon != null) {
				calendarIcon.setImageResource(R.drawable.ic_actionbar_month);
				calendarIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.doMenuAction(R.id.menu_calendar);
					}
				});
				// Anchors only to the data icon; there is no fallback, so without it the calendar
				// icon keeps its layout position.
				if (dataIcon != null) {
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) calendarIcon.getLayoutParams();
					if (BaseApp.PLATFORM_VERSION == Build.VERSION_CODES.CUPCAKE)
						layout.rightMargin = rightMargin;
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_data);
						layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				}
			}
		}
		
		/**
		 * displayMode is ignored. Calendar and data items are always removed, and the other items
		 * are removed only when their bar icon exists, so no action appears twice.
		 */
		@Override public void onCreateOptionsMenu(Menu menu, int displayMode) {
			menu.removeItem(R.id.menu_calendar);
			menu.removeItem(R.id.menu_data);
			if (locationIcon != null)
				menu.removeItem(R.id.menu_location);
			if (dateIcon != null)
				menu.removeItem(R.id.menu_date_time);
			if (shareIcon != null)
				menu.removeItem(R.id.menu_share);
		}

		/**
		 * Covers the date, location, data and calendar icons; the share icon's focus is left
		 * unchanged.
		 */
		@Override public void setFocusable(boolean focusable) {
			if (dateIcon != null)
				dateIcon.setFocusable(focusable);
			if (locationIcon != null)
				locationIcon.setFocusable(focusable);
			dataIcon.setFocusable(focusable);
			calendarIcon.setFocusable(focusable);
		}
		
		/**
		 * INVISIBLE, unlike GONE, keeps the hidden icons' space in the layout, so icons placed
		 * LEFT_OF them stay where they are. Map mode shows the title and icons; the tab modes swap
		 * them for the home icon and both tabs, with one of the tabs selected.
		 */
		@Override public void applyMode(int newMode) {
			// -1: map only; 0: calendar; otherwise data
			if (newMode == -1) {
				dataIcon.setVisibility(View.VISIBLE);
				calendarIcon.setVisibility(View.VISIBLE);
				homeIcon.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
				dataTab.setVisibility(View.GONE);
				calendarTab.setVisibility(View.GONE);
			} else {
				dataIcon.setVisibility(View.INVISIBLE);
				calendarIcon.setVisibility(View.INVISIBLE);
				homeIcon.setVisibility(View.VISIBLE);
				titleText.setVisibility(View.GONE);
				dataTab.setVisibility(View.VISIBLE);
				calendarTab.setVisibility(View.VISIBLE);
				if (newMode == 0) {
					selectTab(R.id.tab_calendar, true);
					selectTab(R.id.tab_data, false);
				} else {
					selectTab(R.id.tab_calendar, false);
					selectTab(R.id.tab_data, true);
				}
			}
		}
		
		/**
		 * Maps a tab id to its field; an unknown id or a missing tab does nothing. The tab
		 * background drawable is set again on every call.
		 */
		private void selectTab(int tabId, boolean selected) {
			LinearLayout tab = null; 
			switch(tabId) {
			case R.id.tab_calendar:
				tab = calendarTab;
				break;
			case R.id.tab_data:
				tab = dataTab;
				break;
			}
			if (tab != null) {
				tab.setSelected(selected);
				tab.setBackgroundResource(R.drawable.actionbar_tab_background);
			}
		}
	}
		
	/**
	 * HoneycombActionBar manages the builtin action bar; its tab listener decides
	 * when to switch between calendar and data mode
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombActionBar extends VersionedActionBar {

		/**
		 * Maps the calendar tab to mode 0 and any other tab to 1. openTab runs only when that
		 * differs from parent.displayMode, so selecting the tab for the current mode, as applyMode
		 * does, does not reopen it.
		 */
		private ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				int newMode = tab == calendarTab ? 0 : 1;
				if (newMode != parent.displayMode)
					parent.openTab(newMode);
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		};

		
		MoonActivity parent;
		protected ActionBar realActionBar;
		ActionBar.Tab calendarTab;
		private ActionBar.Tab dataTab;
		

		private HoneycombActionBar(MoonActivity context) {
			// Hides the self-drawn bar if the layout includes it, so only the platform bar is
			// shown.
			RelativeLayout compatActionBar = (RelativeLayout) context.findViewById(R.id.actionbar);
			if (compatActionBar != null)
				compatActionBar.setVisibility(View.GONE);
			parent = context;
			realActionBar = context.getActionBar();
			// A tab is added only for a view the activity has, calendar first and then data, so
			// the tab order follows this sequence; a skipped tab leaves its field null.
			if (context.calendarView != null) {
				calendarTab = realActionBar.newTab()
					.setIcon(R.drawable.ic_tab_month)
					.setText(R.string.calendar)
					.setTabListener(tabListener);
				realActionBar.addTab(calendarTab);
			}
			if (context.dataView != null) {
				dataTab = realActionBar.newTab()
					.setIcon(R.drawable.ic_tab_data)
					.setText(R.string.data)
					.setTabListener(tabListener);
				realActionBar.addTab(dataTab);
			}
		}
		
		/**
		 * In the tab modes the tabs switch between calendar and data, so those items are removed;
		 * in map mode (-1) they stay in the menu.
		 */
		@Override public void onCreateOptionsMenu(Menu menu, int displayMode) {
			if (DOLOG.value)
				Log.d(TAG, "onCreateOptionsMenu, displayMode = " + displayMode);
			if (displayMode != -1){
				menu.removeItem(R.id.menu_calendar);
				menu.removeItem(R.id.menu_data);
			}
		}

		/**
		 * Does nothing; this variant has no views of its own to take focus.
		 */
		@Override public void setFocusable(boolean focusable) {}

		/**
		 * Invalidating the options menu first makes the activity rebuild it, so
		 * onCreateOptionsMenu can drop or keep the calendar and data items for the mode.
		 */
		@Override public void applyMode(int newMode) {
			if (DOLOG.value)
				Log.d(TAG, "applyMode");
			parent.invalidateOptionsMenu();
			if (newMode == -1) {
				realActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				realActionBar.setDisplayHomeAsUpEnabled(false);
				realActionBar.setTitle(R.string.app_title);
			} else {
				// Switches to tab navigation with up enabled and no title; selecting a tab
				// triggers tabListener, which calls openTab only if the mode differs.
				realActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				realActionBar.setDisplayHomeAsUpEnabled(true);
				realActionBar.setTitle(null);
				if (newMode == 0)
					realActionBar.selectTab(calendarTab);
				else
					realActionBar.selectTab(dataTab);
			}
		}

	}
		
	/**
	 * Like HoneycombActionBar, except that on narrow screens the icon is replaced
	 * by an empty logo
	 *
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class IceCreamSandwichActionBar extends HoneycombActionBar {
		public IceCreamSandwichActionBar(MoonActivity context) {
			// Must run first, because realActionBar is assigned in the superclass constructor; on
			// screens where is_wide is false, the icon is then replaced by an empty logo.
			super(context);
			if (!context.getResources().getBoolean(R.bool.is_wide))
				realActionBar.setIcon(R.drawable.empty_logo);
		}
	}
}
