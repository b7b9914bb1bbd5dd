package com.evlevex.vkMusic3;

import static com.evlevex.vkMusic3.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static void submit(MainActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.input_login)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.auth_button).performClick();
    }

    static void assertLoggedIn(MainActivity activity, String name) {
        await(() -> shown(activity) instanceof ProfileUserFragment);
        assertEquals(name, ((TextView) activity.findViewById(R.id.profile_user_name)).getText().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        assertEquals(name, ((TextView) row(drawer, 0).findViewById(R.id.title)).getText().toString());
        assertFalse(saved("auth_token").isEmpty());
    }

    static String saved(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void rightLoginOpensTheProfileAndIsSaved() {
        MainActivity activity = start().get();
        submit(activity, "anna", "secret1");
        assertLoggedIn(activity, "Anna Ivanova");
        assertEquals("1", saved("user_id"));
        assertTrue(shown(start().get()) instanceof ProfileUserFragment);
    }

    @Test
    public void validationInTheBrowserLogsInAndItsFailLinkBringsTheFormBack() throws Exception {
        MainActivity activity = start().get();
        submit(activity, "vera", "secret3");
        await(() -> shown(activity) instanceof AuthFragmentBrowser);
        WebView web = (WebView) activity.findViewById(R.id.webview);
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher links = Pattern.compile("href=\"([^\"]*)\"").matcher(page);

        assertTrue(links.find());
        String confirm = links.group(1);
        assertTrue(links.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof AuthFragment);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm);
        assertLoggedIn(activity, "Vera Sidorova");
    }

    @Test
    public void logoutStopsThePlayerClearsTheUserAndLocksTheDrawer() throws Exception {
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        View profileRow = row(drawer, 0);
        DataController.playerStopped = false;
        profileRow.findViewById(R.id.drawer_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(DataController.playerStopped);
        assertEquals("", saved("auth_token"));
        assertTrue(shown(activity) instanceof AuthFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void formErrorsShowTheirToastAndSendNothing() {
        MainActivity activity = start().get();
        Context app = RuntimeEnvironment.getApplication();
        submit(activity, "", "secret1");
        assertEquals(app.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        submit(activity, "anna", "");
        assertEquals(app.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
        dropNetwork();
        submit(activity, "anna", "secret1");
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_auth).getVisibility());
    }

    @Test
    public void wrongPasswordShowsANewEmptyForm() {
        MainActivity activity = start().get();
        AuthFragment first = (AuthFragment) shown(activity);
        submit(activity, "anna", "wrong");
        await(() -> shown(activity) != first);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof AuthFragment);
        assertEquals("", ((EditText) activity.findViewById(R.id.input_password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_login).getVisibility());
    }
}
