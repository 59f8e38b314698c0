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

import androidx.lifecycle.g_2;
import androidx.lifecycle.t_2;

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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        List<g_2> events = new ArrayList<>();
        activity.a.a((owner, event) -> events.add(event));
        assertSame(activity, activity.b.b);
        controller.start();
        assertTrue(activity.savedState.savingAllowed);
        controller.resume().visible().pause();
        long now = SystemClock.uptimeMillis();
        activity.menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        controller.stop();
        Pages.idle();
        assertNull("the pending tap was cancelled on stop", ShadowPopupMenu.getLatestPopupMenu());
        assertFalse(activity.savedState.savingAllowed);
        AtomicBoolean drawn = new AtomicBoolean();
        activity.f.c = () -> drawn.set(true);
        controller.destroy();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertFalse("the draw executor is detached", drawn.get());
        assertEquals(List.of(g_2.ON_START, g_2.ON_RESUME, g_2.ON_PAUSE, g_2.ON_STOP, g_2.ON_DESTROY), events);
        assertNull(activity.b.b);
    }

    @Test
    public void resultRegistrySeesResultsFirstAndIsSavedWithTheStateAfterStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.h.a.put(77, "scan");
        activity.h.b.put("scan", 77);
        activity.h.c.add("scan");
        activity.onActivityResult(77, Activity.RESULT_OK, new Intent().putExtra("code", "X1"));
        List<Object> delivered = new ArrayList<>();
        activity.h.a.put(78, "pick");
        activity.h.d.put("pick", (java.util.function.Consumer<Object>) delivered::add);
        activity.onActivityResult(78, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, ((result.ResultData) delivered.get(0)).resultCode);
        controller.pause().stop();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Bundle registry = saved.getBundle("android:support:activity-result");
        assertEquals(List.of("scan"), registry.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS"));
        assertEquals(List.of(77), registry.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS"));
        assertEquals(List.of("scan"), registry.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS"));
        result.ResultData pending = registry.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT").getParcelable("scan", result.ResultData.class);
        assertEquals("X1", pending.intent.getStringExtra("code"));
    }

    @Test
    public void deferredProviderHandsItsDelegateToTheWaitingHandler() {
        components.DeferredProvider provider = new components.DeferredProvider();
        List<Object> handed = new ArrayList<>();
        provider.handler = handed::add;
        providers.ValueProvider delegate = () -> "token";
        new androidx.activity.n_2(6, provider, delegate).run();
        new androidx.activity.n_2(6, new components.DeferredProvider(), delegate).run();
        assertEquals(List.of(delegate), handed);
    }

    @Test
    public void viewModelsSurviveAConfigurationChangeAndAreClearedAtTheEnd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AtomicBoolean closed = new AtomicBoolean();
        t_2 model = new t_2();
        model.b.add((java.io.Closeable) () -> closed.set(true));
        controller.get().b().entries.put("notes", model);
        controller.recreate();
        assertSame(model, controller.get().b().entries.get("notes"));
        assertFalse(closed.get());
        controller.pause().stop().destroy();
        assertTrue(closed.get());
        assertTrue(controller.get().b().entries.isEmpty());
    }

    @Test
    public void fullyDrawnRunsOnTheNextDrawAndStopsListening() {
        MainActivity activity = Pages.start();
        assertTrue(activity.f.d);
        activity.reportFullyDrawn();
        assertNotNull(activity.f.c);
        activity.f.onDraw();
        assertNull(activity.f.c);
        assertTrue(activity.g.a().b);
        assertFalse(activity.f.d);
        AtomicBoolean ran = new AtomicBoolean();
        activity.f.execute(() -> ran.set(true));
        Pages.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(ran.get());
        MainActivity waiting = Pages.start();
        waiting.f.onDraw();
        assertTrue(waiting.f.d);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        waiting.f.onDraw();
        assertFalse(waiting.f.d);
        assertTrue(SystemClock.uptimeMillis() > waiting.f.b);
    }

    @Test
    public void backKeyGoesThroughTheBackDispatcherToThePage() {
        MainActivity activity = Pages.start();
        assertNotNull(activity.backDispatcher.e);
        assertTrue(activity.backDispatcher.g);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("!!window.__alphaRapidBack?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
