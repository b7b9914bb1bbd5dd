/*
 * Runs the password login. Local checks on the network and both fields come first, then the
 * credentials are posted for a token, then users.get is asked for the user's name and photo. On
 * success the session goes into DataController's static fields and preferences, the drawer's first
 * item is refreshed, and the user's profile replaces this screen. A rejected password reloads a
 * fresh login screen, and a validation demand moves to AuthFragmentBrowser through the redirect
 * URI kept in DataController. Any other failure restores the form. The requests are nested, so
 * users.get runs only from the token request's success callback.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class AuthFragment extends Fragment {
    /**
     * The fields written through dc below (token, userID, userName, avatarUrl, redirectURL) are
     * static, so every other DataController sees the new values.
     */
    private DataController dc;

    public AuthFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_auth, container, false);

        final Button button = (Button) rootView.findViewById(R.id.auth_button);
        final TextView text = (TextView) rootView.findViewById(R.id.auth_caption);
        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_auth);
        final EditText input_login = (EditText) rootView.findViewById(R.id.input_login);
        final EditText input_password = (EditText) rootView.findViewById(R.id.input_password);

        // Only this constructor prepares the preferences editor that saveUserData needs, and it
        // also reloads saved user data into the static fields.
        dc = new DataController(getActivity());

        getActivity().setTitle(getResources().getString(R.string.authorization));
        getActivity().invalidateOptionsMenu();

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks stop at the first failure. With no network nothing else is checked, and
                // with both fields empty only the login message shows, with focus moved to login.
                if (Network.IsNetworkStatusAvialable(getActivity()) == false){
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                } else if (input_login.getText().toString().equals("")){
                    Toast.makeText(getActivity(), R.string.no_login, Toast.LENGTH_SHORT).show();
                    input_login.requestFocus();
                } else if (input_password.getText().toString().equals("")){
                    Toast.makeText(getActivity(), R.string.no_password, Toast.LENGTH_SHORT).show();
                    input_password.requestFocus();
                } else {
                    // Hides the form while the request runs. The invalid_client branch brings it
                    // back by replacing this screen with a new AuthFragment, and a login that
                    // cannot finish otherwise shows it again through formBack.
                    input_login.setVisibility(View.GONE);
                    input_password.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // This is the one recovery path for the failures below that keep this screen.
                    // It always shows the no-internet message, whatever the cause, and undoes the
                    // hiding above.
                    final Runnable formBack = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(button.getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                            input_login.setVisibility(View.VISIBLE);
                            input_password.setVisibility(View.VISIBLE);
                            button.setVisibility(View.VISIBLE);
                            text.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                        }
                    };

                    // Password grant request. The scope asks for audio, friends, groups and
                    // offline access, and v fixes the API version, which the users.get call
                    // repeats.
                    RequestParams params = new RequestParams();

                    params.put("grant_type", "password");
                    params.put("client_id", "YOUR_CLIENT_ID");
                    params.put("client_secret", "YOUR_CLIENT_SECRET");
                    params.put("username", input_login.getText().toString());
                    params.put("password", input_password.getText().toString());
                    params.put("scope", "audio,friends,groups,offline");
                    params.put("v", "5.30");

                    HttpClientAuth.post(params, new TextHttpResponseHandler() {
                        // These are kept on the handler so the inner users.get callback can read
                        // them after the outer callback has returned.
                        String token;
                        String userID;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final String response) {
                            try {
                                // A body that isn't JSON, or lacks access_token or user_id, makes
                                // this throw and lands in the catch, which restores the form.
                                JSONObject resp = new JSONObject(response);
                                token = resp.getString("access_token");
                                userID = resp.getString("user_id");

                                RequestParams params = new RequestParams();

                                params.put("user_ids", userID);
                                params.put("fields", "photo_100");
                                params.put("access_token", token);
                                params.put("v", "5.30");

                                // Second request: asks for the signed-in user's first and last
                                // name and 100-pixel photo, using the token just received.
                                HttpClientVk.post("users.get", params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject userinfo) {
                                        try {
                                            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
                                            getActivity().getActionBar().setHomeButtonEnabled(true);

                                            // Drawer navigation is opened up only once a session
                                            // exists.
                                            dc.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                                            dc.token = token;
                                            dc.userID = userID;

                                            // The name joins first_name and last_name from the
                                            // first element of response with one space, so "Ann"
                                            // and "Lee" give "Ann Lee".
                                            dc.userName = userinfo.getJSONArray("response").getJSONObject(0).getString("first_name")
                                                    + " " + userinfo.getJSONArray("response").getJSONObject(0).getString("last_name");
                                            dc.avatarUrl = userinfo.getJSONArray("response").getJSONObject(0).getString("photo_100");
                                            progress.setVisibility(View.GONE);
                                            // saveUserData writes to preferences and then reloads
                                            // the static fields from them, so the drawer below
                                            // reads the stored values.
                                            dc.saveUserData();
                                            // Item 0 is the user entry. The adapter is notified so
                                            // the list redraws with the new title and image.
                                            dc.navDrawerItems.get(0).setTitle(dc.userName);
                                            dc.navDrawerItems.get(0).setImageUrl(dc.avatarUrl);
                                            dc.navDrawerAdapter.notifyDataSetChanged();

                                            Fragment fragment = new ProfileUserFragment(dc.userID, dc.userName, dc.avatarUrl);

                                            getFragmentManager().beginTransaction()
                                                    .replace(R.id.frame_container, fragment).commit();
                                        } catch (Exception e) {
                                            // Any throw here, such as an empty response array,
                                            // brings the form back.
                                            formBack.run();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                                        // Both failure overloads, for a JSON error body and for a
                                        // plain-text one, lead to formBack.
                                        formBack.run();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                                        formBack.run();
                                    }
                                });
                            } catch (Exception e){
                                formBack.run();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable t){
                            try {
                                // Parsed first so the need_validation branch can read
                                // redirect_uri. A body that isn't JSON, or none, goes to the
                                // catch, and neither branch runs.
                                JSONObject resp = new JSONObject(response);

                                // The match runs on the raw text, so the key can appear anywhere
                                // in the body. invalid_client is tested first, so a body holding
                                // both keys takes this branch.
                                if (response.contains("invalid_client")){
                                    Toast.makeText(getActivity(), R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                                    // A new AuthFragment replaces this one, which gives an empty,
                                    // visible form again.
                                    Fragment fragment = new AuthFragment();
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                } else if (response.contains("need_validation")){
                                    // Stored in the static field because AuthFragmentBrowser reads
                                    // it from there when it loads.
                                    dc.redirectURL = resp.getString("redirect_uri");
                                    Fragment fragment = new AuthFragmentBrowser();
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                } else {
                                    formBack.run();
                                }
                            } catch (Exception e){
                                formBack.run();
                            }
                        }
                    });
                }
            }
        });
        return rootView;
    }
}
