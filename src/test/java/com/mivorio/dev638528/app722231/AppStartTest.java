/*
 * Boots one screen under Robolectric, optionally follows a tap into the next screen, then dumps
 * what is shown. bind registers real AudioCacheService and AudioService binders before any
 * activity exists, so the screen's bindService calls connect. show builds the activity, then
 * alternates main-looper idling with running queued IntentServices so that their results reach the
 * screen. When the last screen has settled, collectTexts walks its view tree and the decor view is
 * drawn into a bitmap.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a person does: the launcher activity of the real manifest (or the screen named
 * by -Dscreen=ClassName), with the IntentServices it starts run and its bound services handed to
 * their clients as Android does; -Dtap=N then taps row N of the screen's list and goes on to the
 * screen that the tap opens. Prints the texts that the screen shows and writes a picture of it to
 * target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsTheScreenAndShowsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String screen = System.getProperty("screen", "");
        // A name without a dot is resolved inside the app package: -Dscreen=Foo opens
        // <package>.Foo. A fully qualified name is used as given.
        final Intent intent = screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, screen.contains(".") ? screen : app.getPackageName() + "." + screen);
        assertNotNull("no launcher activity in the manifest", intent);
        // Registered before show, so any bindService the activity makes during setup already finds
        // a binder.
        bind(app, AudioCacheService.class, AudioCacheService.INTENT_ACTION_START);
        bind(app, AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        Activity activity = show(app, intent);
        final String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            final RecyclerView list = findList(activity.getWindow().getDecorView());
            assertNotNull("the screen has no list to tap", list);
            // The row must already be laid out. For an off-screen row
            // findViewHolderForAdapterPosition returns null, and this line fails with a
            // NullPointerException.
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            // The tap must start an activity. Otherwise getNextStartedActivity returns null and
            // show fails on getComponent.
            activity = show(app, shadowOf(activity).getNextStartedActivity());
        }
        final Class<? extends Activity> activityClass = activity.getClass();

        final View root = activity.getWindow().getDecorView();
        final List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + activityClass.getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertFalse("the screen shows no text", texts.isEmpty());

        // Relies on the decor view having been laid out by setup, since a zero width or height
        // makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create parent
        // folders.
        final File png = new File("target/screen-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Creates the service once and hands its binder to each bindService call with one of these actions. */
    private static void bind(final Application app, final Class<? extends Service> type, final String... actions) {
        // The service is created once, so every listed action is answered by the same binder and
        // the same service instance.
        final IBinder binder = Robolectric.buildService(type).create().get().onBind(null);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    private static Activity show(final Application app, final Intent intent) throws Exception {
        final Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Five rounds settle a chain of up to five hand-offs between the main looper and
        // IntentServices. Anything deeper is still pending after the final idle.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedIntentServices(app);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches depth-first in child order, so when a screen holds several lists the first one
     * found is the one tapped.
     */
    private static RecyclerView findList(final View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Runs each IntentService that was started, on this thread, as its worker thread would. */
    private static void runStartedIntentServices(final Application app) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> serviceClass = Class.forName(started.getComponent().getClassName());
            // Started services that are not IntentServices are still taken off the queue, but they
            // are skipped and never run.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                final IntentService service = (IntentService) Robolectric
                        .buildService(serviceClass.asSubclass(IntentService.class), started).create().get();
                // getDeclaredMethod only finds onHandleIntent when the concrete class declares it.
                // If the method is only inherited, this throws NoSuchMethodException.
                final Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
                // Calling onDestroy matches an IntentService stopping once it has handled its
                // intent.
                service.onDestroy();
            }
        }
    }

    private static void collectTexts(final View view, final List<String> texts) {
        // A hidden or gone view is skipped together with all its children, so only texts a person
        // could see are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
