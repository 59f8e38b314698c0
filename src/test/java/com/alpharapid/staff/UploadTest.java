/*
 * Robolectric tests for how MainActivity answers the page's file chooser and media permission
 * requests. File chooser calls go through the WebChromeClient and end in an answer to the page's
 * ValueCallback, collected in the answers list; camera capture, Android permission prompts and the
 * page-count dialog sit between the request and that answer. Page media requests are granted only
 * for the resources Android has allowed. The tests read and set fields such as fileMimeTypes,
 * fileChooserCallback, pendingFileUris and pendingPermissionRequest to check or prepare the state
 * between steps.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.bridge.DeferredTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Every Uri[] the activity hands back, null answers included, in order; each test reads it by
     * index.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    /**
     * Minimal FileChooserParams: multiple selects MODE_OPEN_MULTIPLE, capture sets
     * isCaptureEnabled, and the accept types are returned exactly as given, so tests can pass
     * duplicates, blanks or strings that are not types.
     */
    private static WebChromeClient.FileChooserParams params(boolean multiple, boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Calls onShowFileChooser as the WebView engine would; true means the activity will answer the
     * callback.
     */
    private static boolean choose(MainActivity activity, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        return shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params);
    }

    @Test
    public void chosenContentFilesReachThePage() {
        MainActivity activity = Pages.start();
        activity.webView.loadUrl(APP + "index.php");
        // Accept types are cleaned first: the invalid string, the duplicate pdf and the blank
        // entry drop out, leaving one type, and the picker allows several files.
        choose(activity, callback, params(true, false, "application/pdf", "not a type", "application/pdf", ""));
        assertArrayEquals(new String[]{"application/pdf"}, activity.fileMimeTypes);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // The picker result mixes content and file URIs; only the two content URIs reach the page,
        // in their original order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret")));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, answers.get(0));
    }

    @Test
    public void cancelledUntrustedAndReplacedChoosersAnswerNull() {
        MainActivity activity = Pages.start();
        // On a page outside the app origin the chooser is accepted but answered null at once.
        activity.webView.loadUrl("https://evil.example/upload");
        assertTrue(choose(activity, callback, params(false, false, "application/pdf")));
        assertNull(answers.get(0));
        activity.webView.loadUrl(APP);
        // A second chooser while the first is open answers the first with null; cancelling the
        // remaining picker answers the second with null, three answers in all.
        choose(activity, callback, params(false, false, "application/pdf"));
        choose(activity, callback, params(false, false, "application/pdf"));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void cameraPageIsShrunkTurnedUprightAndAddedUntilTheUserIsDone() throws Exception {
        MainActivity activity = Pages.start();
        activity.webView.loadUrl(APP);
        // With no accept types the activity offers a choice dialog whose first item is the camera
        // with a 20-page limit; picking it asks for the camera permission with code 204.
        choose(activity, callback, params(true, false));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take photos · up to 20 pages", shadowOf(choice).getItems()[0].toString());
        shadowOf(choice).clickOnItem(0);
        assertEquals(204, shadowOf(activity).getLastRequestedPermission().requestCode);
        Pages.answer(activity, 204, Manifest.permission.CAMERA, true);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes to a content URI under the app's files authority whose last segment
        // names a file in cacheDir/camera, which is how the test finds it.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://com.alpharapid.staff.files/camera/" + photo.getLastPathSegment(), photo.toString());
        File file = new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment());
        try (FileOutputStream output = new FileOutputStream(file)) {
            // An 8000 by 6000 JPEG tagged ROTATE_90 is written where the camera would put it,
            // before the result is delivered.
            Bitmap.createBitmap(8000, 6000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The photo is processed off the main thread; the loop idles until the choice dialog is
        // replaced or about 20 seconds pass, 800 waits of 25 ms.
        for (int wait = 0; wait < 800 && ShadowAlertDialog.getLatestAlertDialog() == choice; wait++) {
            Thread.sleep(25);
            Pages.idle();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Turned upright the photo is 6000 wide and 8000 tall; 2250 by 3000 means it was rotated
        // and scaled by 0.375 so the long side is 3000.
        assertEquals(2250, bounds.outWidth);
        assertEquals(3000, bounds.outHeight);
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        // After each page the dialog shows the page count; its negative button ends capture and
        // delivers the single photo URI.
        assertEquals("1 report page ready", shadowOf(more).getTitle().toString());
        more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pages.idle();
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test
    public void twentiethPageIsDeliveredAtOnce() {
        MainActivity activity = Pages.start();
        // A multiple chooser with 19 pages already queued, so the DeferredTask for page 19 reaches
        // the 20-page limit and delivers all 20 at once.
        activity.fileChooserCallback = callback;
        activity.allowMultipleFiles = true;
        for (int page = 0; page < 19; page++) {
            activity.pendingFileUris.add(Uri.parse("content://pages/" + page));
        }
        new DeferredTask(activity, callback, Uri.parse("content://pages/19"), 0).run();
        assertEquals(20, answers.get(0).length);
        // A further page after delivery produces no second answer.
        new DeferredTask(activity, callback, Uri.parse("content://pages/20"), 0).run();
        assertEquals(1, answers.size());
    }

    @Test
    public void cameraRefusedOffersSettingsOrFilesWithoutAskingAgain() {
        MainActivity activity = Pages.start();
        activity.fileChooserCallback = callback;
        activity.fileMimeTypes = new String[]{"image/*"};
        // openCamera asks with code 204; a refusal while the rationale flag is set shows the
        // Camera access is off dialog and does not prompt again, so the same request stays the
        // last one.
        activity.openCamera();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(204, prompt.requestCode);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Pages.answer(activity, 204, Manifest.permission.CAMERA, false);
        assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera access is off", shadowOf(refused).getTitle().toString());
        // The negative button falls back to the file picker.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pages.idle();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // With the rationale flag cleared, the refusal dialog's positive button answers the
        // chooser with null and opens this app's settings page.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.openCamera();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertNull(answers.get(0));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * A PermissionRequest that records what the activity grants or whether it denies, for an
     * origin and resource list chosen by the test.
     */
    private static final class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void pageMediaRequestsGetWhatAndroidAllows() {
        MainActivity activity = Pages.start();
        activity.webView.loadUrl(APP);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A request from another origin, and one for a resource that is neither audio nor video,
        // are denied at once.
        Request untrusted = new Request("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request neither = new Request("https://app.staffportal.example", "android.webkit.resource.MIDI_SYSEX");
        chrome.onPermissionRequest(untrusted);
        chrome.onPermissionRequest(neither);
        assertTrue(untrusted.denied && neither.denied);
        // Microphone is already granted, so a request for both asks Android only for CAMERA with
        // code 203 and keeps the page request pending.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request both = new Request("https://app.staffportal.example",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(both);
        assertEquals(203, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A second page request while that prompt is open is denied with a toast rather than
        // queued.
        Request second = new Request("https://app.staffportal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(second);
        Pages.idle();
        assertTrue(second.denied);
        assertEquals("Finish the current Android permission prompt, then try again.", ShadowToast.getTextOfLatestToast());
        // With camera refused, the pending request is granted audio capture alone and the pending
        // field is cleared.
        activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void permissionsDialogAsksOrOpensSettings() {
        MainActivity activity = Pages.start();
        // The dialog's item 0 asks for notifications with code 205, item 1 for the camera with
        // code 206, and item 2 is the microphone.
        new androidx.activity.ActivityAction(activity, 6).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone", shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(206, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While the 206 prompt is still open, choosing microphone only shows a toast.
        shadowOf(dialog).clickOnItem(2);
        Pages.idle();
        assertEquals("Finish the current Android permission prompt first.", ShadowToast.getTextOfLatestToast());
        // Once the camera has been refused, choosing it again opens app settings instead of
        // prompting.
        activity.onRequestPermissionsResult(206, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        shadowOf(dialog).clickOnItem(1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(205, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once notifications have been refused, item 0 shows a Clinic notifications status dialog
        // with a message.
        activity.onRequestPermissionsResult(205, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        shadowOf(dialog).clickOnItem(0);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clinic notifications", shadowOf(status).getTitle().toString());
        assertNotNull(shadowOf(status).getMessage());
    }
}
