package cloud.torviria.YoussefAbkar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar with its Up button and colours,
 * and navigates Up to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether a screen's parent screen can be reached with Up. */
	public static class NavigationHelper {
		/** True for a detail screen whose parent list names a class that exists; the flavor is not used. */
		public boolean isReachable(Activity activity, String flavor) {
			// Only a detail screen has an Up target; any activity that is not an AndromoActivity
			// is never reachable.
			if (!(activity instanceof AndromoActivity) || !((AndromoActivity) activity).isDetailActivity()) {
				return false;
			}
			// Names are tried in order, and the first that loads as a class in the app package
			// makes the screen reachable.
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class.forName(activity.getPackageName() + "." + name);
					return true;
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Simple class names of the parent screens; the first is the Up target. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before the action bar is read, so a layout that supplies the toolbar is in place
		// first.
		setContentView();
		if (isToolbarEnabled()) {
			ActionBar actionBar = getSupportActionBar();
			// Up is shown only for a detail screen whose parent is reachable; the bar is null when
			// the theme has none.
			if (actionBar != null && isDetailActivity() && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** The swatch is reported once the screen's onCreate has inflated all its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			// colorPrimary comes from the activity theme, but the title colour comes from the
			// bar's themed context, which can differ from the activity theme.
			TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
			int primaryColor = a.getColor(0, 0xffffffff);
			a.recycle();
			a = actionBar.getThemedContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
			int titleTextColor = a.getColor(0, 0xffffffff);
			a.recycle();
			onToolbarSwatchReady(primaryColor, titleTextColor);
		}
	}

	/** Called after onCreate with the toolbar colour and its title's text colour (0xffffffff when unknown). */
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
	}

	/** Hook for a late banner load; there is nothing to do here. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** Ends a screen's onCreateOptionsMenu once it has inflated its own menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater and flag are ignored; the result is the framework's default for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			// With no parent listed, Up only finishes this screen.
			if (parents.length > 0) {
				Intent intent = new Intent().setClassName(this, getPackageName() + "." + parents[0]);
				// CLEAR_TOP with SINGLE_TOP reuses an existing parent instance and drops the
				// screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Finishing after starting the parent keeps this screen out of the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
