package com.evlevex.vkMusic3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ApiStub;

/**
 * Does the host's part, as Android would: starts the stand-in of stubs/ and points the app at it,
 * hands the services' binders to bindService, gives MediaPlayer its media info (and, in
 * DeviceVisualizer, a stand-in for the device's Visualizer), and builds MainActivity. Static app
 * state lives on between tests in one sandbox, so each test's first start clears it.
 */
public class AppHost {
    static ApiStub stub;
    static Application stubFor;

    /** The stand-in, started afresh for each test (each has its own Application), so no test sees another's changes. */
    static String server() {
        try {
            if (stubFor != RuntimeEnvironment.getApplication()) {
                if (stub != null) stub.stop();
                stub = ApiStub.start(Paths.get("stubs"), 0);
                stubFor = RuntimeEnvironment.getApplication();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("vkMusic3.server", stub.address());
        return stub.address();
    }

    static Application startedFor;

    /** Starts MainActivity; a later start in the same test finds the services that the first one bound. */
    static ActivityController<MainActivity> start() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        if (startedFor != app) clearAppState();
        startedFor = app;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        for (Class<? extends Service> service : Arrays.asList(MPlayerService.class, DownloaderService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(null));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static void clearAppState() {
        DataController.mps = null;
        DataController.dls = null;
        DataController.playerStopped = true;
        DataController.downloadQueue.clear();
        MPlayerService.playerReceiver = null;
        MPlayerService.mVisualizer = null;
        MPlayerService.source = "";
        MPlayerService.url = "";
        MPlayerService.player.reset();
    }

    /** Signs in at the stand-in and saves the user as the app does, so the next start opens the profile. */
    static JSONObject saveLogin(String login, String password) throws Exception {
        JSONObject token = new JSONObject(http("/oauth.vk.com/token/", "grant_type=password&username=" + login + "&password=" + password));
        JSONObject user = new JSONObject(http("/api.vk.com/method/users.get", "fields=photo_100&access_token=" + token.getString("access_token")))
                .getJSONArray("response").getJSONObject(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit()
                .putString("auth_token", token.getString("access_token"))
                .putString("user_id", token.getString("user_id"))
                .putString("user_name", user.getString("first_name") + " " + user.getString("last_name"))
                .putString("avatar_url", user.getString("photo_100")).commit();
        return token;
    }

    /** A POST to the stand-in, as the test's own client; returns the body. */
    static String http(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void dropNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Taps a row of the drawer's list. */
    static void drawer(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, with short sleeps for the HTTP threads, until done says so (10 s at most). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The list of the screen that is shown, once it shows at least rows rows. */
    static ListView list(MainActivity activity, int rows) {
        ListView[] list = new ListView[1];
        await(() -> (list[0] = activity.findViewById(R.id.frame_container).findViewById(R.id.list_view)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= rows && list[0].getVisibility() == View.VISIBLE);
        return list[0];
    }

    /**
     * The device's part of Visualizer, which Robolectric leaves to natives that answer nothing:
     * the capture sizes and rate that a device offers. Registered in robolectric.properties.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** Turns the device, which MainActivity handles itself (configChanges). */
    static void turn(ActivityController<MainActivity> controller) {
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
    }

    /** The row view at position, bound by the list's adapter. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
