/*
 * Shows the search form and, when its button is pressed, turns the entered text, the sort radio
 * choice and the performer-only checkbox into arguments for a MusicSearchFragment that replaces
 * this one in the activity's frame container. The form keeps no state of its own, and every value
 * is read from the views at the moment of the click.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Makes the activity rebuild its options menu for this screen before the view is shown.
        getActivity().invalidateOptionsMenu();
        // The title is the first entry of the navigation drawer items, the one that MainActivity's
        // search row shows.
        getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[0]);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        final Button btn_search = (Button) rootView.findViewById(R.id.btn_search);
        final EditText query = (EditText) rootView.findViewById(R.id.input_title);
        final RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.rg_search);
        final CheckBox cb_performer_only = (CheckBox) rootView.findViewById(R.id.cb_performer_only);

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                // The button's window is the one the keyboard types into, focused view or not.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Only the length button gives sort "1". Any other checked button, or none at all
                // (-1), gives "2".
                int rb_active = rg.getCheckedRadioButtonId();
                String sort, performer_only;
                performer_only = "0";
                if (cb_performer_only.isChecked()) {
                    performer_only = "1";
                }
                sort = "2";
                if (rb_active == R.id.rb_length) {
                    sort = "1";
                }

                // The query text is passed twice, as the first and as the last constructor
                // argument.
                Fragment fragment = new MusicSearchFragment(query.getText().toString(), performer_only, sort, query.getText().toString());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                // The back-stack entry lets the back key return to this search form.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        return rootView;
    }
}
