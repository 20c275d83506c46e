/*
 * Gives each screen a shared onCreate sequence: the subclass sets its layout, then the toolbar, if
 * enabled and present, becomes the action bar, gets Up when a parent is reachable, and its theme
 * colour and tint are resolved and passed to onToolbarSwatchReady. getSupportParentActivityIntent
 * picks Up's target from isDetailActivity and getParentClassNamesArray, and NavigationHelper
 * checks that the target resolves. Subclasses must answer the abstract queries during onCreate,
 * since it calls them.
 */
package com.mivorio.dev638528.app722231;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, uses its R.id.toolbar as the action bar with
 * Up to the parent screen, hands the toolbar's colours to the screen and reports the page view. The
 * analytics session ends when the task's root screen finishes.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    /**
     * Stays 0 when no toolbar theme resolves, and 0 turns off icon tinting in onCreateOptionsMenu.
     */
    private int toolbarTint;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen shows one item of a top-level screen (its parent in the manifest). */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Whether the window (status bar) takes the toolbar's colour too. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The top-level screens, as class names relative to the package; the first is the home screen. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colour (-1 when the theme has none) and the tint of text and icons on it. */
    protected void onToolbarSwatchReady(final int color, final int tintColor) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before findViewById so R.id.toolbar exists in the inflated layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                // 0 means the theme defines no toolbar_theme, so toolbarTint stays 0.
                if (toolbarThemeId != 0) {
                    toolbarTint = ThemeUtils.getThemeColor(ThemeUtils.getThemeFromResource(this, toolbarThemeId));
                }
                final TypedArray array = obtainStyledAttributes(
                        new int[] { android.support.v7.appcompat.R.attr.colorPrimary });
                // -1 is the fallback when the theme has no colorPrimary; it skips the status bar
                // colour below.
                final int color = array.getColor(0, -1);
                array.recycle();
                // Window.setStatusBarColor exists only from API 21.
                if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(color);
                }
                onToolbarSwatchReady(color, toolbarTint);
            }
        }

        // Reported on every creation, including re-creation after a configuration change.
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Ends the options menu that the screen inflated, its icons tinted for the toolbar if asked. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean tintIcons) {
        // mutate gives the icon its own drawable state, so the colour filter does not spread to
        // other users of the same drawable.
        if (tintIcons && toolbarTint != 0) {
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Up leads to the manifest's parent of a detail screen, else to the home screen. */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Only detail screens use the manifest parent; other screens go straight to the home
        // screen.
        Intent parent = isDetailActivity() ? super.getSupportParentActivityIntent() : null;
        final String[] classNames = getParentClassNamesArray();
        if (parent == null && classNames != null && classNames.length > 0) {
            // For names {"Main", "Search"} this is the package name plus ".Main".
            final String home = getPackageName() + "." + classNames[0];
            // The home screen itself gets null, so NavigationHelper reports no reachable parent
            // there.
            if (!home.equals(getClass().getName())) {
                parent = new Intent().setClassName(this, home);
            }
        }
        return parent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change destroys without finishing, and finishing a non-root screen
        // leaves the task alive, so only leaving the root ends the session.
        if (isFinishing() && isTaskRoot()) {
            Analytics.endSession();
        }
    }

    /** Whether a screen has a parent screen that Up can reach in the given navigation style. */
    public static class NavigationHelper {
        public boolean isReachable(final Activity activity, final String style) {
            // only the material style navigates with the toolbar's Up
            if (!"material".equals(style)) {
                return false;
            }
            final Intent parent = activity instanceof AppCompatActivity
                    ? ((AppCompatActivity) activity).getSupportParentActivityIntent()
                    : NavUtils.getParentActivityIntent(activity);
            // resolveActivity confirms the target is declared, so a class name the package does
            // not declare gives false.
            return parent != null && parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
