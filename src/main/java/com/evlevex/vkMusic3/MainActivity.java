/*
 * Builds the navigation drawer, picks the first section, and starts and binds both background
 * services. The drawer widgets, item list, adapter and bound services are all kept in static
 * DataController fields, as mps and dls for the services. The first section depends on the saved
 * token and the network: the profile when logged in and online, saved music when offline, and the
 * auth fragment otherwise. Each service is started before it is bound, so it keeps running after
 * onDestroy unbinds it.
 */
package com.evlevex.vkMusic3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevex.vkMusic3.adapter.NavDrawerListAdapter;
import com.evlevex.vkMusic3.model.NavDrawerItem;

import java.util.ArrayList;

public class MainActivity extends Activity {
	DataController dc;
	/**
	 * Records whether this activity itself bound each service; onDestroy unbinds only the ones it
	 * bound.
	 */
	boolean bound = false;
	boolean bound2 = false;
	MPlayerService mpService;
	DownloaderService dlService;
	Intent intent;
	Intent intent2;
	private String[] navMenuTitles;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	ServiceConnection sConn;
	ServiceConnection sConn2;

	/**
	 * A tapped row's position goes straight to displayView, so the row order must match that
	 * method's switch.
	 */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			displayView(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dc = new DataController(this);
		DataController.activity = this;
		setContentView(R.layout.activity_main);
		mTitle = mDrawerTitle = getTitle();
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		DataController.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		DataController.mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		DataController.navDrawerItems = new ArrayList<NavDrawerItem>();
		// Row 0 is the profile header, built from the saved user name and avatar. Rows 1 to 5
		// follow the five drawer titles in order, so each row's index is also its displayView
		// position.
		DataController.navDrawerItems.add(new NavDrawerItem(DataController.userName, R.drawable.user_placeholder_dark,DataController.avatarUrl,1));
		DataController.navDrawerItems.add(new NavDrawerItem(navMenuTitles[0],
				R.drawable.ic_action_search,"",0));
		DataController.navDrawerItems.add(new NavDrawerItem(navMenuTitles[1],
				R.drawable.ic_action_good,"",0));
		DataController.navDrawerItems.add(new NavDrawerItem(navMenuTitles[2],
				R.drawable.ic_action_important,"",0));
		DataController.navDrawerItems.add(new NavDrawerItem(navMenuTitles[3],
				R.drawable.ic_action_download,"",0));
		DataController.navDrawerItems.add(new NavDrawerItem(navMenuTitles[4],
				R.drawable.ic_action_about,"",0));
		DataController.mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		DataController.navDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), DataController.navDrawerItems);
		DataController.mDrawerList.setAdapter(DataController.navDrawerAdapter);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, DataController.mDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name,
				R.string.app_name) {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				//сохриняем предыдущий тайтл
				DataController.prevTitle = mTitle.toString();
				setTitle(getString(R.string.app_name));
				//убираем клаву при выезде меню
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 View focused = getWindow().getCurrentFocus();
				 if (focused != null)
				    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}

			// The earlier title comes back only if the title is still the app name; a section
			// picked from the drawer that has already set its own title keeps it.
			@Override
			public void onDrawerClosed(View view) {
				//восстанавливаем тайтл
			if (mTitle.equals(getString(R.string.app_name)))
				 setTitle(DataController.prevTitle);
			}
		};
		DataController.mDrawerLayout.setDrawerListener(mDrawerToggle);
		// This runs only on a fresh start, because on re-creation the fragment manager restores
		// the fragment that was shown. With no token, the drawer is locked closed and the home
		// button is off, so only the auth fragment can be reached.
		if (savedInstanceState == null) {
					// если авторизованы и сеть доступна
				if(!DataController.token.equals(""))
				{
					if(Network.IsNetworkStatusAvialable(this)){
					displayView(0);
				}
					//если авторизованы, но сети нет
					else displayView(4);
				}
				else
				{
					//если не авторизованы
					DataController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					getActionBar().setDisplayHomeAsUpEnabled(false);
					getActionBar().setHomeButtonEnabled(false);
		    		//запуск фрагмента регистрации
					getFragmentManager().beginTransaction().replace(R.id.frame_container, new AuthFragment()).commit();

				}
		}
	
		//инициализация плеера
		intent = new Intent(this, MPlayerService.class);
	    startService(intent);
	    sConn = new ServiceConnection() {

		    @Override
		    public void onServiceConnected(ComponentName name, IBinder binder) {
		     // The service is stored first and createPlayer runs next. The receiver is registered
		     // only when the static field is null, because it outlives activity re-creation.
		     DataController.mps = ((MPlayerService.MyBinder) binder).getService();
		     dc.createPlayer();
		     if(MPlayerService.playerReceiver==null)
		    	 DataController.mps.registerPlayerReceiver();
		     bound = true;
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		     bound = false;
		    }
		   };
		   // Binding is skipped when mps was already set earlier. In that case bound stays false,
		   // and this activity never unbinds.
		   if(DataController.mps==null)
			   bindService(intent, sConn, BIND_AUTO_CREATE);
		   //инициализация загрузчика
		   intent2 = new Intent(this, DownloaderService.class);
		   startService(intent2);
		   sConn2 = new ServiceConnection() {

			    @Override
			    public void onServiceConnected(ComponentName name, IBinder binder) {
			     DataController.dls = ((DownloaderService.MyBinder) binder).getService();
			     dc.createDownloader();
			     bound2 = true;
			    }

			    @Override
			    public void onServiceDisconnected(ComponentName name) {
			     bound2 = false;
			    }
			   };
			   if(DataController.dls==null)
				   bindService(intent2, sConn2, BIND_AUTO_CREATE);
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		// Positions map as 0 profile, 1 search, 2 recommendations, 3 popular, 4 saved and 5 about.
		// Any other value leaves fragment null, so only the drawer closes. For example, an offline
		// start calls displayView(4) and shows saved music.
		switch (position) {
		case 0:
			fragment = new ProfileUserFragment(DataController.userID,DataController.userName,DataController.avatarUrl);
			break;
		case 1:
			fragment = new SearchFragment();
			break;
		case 2:
			fragment = new MusicRecommendationsFragment(DataController.userID);
			break;
		case 3:
			fragment = new PopularFragment();
			break;
		case 4:
			fragment = new MusicSavedFragment();
			break;
		case 5:
			fragment = new AboutFragment();
			break;
		default:
			break;
		}

		if (fragment != null) {
			// The back stack is emptied before the replace, so Back never returns to pages opened
			// inside another section.
			FragmentManager fragmentManager = getFragmentManager();
			//очищаем backstack
			while (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStackImmediate();
			}
				fragmentManager.beginTransaction()
						.replace(R.id.frame_container, fragment).commit();
		} 
		DataController.mDrawerLayout.closeDrawer(DataController.mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		// mTitle has to follow every title change, because the drawer callbacks compare it with
		// the app name.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	 @Override
	  protected void onStart() {
	    super.onStart();
	    // On the very first onStart mps is still null, since binding connects asynchronously after
	    // onCreate. Player state is restored only once a service reference exists, such as on
	    // returning to the app.
	    if(DataController.mps!=null)
	    	dc.getPlayer().restorePlayerState();
	  
	  }
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//сохранение состояния при смене ориентации
		mDrawerToggle.onConfigurationChanged(newConfig);
		// A new adapter over the same item list redraws the drawer rows after a configuration
		// change that the activity handles itself.
		DataController.navDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), DataController.navDrawerItems);
		DataController.mDrawerList.setAdapter(DataController.navDrawerAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The services were started as well as bound, so they go on for the next activity.
		if (bound) unbindService(sConn);
		if (bound2) unbindService(sConn2);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
