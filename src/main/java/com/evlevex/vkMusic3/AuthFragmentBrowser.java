/*
 * Finishes a login that needs extra validation inside a WebView. It clears cookies, opens the
 * redirect URI that AuthFragment stored in DataController, and inspects every navigation. A URL
 * carrying an access token triggers the same users.get lookup and session saving as AuthFragment,
 * using the full-size photo instead. A URL with fail=1, or a failed lookup, puts a login screen on
 * top, and any other URL is loaded in the same view.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class AuthFragmentBrowser extends Fragment{
    private DataController dc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_auth_browser, container, false);

        // Removes all stored cookies, so the validation page opens without them.
        CookieManager.getInstance().removeAllCookie();
        // Created once and reused by both the fail=1 branch and formBack.
        final Fragment authFragment = new AuthFragment();
        final WebView view = (WebView) rootView.findViewById(R.id.webview);
        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_webview);

        dc = new DataController(getActivity());

        view.getSettings().setJavaScriptEnabled(true);
        // Reads the static redirectURL, so AuthFragment must set it before this fragment is shown.
        view.loadUrl(dc.redirectURL);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                final String token;
                final String userID;

                // For a URL ending "#access_token=abc&expires_in=0&user_id=42", token is "abc" and
                // userID is "42". The lazy group stops at the first "&", so a token with no "&"
                // after it gives null. The pattern \d* can match zero digits, giving "" rather
                // than null.
                token = extractPattern(url, "access_token=(.*?)&");
                userID = extractPattern(url, "user_id=(\\d*)");

                // Only the token decides this branch; userID is sent as found.
                if (token != null){
                    RequestParams params = new RequestParams();

                    params.put("user_ids", userID);
                    params.put("fields", "photo_max_orig");
                    params.put("access_token", token);
                    params.put("v", "5.30");

                    HttpClientVk.post("users.get", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject userinfo) {
                            try {
                                getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
                                getActivity().getActionBar().setHomeButtonEnabled(true);

                                dc.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                                dc.token = token;
                                dc.userID = userID;

                                dc.userName = userinfo.getJSONArray("response").getJSONObject(0).getString("first_name")
                                        + " " + userinfo.getJSONArray("response").getJSONObject(0).getString("last_name");
                                // Unlike AuthFragment, the stored avatar is the photo_max_orig
                                // field.
                                dc.avatarUrl = userinfo.getJSONArray("response").getJSONObject(0).getString("photo_max_orig");

                                dc.saveUserData();
                                dc.navDrawerItems.get(0).setTitle(dc.userName);
                                dc.navDrawerItems.get(0).setImageUrl(dc.avatarUrl);
                                dc.navDrawerAdapter.notifyDataSetChanged();

                                Fragment fragment = new ProfileUserFragment(dc.userID, dc.userName, dc.avatarUrl);

                                getFragmentManager().beginTransaction()
                                        .replace(R.id.frame_container, fragment).commit();
                            } catch (Exception e) {
                                formBack();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                            formBack();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                            formBack();
                        }

                        // As with fail=1, the login screen comes over this one, unless the user
                        // has left it already.
                        void formBack() {
                            // The isAdded check keeps a late callback from touching a fragment
                            // manager after this screen is gone.
                            if (isAdded()) getFragmentManager().beginTransaction()
                                    .add(R.id.frame_container, authFragment).commit();
                        }
                    });
                } else if (url.contains("fail=1")){
                    getFragmentManager().beginTransaction()
                            .add(R.id.frame_container, authFragment).commit();
                } else {
                    // Any other URL loads in this view. Returning true below keeps every
                    // navigation inside this WebView.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after each page finishes, so the first loaded page replaces the
                // progress bar.
                progress.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        return rootView;
    }
    /**
     * Returns capture group 1 of the first match of pattern anywhere in string, or null when
     * nothing matches. The pattern is compiled again on each call.
     */
    public static String extractPattern(final String string, final String pattern) {
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(string);
        return m.find() ? m.toMatchResult().group(1) : null;
    }
}
