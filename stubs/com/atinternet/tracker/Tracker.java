// Stand-in for the AT Internet tracker: screen hits are queued, and dispatch logs and clears them.
package com.atinternet.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Tracker {
    private final Screens screens = new Screens();

    public Screens Screens() {
        return screens;
    }

    public void dispatch() {
        // Only logcat receives these hits, whereas the real SDK sends them to its collection
        // servers.
        for (Screen screen : screens.queued) {
            Log.i("Tracker", "screen hit " + screen.name + " level2=" + screen.level2);
        }
        screens.queued.clear();
    }

    public static final class Screens {
        private final List<Screen> queued = new ArrayList<>();

        public Screen add(String name) {
            Screen screen = new Screen(name);
            queued.add(screen);
            return screen;
        }
    }

    public static final class Screen {
        private final String name;
        private int level2;

        Screen(String name) {
            this.name = name;
        }

        public Screen setLevel2(int level2) {
            this.level2 = level2;
            return this;
        }
    }
}
