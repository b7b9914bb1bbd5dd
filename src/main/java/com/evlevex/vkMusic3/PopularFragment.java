/*
 * Builds the popular-music genre picker: one radio button per genre ID from resources, plus a
 * button. The button opens MusicPopularFragment for the checked genre and the English-only choice,
 * and puts it on the back stack. DataController converts between genre IDs and genre names in both
 * directions.
 */
package com.evlevex.vkMusic3;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class PopularFragment extends Fragment {
  
  public PopularFragment(){}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
      final DataController dc = new DataController();
      
      getActivity().invalidateOptionsMenu();

  	  getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[2]);
  	  final View rootView = inflater.inflate(R.layout.fragment_popular, container, false);
  	  final RadioGroup rgPopular = (RadioGroup) rootView.findViewById(R.id.rg_popular);
  		
  	  String[] genreIDs =  getActivity().getResources().getStringArray(R.array.genre_ids);
          
  	  RadioButton btn;
  	  // The last entry of genre_ids is never shown, and ID "12" is skipped; each button's view ID
  	  // is its array index k, so the IDs can have gaps.
  	  for(int k=0;k<genreIDs.length-1;k++){
  		  if (!genreIDs[k].equals("12")){
  		    btn = new RadioButton(getActivity());
	    	btn.setText(dc.getGenre(genreIDs[k]));
	    	btn.setId(k);
	    	// Index 0 starts checked unless it is the skipped "12", in which case nothing is
	    	// checked at first.
	    	if (k==0) btn.setChecked(true);
	    	rgPopular.addView(btn);
  		}
    	}
  		
    	Button btnPopular = (Button) rootView.findViewById(R.id.btn_popular);
  		
    	final CheckBox cb_eng_only =(CheckBox)rootView.findViewById(R.id.cb_eng_only);
    	
    	btnPopular.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			RadioButton rb =(RadioButton) rootView.findViewById(rgPopular.getCheckedRadioButtonId());
    			// The genre ID is worked out from the visible label, so this depends on getGenreID
    			// reversing getGenre.
    			String genreID = dc.getGenreID(rb.getText().toString()); 
    			String eng_only="0";
    			// The flag is passed as the string "1" or "0", not as a boolean.
    			if(cb_eng_only.isChecked()) eng_only="1";else eng_only="0";
    			Fragment fragment = new MusicPopularFragment(eng_only,genreID);
    			FragmentTransaction ft = getFragmentManager().beginTransaction();
    		    ft.replace(R.id.frame_container, fragment);
    		    ft.addToBackStack(null);
    		    ft.commit(); 
    		}});
  	  
      return rootView;
      
  }
  
}
