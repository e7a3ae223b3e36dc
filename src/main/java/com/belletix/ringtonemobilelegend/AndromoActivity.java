/*
 * Base activity for the playlist screens. onCreate runs the subclass's setContentView hook, makes
 * the content's toolbar the action bar when isToolbarEnabled allows it, and shows Up according to
 * isParentReachable. onPostCreate reports toolbar colours and posts onDelayedAdLoad to run after
 * the current lifecycle step. Up navigation and the reachability test share getParentIntent, which
 * walks getParentClassNamesArray in order and keeps the first class the package manager resolves.
 * Subclasses override the boolean hooks and the empty callbacks; the defaults here do nothing.
 */
package com.belletix.ringtonemobilelegend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's content through the no-argument
 * setContentView() hook and makes the Toolbar of that content the action bar. Up starts the
 * first parent activity that can be started, or else finishes the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached. It needs no Context, because screens create
     * it in a static field initializer.
     */
    public static class ActivityHelper {

        /** The name of the app's one theme. */
        private static final String THEME_NAME = "material";

        public ActivityHelper() {
        }

        /**
         * The parent is reachable only with the "material" theme, the app's one theme, and only
         * when one of the activity's parent classes can be started.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Order matters here. The theme test short-circuits first, so any theme other than
            // "material" never queries the package manager. The cast runs only after the
            // instanceof test has passed.
            return THEME_NAME.equals(themeName) && (activity instanceof AndromoActivity)
                    && getParentIntent((AndromoActivity) activity) != null;
        }

        /**
         * An intent for the first parent class that resolves, or null when none does.
         */
        private static Intent getParentIntent(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                // Null or empty entries in the resource array are skipped rather than turned into
                // intents.
                if (className == null || className.length() == 0) {
                    continue;
                }
                // setClassName with the activity as context takes the package name from that
                // context, so each name is tried as a component of this app's package.
                Intent intent = new Intent().setClassName(activity, className);
                // resolveActivity returns null when no declared activity matches, so that name is
                // skipped and the next one is tried. Example: names "", "a.B" and "a.C" with only
                // a.C declared give the intent for a.C.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /**
     * Calls super, then the setContentView() hook, so the layout exists before a screen's own
     * onCreate looks up its views; then sets up the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The found view is cast to Toolbar. A layout without the id toolbar keeps whatever
            // action bar the theme provides.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // getSupportActionBar is null when the theme gives no action bar and no toolbar was set,
        // so Up is configured only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // isParentReachable is a virtual call made here, after the content is set and before
            // the subclass's own onCreate body continues.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar colours are reported here, after the screen's onCreate has inflated its
     * controls: -1 for both, as no palette colour is taken from an image. Ads may load once the
     * content is shown, which is when the posted call runs.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
        // Posting to the decor view runs the call on a later pass of the main loop, after this
        // lifecycle step has returned. The isFinishing test skips it for screens that were closed
        // in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's content view, e.g. setContentView(R.layout.audio_main).
     */
    protected abstract void setContentView();

    /**
     * Without an action bar the window title is set instead, so the title shows either way.
     */
    public void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * Screens inflate their own menu and then call this. The app has no items common to every
     * screen, so addCommonItems adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The caller has already inflated its menu. The Activity default is called, and true is
        // returned regardless of its result, so the menu is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Up starts the first parent that can be started, on top of its earlier instance; without one
     * the screen just finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ActivityHelper.getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP removes the activities stacked above an existing instance of the
                // parent in the task, so going Up does not keep growing the back stack.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the toolbar colours are known; -1 means "no colour" for either argument.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /**
     * Called after the content is shown, when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Whether Up is shown.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Fully qualified class names of the parent activities.
     */
    public String[] getParentClassNamesArray() {
        // The parents are tried in the order the string-array resource lists them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the screen colours its window itself; this base colours nothing.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the Toolbar with id toolbar in the content becomes the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the screen shows one item in detail; the playlist screens are lists.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Analytics labels only: no analytics back-end is written.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
