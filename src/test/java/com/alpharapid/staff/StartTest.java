/*
 * Checks the first screen after a plain launch: the WebView is on the login URL, the top bar is
 * visible and the error panel is hidden.
 */
package com.alpharapid.staff;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnTheLoginPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://app.staffportal.example/crm/login", activity.webView.getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
    }
}
