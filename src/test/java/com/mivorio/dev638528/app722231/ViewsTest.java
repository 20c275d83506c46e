/*
 * Robolectric tests for the app's custom views and helpers, each building one widget in an
 * activity context and checking a single behaviour through drawn pixels, item offsets, recorded
 * listener calls or static fields. Views that draw are measured and placed by layout() first,
 * since an unlaid view has zero size. The nested-scroll tests feed hand-made MotionEvents straight
 * to onTouchEvent and watch what a fake parent, or a proxied WebView provider, receives.
 * Interstitial timing goes through a small subclass that fixes state and readiness. The broadcast
 * test works on the static currentItem and awaitingItem fields of InterstitialHelperBase and
 * registers and unregisters the receiver itself.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A set-up Activity rather than the application context, because the second nested-scroll test
     * casts it to Activity to set its content view.
     */
    private final Context context = Robolectric.buildActivity(Activity.class).setup().get();

    private static void layout(final View view, final int width, final int height) {
        // EXACTLY specs force the given size whatever the view would ask for, and layout at the
        // origin makes view and bitmap coordinates the same.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        // Every layout gets the same opaque blue insetForeground, so any pixel of the scrim reads
        // back as Color.BLUE.
        final android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        for (final ViewGroup layout : Arrays.<ViewGroup>asList(new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs))) {
            // Insets of left 5, top 10, right 0 and bottom 20 on a 100 by 100 view should paint
            // rows 0 to 9, rows 80 to 99 and columns 0 to 4. Everything else stays transparent.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build());
            layout(layout, 100, 100);
            final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Each probe sits one pixel either side of an inset edge. (50, 9) is the last
            // top-inset row and (50, 10) the first content row. (99, 50) lies where the right
            // inset is zero wide, so it must stay 0.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 9));
            assertEquals(Color.BLUE, bitmap.getPixel(50, 80));
            assertEquals(Color.BLUE, bitmap.getPixel(4, 50));
            assertEquals(0, bitmap.getPixel(50, 10));
            assertEquals(0, bitmap.getPixel(99, 50));
        }
    }

    @Test
    public void tintableImageViewTintsFromItsColourStateList() {
        final TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        // The tint attribute names a colour state list. The filter is expected to be its
        // default-state colour applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.primary_text_default_material_light),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling the view should swap the filter for the list's disabled colour, so the tint
        // has to follow state changes after construction.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.primary_text_disabled_material_light),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesForItsDurationThenHides() {
        // The duration attribute gives the fade its 500 ms length.
        final SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        panel.fadeOut();
        final Animation fade = panel.getAnimation();
        final Transformation transformation = new Transformation();
        // The first call at 1000 ms fixes the start time, so 1400 is 400 ms into the fade and the
        // panel is still VISIBLE. At 1500 the fade has ended and the panel is expected to become
        // GONE.
        fade.getTransformation(1000, transformation);
        fade.getTransformation(1400, transformation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, transformation);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Item 0 is the header; item 2's holder hides its divider. */
    @Test
    public void selectiveDividerOffsetsItemsAndDrawsAboveTheAllowedOnes() {
        // The divider drawable comes from the attribute set passed here; its intrinsic height is
        // the line thickness used in the expected offsets.
        final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider,
                        "@drawable/abc_list_divider_material").build(), LinearLayoutManager.VERTICAL);
        final RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(decoration);
        // Three items 50 px high fit in the 300 px list, so all are laid out as children and child
        // index i is adapter position i.
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(final ViewGroup parent, final int type) {
                final View item = new View(context);
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(item);
            }
            @Override public void onBindViewHolder(final Holder holder, final int position) { }
            @Override public int getItemCount() { return 3; }
        });
        layout(list, 100, 300);
        final int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final int line = context.getDrawable(R.drawable.abc_list_divider_material).getIntrinsicHeight();
        // Expected offsets are (left, top, right, bottom). The header gets none. Item 1 gets a top
        // gap of 2 × padding + line, padding around the divider line. Item 2 gets no top gap and
        // only bottom padding.
        final Rect[] expected = { new Rect(), new Rect(0, 2 * padding + line, 0, 0), new Rect(0, 0, 0, padding) };
        final Rect offsets = new Rect();
        for (int i = 0; i < 3; i++) {
            // State is passed as null, so getItemOffsets and onDraw are expected not to read it.
            decoration.getItemOffsets(offsets, list.getChildAt(i), list, null);
            assertEquals(expected[i], offsets);
        }
        final List<RectF> drawn = new ArrayList<>();
        // A Canvas that records every drawRect(RectF, Paint) call. Each rect is copied, so later
        // changes to a reused instance cannot alter what was recorded.
        decoration.onDraw(new Canvas() {
            @Override public void drawRect(final RectF rect, final Paint paint) { drawn.add(new RectF(rect)); }
        }, list, null);
        final int top1 = list.getChildAt(1).getTop();
        // Exactly one divider is expected: a full-width band of the line's height ending at item
        // 1's top. Nothing is drawn above the header or above item 2.
        assertEquals(Arrays.asList(new RectF(0, top1 - line, 100, top1)), drawn);
    }

    /**
     * The decoration asks holders through DividerAware. This one opts out at adapter position 2,
     * so the answer depends on the holder being bound in the list.
     */
    static final class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerAware {
        Holder(final View itemView) { super(itemView); }
        @Override public boolean isDividerVisible() { return getAdapterPosition() != 2; }
    }

    @Test
    public void nestedScrollWebViewHandsUnconsumedVerticalScrollToItsParent() {
        final List<Integer> unconsumed = new ArrayList<>();
        final FrameLayout parent = new FrameLayout(context) {
            // Only a vertical nested scroll is accepted, so the test also shows that the WebView
            // starts one on that axis.
            @Override public boolean onStartNestedScroll(final View child, final View target, final int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }
            @Override public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed,
                                                 final int dxUnconsumed, final int dyUnconsumed) {
                unconsumed.add(dyUnconsumed);
            }
        };
        final NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // The down event alone should start the nested scroll, before any movement.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // A drag from y 100 to y 130 is a scroll delta of 100 − 130 = −30. The WebView is expected
        // to consume none of it and hand all −30 to the parent as unconsumed.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 130, 0));
        // The up event has to end the nested scroll, or the parent would stay attached to the next
        // gesture.
        assertFalse(webView.hasNestedScrollingParent());
        assertEquals(Arrays.asList(-30), unconsumed);
    }

    /** The parent takes each move whole and moves the view up by it, as a collapsing bar does. */
    @Test
    public void nestedScrollWebViewKeepsTheParentsShiftAcrossMoves() throws Exception {
        final FrameLayout parent = new FrameLayout(context) {
            @Override public boolean onStartNestedScroll(final View child, final View target, final int axes) {
                return true;
            }
            @Override public void onNestedPreScroll(final View target, final int dx, final int dy, final int[] consumed) {
                consumed[1] = dy;
                target.offsetTopAndBottom(-dy);
            }
        };
        final NestedScrollWebView webView = new NestedScrollWebView(context);
        // View.dispatchNestedPreScroll measures how far the view moved from its location in the
        // window, so the parent is placed in the activity's window next.
        parent.addView(webView);
        ((Activity) context).setContentView(parent);
        // What reaches the WebView's own touch handling (its provider's view delegate).
        final List<Float> seen = new ArrayList<>();
        // mProvider is a private WebView field, so it is read and swapped by reflection. The proxy
        // answers getViewDelegate with the recording delegate and passes every other call to the
        // original provider.
        final Field providerField = WebView.class.getDeclaredField("mProvider");
        providerField.setAccessible(true);
        final WebViewProvider provider = (WebViewProvider) providerField.get(webView);
        final Object delegate = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebViewProvider.ViewDelegate.class }, (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) seen.add(((MotionEvent) args[0]).getY());
                    // After recording the y, each call still reaches the real view delegate, so
                    // the WebView's touch handling runs as usual.
                    return method.invoke(provider.getViewDelegate(), args);
                });
        providerField.set(webView, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebViewProvider.class }, (proxy, method, args) ->
                        method.getName().equals("getViewDelegate") ? delegate : method.invoke(provider, args)));
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 90, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 90, 0));
        // The down at 100 reaches the engine unchanged. The first move, a 10 px step taken whole
        // by the parent, arrives as 90 − 10 = 80. The view has now moved up 10, so the same local
        // y of 90 is another 10 px step. The total shift is 20 and the engine sees 90 − 20 = 70.
        assertEquals(Arrays.asList(100f, 80f, 70f), seen);
    }

    @Test
    public void scrollingTextViewStaysFocusedAndAnimationStarterNeedsAVisibleView() {
        final ScrollingTextView text = new ScrollingTextView(context);
        // Both focus-loss callbacks are called directly. The view is expected to go on reporting
        // itself focused.
        text.onFocusChanged(false, View.FOCUS_DOWN, null);
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());

        final Animation animation = new AlphaAnimation(1, 0);
        // On a view that is not GONE the starter is expected to set exactly this animation on it.
        new AnimationStarter(text, animation).run();
        assertSame(animation, text.getAnimation());
        final View gone = new View(context);
        gone.setVisibility(View.GONE);
        // A GONE view is expected to get no animation.
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
    }

    /**
     * canShow drives isReady, isLoaded and canShow together, so each instance is either fully
     * ready or not. load does nothing, and the null activity passed to show is never used by these
     * overrides.
     */
    static final class Interstitial extends InterstitialHelperBase {
        final int state;
        final boolean canShow;
        Interstitial(final int state, final boolean canShow) { this.state = state; this.canShow = canShow; }
        @Override protected int getState() { return state; }
        @Override protected boolean isReady(final Activity activity) { return canShow; }
        @Override protected boolean isLoaded() { return canShow; }
        @Override protected boolean canShow(final Activity activity) { return canShow; }
        @Override protected void load() { }
    }

    @Test
    public void interstitialShowRunsTheActionOnceAtItsTiming() {
        // A one-element array lets the lambda count runs; it cannot assign a captured local.
        final int[] runs = new int[1];
        final Runnable action = () -> runs[0]++;
        // When nothing can be shown, show returns false and runs the action at once, even with a
        // timing that would otherwise wait. The count is 1.
        assertFalse(new Interstitial(ActionTiming.ON_SHOWN_FINISHED, false).show(null, action));
        assertEquals(1, runs[0]);
        // With a showable ad, BEFORE_SHOW and AFTER_SHOW both run the action inside show. The
        // count goes from 1 to 3.
        assertTrue(new Interstitial(ActionTiming.BEFORE_SHOW, true).show(null, action));
        assertTrue(new Interstitial(ActionTiming.AFTER_SHOW, true).show(null, action));
        assertEquals(3, runs[0]);

        // ON_SHOWN_FINISHED ignores onDismissed and runs only on onShownFinished, taking the count
        // to 4.
        final Interstitial finished = new Interstitial(ActionTiming.ON_SHOWN_FINISHED, true);
        finished.show(null, action);
        finished.onDismissed();
        assertEquals(3, runs[0]);
        finished.onShownFinished();
        assertEquals(4, runs[0]);

        // ON_SHOWN_FINISHED_OR_DISMISSED runs on whichever callback comes first. The later
        // onShownFinished must not run it again, so the count stops at 5.
        final Interstitial dismissed = new Interstitial(ActionTiming.ON_SHOWN_FINISHED_OR_DISMISSED, true);
        dismissed.show(null, action);
        assertEquals(4, runs[0]);
        dismissed.onDismissed();
        dismissed.onShownFinished();
        assertEquals(5, runs[0]);
    }

    @Test
    public void interstitialReceiverKeepsTheItemPausedWhileAwaitingIt() {
        final Context app = RuntimeEnvironment.getApplication();
        // The receiver is registered on the application, and its state lives in static fields
        // shared with every caller of InterstitialHelperBase.
        InterstitialHelperBase.registerReceiver(app);
        final AudioItem item = new AudioItem("t", "d", "", "f.mp3", "a", "b", 1, "embedded");
        final Intent paused = new Intent("com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev638528.app722231.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev638528.app722231.extra.CURRENT_ITEM", item);
        // A broadcast with no extras goes first; it must be handled without failing and without
        // setting an item.
        app.sendBroadcast(new Intent("com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED"));
        app.sendBroadcast(paused);
        // Robolectric delivers the queued broadcasts only when the main looper is drained.
        ShadowLooper.idleMainLooper();
        // While awaitingItem is false a Paused state must not store the item. This check also
        // relies on the static currentItem starting null.
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.awaitingItem = true;
        app.sendBroadcast(paused);
        ShadowLooper.idleMainLooper();
        // Unregistering before the asserts keeps the receiver from outliving the test.
        InterstitialHelperBase.unregisterReceiver(app);
        assertFalse(InterstitialHelperBase.awaitingItem);
        // Receiving the awaited item clears awaitingItem and stores the item; the stored item's
        // file field is checked.
        assertEquals(item.file, InterstitialHelperBase.currentItem.file);
    }

    @Test
    public void glideAppliesGlideConfigurationWhenItInitializes() throws Exception {
        // getDecodeFormat is not public, so it is read by reflection.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton, which applies GlideConfiguration. The decode format it
        // ends up with shows that configuration was used.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
