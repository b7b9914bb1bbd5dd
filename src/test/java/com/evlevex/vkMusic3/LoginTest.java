/*
 * Drives MainActivity's sign-in form against the ApiStub server that AppHost starts. Each test
 * submits the form and then waits on the main looper for the fragment, toast and saved preferences
 * that the app produces. Some tests cut a login short by pointing the server property at another
 * address partway through.
 */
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
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The app answers asynchronously, so callers follow this with await or awaitForm before
     * checking.
     */
    static void submit(MainActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.input_login)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.auth_button).performClick();
    }

    /**
     * A finished login means the profile is shown, the drawer is unlocked, the name is in the
     * drawer's first row and a token is saved in UserData.
     */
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
        // A second start in the same test keeps the saved token, so it must open the profile
        // without the form.
        assertTrue(shown(start().get()) instanceof ProfileUserFragment);
    }

    @Test
    public void validationInTheBrowserLogsInAndItsFailLinkBringsTheFormBack() throws Exception {
        MainActivity activity = start().get();
        WebView web = validation(activity);
        Matcher links = links(web);

        // The confirm link comes first and the fail link second. The fail link is followed first,
        // and confirm must still log in afterwards.
        assertTrue(links.find());
        String confirm = links.group(1);
        assertTrue(links.find());
        // Calling the WebView client's shouldOverrideUrlLoading plays the user's tap on that link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof AuthFragment);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm);
        assertLoggedIn(activity, "Vera Sidorova");
    }

    static WebView validation(MainActivity activity) {
        // This account's sign-in is expected to need validation, so the app must switch to its
        // browser fragment.
        submit(activity, "vera", "secret3");
        await(() -> shown(activity) instanceof AuthFragmentBrowser);
        return (WebView) activity.findViewById(R.id.webview);
    }

    /** The links of the validation page that the browser shows: confirm, then fail. */
    static Matcher links(WebView web) throws Exception {
        // Fetches the page over HTTP from the URL the WebView was last told to load, then matches
        // href values in page order.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        return Pattern.compile("href=\"([^\"]*)\"").matcher(page);
    }

    /**
     * A login that cannot finish must restore the form, hide the spinner and show the no_internet
     * toast.
     */
    static void awaitForm(MainActivity activity) {
        await(() -> activity.findViewById(R.id.input_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_auth).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginThatCannotFinishBringsTheFormBack() throws Exception {
        MainActivity activity = start().get();
        // users.get answered with an error: the token is unknown to another server
        ApiStub other = ApiStub.start(Paths.get("stubs"), 0);
        // The switch comes just after submitting. The test relies on the token request having
        // taken the first address, while users.get goes to the other server.
        submit(activity, "anna", "secret1");
        System.setProperty("vkMusic3.server", other.address());
        awaitForm(activity);

        // the same after validation in the browser
        server();
        WebView web = validation(activity);
        Matcher links = links(web);
        assertTrue(links.find());
        // Switched before the confirm link, so the requests after validation hit the other server.
        System.setProperty("vkMusic3.server", other.address());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group(1));
        await(() -> shown(activity) instanceof AuthFragment);

        // users.get, then the sign-in itself, with the server gone
        other.stop();
        // The other address now has no server. The first submit gets a token and then fails at
        // users.get. The second submit, with the property still switched, fails at sign-in itself.
        server();
        submit(activity, "anna", "secret1");
        System.setProperty("vkMusic3.server", other.address());
        awaitForm(activity);
        submit(activity, "anna", "secret1");
        awaitForm(activity);
    }

    @Test
    public void logoutStopsThePlayerClearsTheUserAndLocksTheDrawer() throws Exception {
        // Saved before start, so the app opens on the profile, with the logout button in the
        // drawer's first row.
        saveLogin("anna", "secret1");
        MainActivity activity = start().get();
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        View profileRow = row(drawer, 0);
        // Marked as playing, so the later assertion proves that logout stopped the player.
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
        // Toasts are read without await, because these inputs are rejected before any request is
        // sent.
        submit(activity, "", "secret1");
        assertEquals(app.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        submit(activity, "anna", "");
        assertEquals(app.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
        // With no active network the form must refuse to send and keep its button showing.
        dropNetwork();
        submit(activity, "anna", "secret1");
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_auth).getVisibility());
    }

    @Test
    public void wrongPasswordShowsANewEmptyForm() {
        MainActivity activity = start().get();
        // Kept so the wait can tell when a fresh AuthFragment has replaced this one. The new form
        // must then have an empty password.
        AuthFragment first = (AuthFragment) shown(activity);
        submit(activity, "anna", "wrong");
        await(() -> shown(activity) != first);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof AuthFragment);
        assertEquals("", ((EditText) activity.findViewById(R.id.input_password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_login).getVisibility());
    }
}
