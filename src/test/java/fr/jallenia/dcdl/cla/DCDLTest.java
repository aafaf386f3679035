package fr.jallenia.dcdl.cla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DCDLTest {

    @Before
    public void setUp() throws Exception {
        Game.newProcess();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void launchGoesThroughItsWholeLifecycle() {
        ActivityController<DCDL> controller = Game.launcher().create().start().resume();
        assertTrue(logged("FlurryAgent", "session started"));
        controller.pause().stop().destroy();
        assertTrue(logged("FlurryAgent", "session ended"));
        assertTrue(logged("Chartboost", "onDestroy"));
        assertTrue(controller.get().isDestroyed());
    }
}
