package com.elnonia.app;

import android.content.Intent;

import com.elnonia.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActInitTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    @Test
    public void startsTheMainScreenAfterTheFirstCall() throws Exception {
        final ActInit activity = Robolectric.buildActivity(ActInit.class).setup().get();
        Stub.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActMainWebView.class.getName(), next.getComponent().getClassName());
    }
}
