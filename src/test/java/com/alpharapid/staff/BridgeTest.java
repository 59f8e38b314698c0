/*
 * Drives MainActivity's page bridge by posting JSON messages as the page would, then checks the
 * effects: window flags, activity fields, text given to the speech engine, and scripts evaluated
 * back into the web view. The Speaker and Microphone shadows replace TextToSpeech and
 * MediaRecorder, so the test records spoken text and chooses the microphone level. Each test
 * starts from a loaded prescription page with the script log emptied, so counts only see scripts
 * from the test's own steps. Shadow fields are static, so they persist across tests: the speech
 * log is cleared in setup, but the amplitude keeps its last value.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowManager;

import app.bridge.DeferredTask;
import app.bridge.RecorderErrorListener;
import app.bridge.RecorderInfoListener;
import app.bridge.RecordingFinishTask;
import app.bridge.ScribeRecorder;
import app.bridge.SpeechPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Pages.RecordingWebView keeps every evaluated script in a static list, which scripts() and
 * count() read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pages.RecordingWebView.class, BridgeTest.Speaker.class, BridgeTest.Microphone.class})
public class BridgeTest {
    /** A speaker that stays silent until the test plays its callbacks. */
    @Implements(TextToSpeech.class)
    public static class Speaker extends ShadowTextToSpeech {
        /**
         * Static, so all engine instances share it. It is cleared in openAppPage before each test.
         */
        static final ArrayList<String> spoken = new ArrayList<>();

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Records the text and reports success without firing any progress callbacks, so the
            // tests trigger start, range and done themselves.
            spoken.add(text.toString());
            return TextToSpeech.SUCCESS;
        }
    }

    /** A microphone whose level the test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Returned by getMaxAmplitude. It is not reset between tests, so a test that relies on it
         * sets it first.
         */
        static int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        @Implementation
        protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            return null;
        }
    }

    private MainActivity activity;

    @Before
    public void openAppPage() {
        // Cleared before Pages.start so no text from an earlier test is seen.
        Speaker.spoken.clear();
        activity = Pages.start();
        Pages.open(activity, APP + "prescription.php");
        // Cleared after the page load so scripts injected while loading do not count in the
        // assertions.
        Pages.RecordingWebView.scripts.clear();
    }

    private String scripts() {
        return String.join("\n", Pages.RecordingWebView.scripts);
    }

    private int count(String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of matches. For example, "ab,ab" split on "ab" gives "", "," and "", so the count
        // is 2. Pattern.quote makes braces and quotes match literally.
        return scripts().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private boolean keepsScreenOn() {
        // The keep-screen-on state is one bit in the window flags, so it is read by masking.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void liveAudioKeepsTheScreenOnAndBusyScribeIsRecordedUntilTheNextPage() {
        Pages.post(activity, "{\"type\":\"recording\",\"active\":true}");
        Pages.post(activity, "{\"type\":\"voiceScribe\",\"active\":true}");
        assertTrue(keepsScreenOn() && activity.recordingActive && activity.voiceScribeBusy);
        // Turning recording off clears the flag even though voice scribe is still marked busy.
        Pages.post(activity, "{\"type\":\"recording\",\"active\":false}");
        assertFalse(keepsScreenOn() || activity.recordingActive);
        Pages.post(activity, "{\"type\":\"recording\",\"active\":true}");
        // A new page start clears the busy scribe state and the flag, even though recording was
        // just set active again.
        Pages.client(activity).onPageStarted(activity.webView, APP + "index.php", null);
        assertFalse(keepsScreenOn() || activity.voiceScribeBusy);
    }

    @Test
    public void speechCommandsDriveTheEngineAndEventsReachThePage() {
        SpeechPlayer speech = activity.speechPlayer;
        ShadowTextToSpeech engine = shadowOf(speech.tts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
        // The init callback is fired directly, and Pages.idle runs the queued main-thread work so
        // the voices event reaches the page.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Pages.idle();
        assertTrue(scripts().contains("window.__alphaRapidSpeechEvent({\"type\":\"voices\",\"voices\":[]})"));
        // Rate 3.5 and volume -1 are out of range. The asserts below show they are stored as 2.0
        // and 0.
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"u1\",\"text\":\"Take two tablets\",\"rate\":3.5,\"volume\":-1}");
        assertEquals("Take two tablets", Speaker.spoken.get(0));
        assertEquals(2.0f, speech.speechRate, 0);
        assertEquals(0f, speech.volume, 0);
        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        // Engine callbacks use currentUtteranceKey, while the events sent to the page carry the
        // page's id u1.
        progress.onStart(speech.currentUtteranceKey);
        progress.onRangeStart(speech.currentUtteranceKey, 5, 8, 0);
        Pages.idle();
        assertTrue(scripts().contains("{\"type\":\"start\",\"id\":\"u1\"}"));
        // After the range at character 5, resuming speaks from there: "Take two tablets" from
        // index 5 is "two tablets".
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"pause\"}");
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"resume\"}");
        assertEquals("two tablets", Speaker.spoken.get(1));
        // The done for u1:1 and the done for the current key together must yield exactly one end
        // event for u1.
        progress.onDone("u1:1");
        progress.onDone(speech.currentUtteranceKey);
        Pages.idle();
        assertEquals(1, count("{\"type\":\"end\",\"id\":\"u1\"}"));
    }

    @Test
    public void speechRequestsThatCannotBeSpokenSendError() {
        // Sent before the engine reports init, so it cannot be spoken.
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"early\",\"text\":\"Hi\"}");
        shadowOf(activity.speechPlayer.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The text is only a space, an em space and a newline, so it counts as blank.
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"blank\",\"text\":\" \\u2003\\n\"}");
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"" + "x".repeat(101) + "\",\"text\":\"Hi\"}");
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"long\",\"text\":\"" + "a".repeat(TextToSpeech.getMaxSpeechInputLength()) + "\"}");
        // Only en-IN was added as available, and tlh never was.
        Pages.post(activity, "{\"type\":\"speech\",\"action\":\"speak\",\"id\":\"klingon\",\"text\":\"Hi\",\"lang\":\"tlh\"}");
        // Each refused request produces exactly one error event with its own id, and none of them
        // reaches speak.
        for (String id : new String[]{"early", "blank", "x".repeat(101), "long", "klingon"}) {
            assertEquals(id, 1, count("{\"type\":\"error\",\"id\":\"" + id + "\"}"));
        }
        assertTrue(Speaker.spoken.isEmpty());
    }

    // Opens session s1 with token t1, grants RECORD_AUDIO before prepare, then starts recording.
    private void openScribe() {
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"open\",\"id\":\"s1\",\"token\":\"t1\"}");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"prepare\",\"token\":\"t1\"}");
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"record\",\"token\":\"t1\"}");
    }

    // Polls up to 1000 times at 10 ms each, about ten seconds, running main-looper work after each
    // sleep until a stopped or error event appears. The quotes are escaped because the event is
    // embedded as a string inside the evaluated script.
    private void awaitScribeEnd() throws InterruptedException {
        for (int wait = 0; wait < 1000 && !scripts().contains("\\\"event\\\":\\\"stopped\\\"")
                && !scripts().contains("\\\"event\\\":\\\"error\\\""); wait++) {
            Thread.sleep(10);
            Pages.idle();
        }
    }

    @Test
    public void scribeRecordsAndSendsTheFileInChunksThenStopped() throws Exception {
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"open\",\"id\":\"s1\",\"token\":\"t1\"}");
        // After token t0 the last permission request still has code 205. The matching token t1
        // then raises a request with code 206, which Pages.answer grants.
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"prepare\",\"token\":\"t0\"}");
        assertEquals(205, shadowOf(activity).getLastRequestedPermission().requestCode);
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"prepare\",\"token\":\"t1\"}");
        assertEquals(206, shadowOf(activity).getLastRequestedPermission().requestCode);
        Pages.answer(activity, 206, Manifest.permission.RECORD_AUDIO, true);
        assertEquals(1, count("\\\"event\\\":\\\"prepared\\\""));
        // A record action with the wrong token leaves recording off.
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"record\",\"token\":\"wrong\"}");
        assertFalse(activity.voiceRecorder.recording);
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"record\",\"token\":\"t1\"}");
        assertTrue(activity.voiceRecorder.recording && keepsScreenOn());
        // At amplitude 6000 the page receives level 0.5, and 330 ms of main-looper time yields two
        // level events.
        Microphone.amplitude = 6000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(330));
        assertEquals(2, count("\\\"event\\\":\\\"level\\\",\\\"value\\\":0.5"));
        File audio = activity.voiceRecorder.audioFile;
        // Puts 200 KiB into the recorder's file so stop has audio to send.
        try (FileOutputStream microphone = new FileOutputStream(audio)) {
            microphone.write(new byte[200 * 1024]);
        }
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"stop\"}");
        assertFalse(keepsScreenOn());
        awaitScribeEnd();
        // The 200 KiB arrives as three chunk events, all before stopped.
        assertEquals(3, count("\\\"event\\\":\\\"chunk\\\""));
        assertTrue(scripts().indexOf("\\\"event\\\":\\\"chunk\\\"") < scripts().indexOf("\\\"event\\\":\\\"stopped\\\""));
        // The regex takes the base64 text after value\" up to the next backslash. The third chunk
        // decodes to 8 KiB, leaving 192 KiB for the first two.
        assertEquals(8 * 1024, java.util.Base64.getDecoder().decode(Pages.RecordingWebView.scripts.stream()
                .filter(s -> s.contains("chunk")).collect(Collectors.toList()).get(2)
                .replaceAll(".*value\\\\\":\\\\\"([^\\\\]*)\\\\\".*", "$1")).length);
        // Once stopped, the audio file is deleted and the session id is cleared.
        assertFalse(audio.exists());
        assertEquals(null, activity.voiceRecorder.scribeId);
    }

    @Test
    public void scribeFailuresEndTheSessionWithTheirMessage() throws Exception {
        openScribe();
        // Stopping with nothing written to the file ends with the read-failure message.
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"stop\"}");
        awaitScribeEnd();
        assertTrue(scripts().contains("The recording could not be read. Please try again."));
        openScribe();
        ScribeRecorder recorder = activity.voiceRecorder;
        // An error from another MediaRecorder instance and an unknown info code both leave
        // recording running. Only an error from the session's own recorder ends it and nulls the
        // recorder field.
        new RecorderErrorListener(recorder).onError(new MediaRecorder(activity), 1, 0);
        new RecorderInfoListener(recorder).onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0);
        assertTrue(recorder.recording);
        new RecorderErrorListener(recorder).onError(recorder.recorder, 1, 0);
        assertTrue(scripts().contains("Android interrupted the microphone. Check Mic access and try again."));
        assertEquals(null, recorder.recorder);
        openScribe();
        // Reaching the maximum duration stops recording, and cancel then drops the audio file.
        new RecorderInfoListener(recorder).onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(recorder.recording);
        Pages.post(activity, "{\"type\":\"scribeMic\",\"action\":\"cancel\"}");
        assertEquals(null, recorder.audioFile);
    }

    @Test
    public void staleScribeResultsAreDropped() {
        openScribe();
        ScribeRecorder recorder = activity.voiceRecorder;
        Pages.RecordingWebView.scripts.clear();
        // Tasks carrying the old session id post no script, while the same chunk for the current
        // id s1 is sent once.
        new DeferredTask(recorder, "old", "AAAA", 2).run();
        new RecordingFinishTask(recorder, "old", true).run();
        assertEquals("", scripts());
        new DeferredTask(recorder, "s1", "AAAA", 2).run();
        assertEquals(1, count("\\\"event\\\":\\\"chunk\\\""));
    }

    @Test
    public void branchChangeDropsPendingWorkAndForcesASessionCheck() {
        Pages.open(activity, APP + "index.php");
        Pages.post(activity, "{\"type\":\"branch\",\"branch\":\"12\"}");
        long generation = activity.cookieSyncer.generation.get();
        // Neither 012 nor a repeated 12 changes the generation after branch 12 is set.
        Pages.post(activity, "{\"type\":\"branch\",\"branch\":\"012\"}");
        Pages.post(activity, "{\"type\":\"branch\",\"branch\":\"12\"}");
        assertEquals(generation, activity.cookieSyncer.generation.get());
        android.webkit.CookieManager.getInstance().setCookie("https://app.staffportal.example", "staff_session=s9");
        // The latch blocks the sync executor, so the check scheduled by branch 13 stays queued
        // while both generation fields are read. countDown then releases it.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        activity.cookieSyncer.executor.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        Pages.post(activity, "{\"type\":\"branch\",\"branch\":\"13\"}");
        assertEquals(generation + 1, activity.cookieSyncer.generation.get());
        assertEquals(generation + 1, activity.cookieSyncer.scheduledGeneration);
        hold.countDown();
        assertEquals("13", activity.lastBranch);
    }

    @Test
    public void finishedTrustedPagesGetTheirScripts() {
        // The index page receives the app bridge, the appearance script and the Android marker,
        // but no scribe mic. urgent-opd.php adds the scribe mic, and a page on another host
        // receives no script at all.
        Pages.open(activity, APP + "index.php");
        assertTrue(scripts().contains("window.AlphaRapidApp=") && scripts().contains("d.dataset.appTheme")
                && scripts().contains("window.__alphaRapidAndroid=true"));
        assertFalse(scripts().contains("AlphaRapidScribeMic"));
        Pages.open(activity, APP + "urgent-opd.php");
        assertTrue(scripts().contains("window.AlphaRapidScribeMic="));
        Pages.RecordingWebView.scripts.clear();
        Pages.open(activity, "https://evil.example/");
        assertEquals("", scripts());
    }
}
