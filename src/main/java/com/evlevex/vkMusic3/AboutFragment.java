/*
 * Shows the about screen. It refreshes the options menu, sets the title to the fifth entry of the
 * navigation drawer names (index 4), and inflates the about layout. The link view opens whatever
 * text it displays through an ACTION_VIEW intent, so that text must parse as a URI.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    DataController dc = new DataController();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        getActivity().invalidateOptionsMenu();
        getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[4]);

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        final TextView aboutLink = (TextView) rootView.findViewById(R.id.about_link);

        aboutLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the link that it shows, as the profiles' 'open in browser' does.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutLink.getText().toString())));
            }
        });

        return rootView;
    }
}
