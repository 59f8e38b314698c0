/*
 * Robolectric tests for the activity's own plumbing rather than its page features: lifecycle
 * dispatch, the activity-result registry and its saved-state bundle, view-model retention across
 * recreation, the fully drawn executor and back-key routing. Each test drives MainActivity through
 * an ActivityController or Pages.start and then reads or fills internal fields directly, such as
 * lifecycleRegistry, savedState, activityResultRegistry and reportFullyDrawnExecutor. These tests
 * therefore break if those fields are renamed or stop being visible to the package, even when
 * behaviour is unchanged.
 */
package com.alpharapid.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle.Event;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ViewModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
    @Test
    public void lifecycleEventsReachObserversAndToggleStateSaving() {
        // Only create() has run, so the observer added below sees only what follows; the expected
        // list at the end starts at ON_START, so the observer must not be replayed ON_CREATE.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        List<Event> events = new ArrayList<>();
        activity.lifecycleRegistry.addObserver((LifecycleEventObserver) (owner, event) -> events.add(event));
        // The context holder is filled during create and must be emptied by destroy, which the
        // last assertion checks.
        assertSame(activity, activity.contextHolder.context);
        controller.start();
        // Saving state is allowed between start and stop; the assertFalse after stop checks that
        // stop turns it off again.
        assertTrue(activity.savedState.savingAllowed);
        controller.resume().visible().pause();
        long now = SystemClock.uptimeMillis();
        // A down then up on the menu button after pause leaves a pending tap; stop must cancel it,
        // so the idle that follows finds nothing to run and no popup menu is shown.
        activity.menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        controller.stop();
        Pages.idle();
        assertNull("the pending tap was cancelled on stop", ShadowPopupMenu.getLatestPopupMenu());
        assertFalse(activity.savedState.savingAllowed);
        AtomicBoolean drawn = new AtomicBoolean();
        // A runnable planted in the executor shows whether it still listens to the view tree:
        // after destroy a dispatched draw must not run it.
        activity.reportFullyDrawnExecutor.runnable = () -> drawn.set(true);
        controller.destroy();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertFalse("the draw executor is detached", drawn.get());
        assertEquals(List.of(Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP, Event.ON_DESTROY), events);
        assertNull(activity.contextHolder.context);
    }

    @Test
    public void resultRegistrySeesResultsFirstAndIsSavedWithTheStateAfterStop() {
        // Key scan gets request code 77 in both maps and is marked launched but has no callback,
        // so the result delivered next cannot be handed out and must stay pending.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.activityResultRegistry.rcToKey.put(77, "scan");
        activity.activityResultRegistry.keyToRc.put("scan", 77);
        activity.activityResultRegistry.launchedKeys.add("scan");
        activity.onActivityResult(77, Activity.RESULT_OK, new Intent().putExtra("code", "X1"));
        List<Object> delivered = new ArrayList<>();
        // Key pick has a request code and a callback but no keyToRc entry; the cancelled result
        // still reaches the callback as a ResultData.
        activity.activityResultRegistry.rcToKey.put(78, "pick");
        activity.activityResultRegistry.keyToCallback.put("pick", (java.util.function.Consumer<Object>) delivered::add);
        activity.onActivityResult(78, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, ((result.ResultData) delivered.get(0)).resultCode);
        // Saving after stop must still write the registry bundle; only scan and 77 appear in the
        // saved lists, so pick is absent even though it has a request code.
        controller.pause().stop();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Bundle registry = saved.getBundle("android:support:activity-result");
        assertEquals(List.of("scan"), registry.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS"));
        assertEquals(List.of(77), registry.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS"));
        assertEquals(List.of("scan"), registry.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS"));
        // The pending scan result is saved whole, including its intent extra, and can be read back
        // as a ResultData.
        result.ResultData pending = registry.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT").getParcelable("scan", result.ResultData.class);
        assertEquals("X1", pending.intent.getStringExtra("code"));
    }

    @Test
    public void deferredProviderHandsItsDelegateToTheWaitingHandler() {
        // Both PairedTask runs use 6 and the same delegate; only the provider with a handler
        // records anything, so the list ends with the delegate once.
        components.DeferredProvider provider = new components.DeferredProvider();
        List<Object> handed = new ArrayList<>();
        provider.handler = handed::add;
        providers.ValueProvider delegate = () -> "token";
        new androidx.activity.PairedTask(6, provider, delegate).run();
        new androidx.activity.PairedTask(6, new components.DeferredProvider(), delegate).run();
        assertEquals(List.of(delegate), handed);
    }

    @Test
    public void viewModelsSurviveAConfigurationChangeAndAreClearedAtTheEnd() {
        // A model under notes with a closeable attached checks both halves of the rule: recreate
        // keeps the same instance unclosed, and a full pause, stop and destroy closes its
        // closeables and empties the store.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AtomicBoolean closed = new AtomicBoolean();
        ViewModel model = new ViewModel();
        model.closeables.add((java.io.Closeable) () -> closed.set(true));
        controller.get().getViewModelStore().map.put("notes", model);
        controller.recreate();
        assertSame(model, controller.get().getViewModelStore().map.get("notes"));
        assertFalse(closed.get());
        controller.pause().stop().destroy();
        assertTrue(closed.get());
        assertTrue(controller.get().getViewModelStore().map.isEmpty());
    }

    @Test
    public void fullyDrawnRunsOnTheNextDrawAndStopsListening() {
        // After Pages.start the executor waits for a draw. reportFullyDrawn queues a runnable; the
        // next onDraw runs and clears it, marks the reporter as reported and stops the wait.
        MainActivity activity = Pages.start();
        assertTrue(activity.reportFullyDrawnExecutor.onDrawScheduled);
        activity.reportFullyDrawn();
        assertNotNull(activity.reportFullyDrawnExecutor.runnable);
        activity.reportFullyDrawnExecutor.onDraw();
        assertNull(activity.reportFullyDrawnExecutor.runnable);
        assertTrue(activity.fullyDrawnReporter.get().reportedFullyDrawn);
        assertFalse(activity.reportFullyDrawnExecutor.onDrawScheduled);
        // Work given to execute after the wait ends still runs on the main looper; the test idles
        // and advances the looper 20 ms before checking.
        AtomicBoolean ran = new AtomicBoolean();
        activity.reportFullyDrawnExecutor.execute(() -> ran.set(true));
        Pages.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(ran.get());
        // A fresh activity that never reports keeps listening on a draw; once the clock moves 11
        // seconds, the next draw stops the listening and the clock is past endWatchTimeMillis.
        MainActivity waiting = Pages.start();
        waiting.reportFullyDrawnExecutor.onDraw();
        assertTrue(waiting.reportFullyDrawnExecutor.onDrawScheduled);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        waiting.reportFullyDrawnExecutor.onDraw();
        assertFalse(waiting.reportFullyDrawnExecutor.onDrawScheduled);
        assertTrue(SystemClock.uptimeMillis() > waiting.reportFullyDrawnExecutor.endWatchTimeMillis);
    }

    @Test
    public void backKeyGoesThroughTheBackDispatcherToThePage() {
        // Once setup finishes the back dispatcher is bound and has an enabled callback, so a down
        // and up back key pair reaches the page hook script; the page answering false lets the
        // activity finish.
        MainActivity activity = Pages.start();
        assertNotNull(activity.backDispatcher.invokedDispatcher);
        assertTrue(activity.backDispatcher.hasEnabledCallbacks);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("!!window.__alphaRapidBack?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
