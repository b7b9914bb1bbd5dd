package com.evlevex.vkMusic3;

import static com.evlevex.vkMusic3.AppHost.*;
import static org.junit.Assert.*;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSavedLoginOpensTheLoginFormWithTheDrawerLocked() {
        MainActivity activity = start().get();
        assertTrue(shown(activity) instanceof AuthFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_login).getVisibility());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void savedLoginOpensTheProfileWithANetworkAndSavedMusicWithout() throws Exception {
        saveLogin("anna", "secret1");
        assertTrue(shown(start().get()) instanceof ProfileUserFragment);
        dropNetwork();
        assertTrue(shown(start().get()) instanceof MusicSavedFragment);
    }
}
