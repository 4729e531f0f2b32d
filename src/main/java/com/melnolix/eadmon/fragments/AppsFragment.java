/*
 * Shows a list of apps that the user can filter by category through a spinner, and opens a detail
 * screen when a row is tapped. onCreate loads the categories and builds the spinner adapter.
 * onCreateView wires the spinner so that each selection re-filters the list. onStart builds the
 * list adapter and fills it either from a background GetDataTask (when AppHelper.forceRefreshApps
 * is set) or from the shared AppHelper.appsBackup list. createList fetches the full app list once,
 * stores it as that shared backup and filters it by the selected category id.
 */
package com.melnolix.eadmon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melnolix.eadmon.EAdmonContentActivity;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.DrawableManager;
import com.melnolix.eadmon.model.App;
import com.melnolix.eadmon.model.Category;
import com.melnolix.eadmon.model.SystemException;
import com.melnolix.eadmon.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends ListFragment{

	private static final String TAG = "AppsFragment";
	private View view;
	/**
	 * Full app list; createList fetches it again only while this is null or empty.
	 */
	private List<App> ListContent = new ArrayList<App>();
	private List<App> ListviewContent;
	private List<App> ListviewAux = new ArrayList<App>();
	private List<Category> categories = new ArrayList<Category>();
	private String[] names;
	/**
	 * Id of the selected category; while it is null, createList returns the whole backup
	 * unfiltered.
	 */
	private String filter_id;
	private ArrayAdapter<String> spinnerAdapter;
	private ListView appList;
	private CustomSpinner spinner;
	private DrawableManager drawMan;
	private String name;
	private ListViewAdapter listAdapter;
	private View mInflater;
	
	GoogleAnalyticsTracker tracker;
	

	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the tracker session that onCreateView started.
		tracker.stopSession();


    }
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The tracker is obtained once here, but onCreateView starts a session and onDestroyView
		// stops it, so each view lifetime gets its own session.
		tracker = GoogleAnalyticsTracker.getInstance();
		
		// If categoryApps throws, categories keeps its empty initial list, so names has length 0
		// and the spinner shows no items.
		try {
			categories = AppHelper.categoryApps();
		} catch (SystemException se) {
			Log.e(TAG, se.toString());
		}
		drawMan = new DrawableManager();
		names = new String[categories.size()];
		for (int i = 0; i < categories.size(); i++) {
			names[i] = categories.get(i).getName();
		}
		// Only getView is overridden, so the closed spinner shows R.layout.list_item while the
		// dropdown keeps simple_spinner_dropdown_item; convertView is reused when given.
		spinnerAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, names){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View row;
				if(convertView==null){
					row = View.inflate(getActivity().getApplicationContext(), R.layout.list_item, null);
				}else{
					row = convertView;
				}
				
				TextView tv=(TextView) row.findViewById(R.id.text1);
				tv.setText(getItem(position));
				return row;
			}
		};
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		tracker.startNewSession(AppHelper.getWebPropertyId(getActivity()), getActivity().getBaseContext());
		view = inflater.inflate(R.layout.app_fragment, container, false);
		appList = (ListView)view.findViewById(android.R.id.list);
		spinner = (CustomSpinner)view.findViewById(R.id.spinner);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position,long id) {
				 
				// The position indexes categories directly, because names was built from it in the
				// same order.
				filter_id  =  categories.get(position).getId();
				
				tracker.trackEvent("AppsAdm", "selecciona", categories.get(position).getName(), 0);
				tracker.dispatch();
				
				// The filter runs synchronously on the UI thread here, unlike the refresh path in
				// onStart, which uses GetDataTask.
				ListviewContent = createList();
				AppHelper.setActualFragment(8);
				listAdapter.notifyDataSetChanged();			
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	
		return view;
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		tracker.trackPageView("/AppsAdm");
		tracker.dispatch();
		

		
	
			// AppHelper is given an init position of 240 and fragment code 3; the spinner listener
			// sets the code to 8 after each selection.
			AppHelper.setInitPos(240);
			AppHelper.setActualFragment(3);
			// The adapter reads the ListviewContent field on every call. Reassigning the field,
			// here, in onItemSelected or in onPostExecute, changes what the list shows at the next
			// notify.
			ListviewContent = new ArrayList<App>();
			
			listAdapter= new ListViewAdapter(getActivity().getBaseContext());
			appList.setAdapter(listAdapter);
			
			// The flag is cleared right after the task starts, so later onStart calls reuse the
			// backup instead of fetching again.
			if(AppHelper.forceRefreshApps){
				
				new GetDataTask().execute();
				AppHelper.forceRefreshApps = false;
				
			}else{
				// Shows the whole backup; filter_id is not reapplied on this path.
				ListviewContent = getListBackup();
				((EAdmonContentActivity)getActivity()).unblockUI();
			}
			
		
		
		
	}

	public List<App> getListBackup(){
		return AppHelper.appsBackup;
	}
	public void setListBackup(List<App> listBackup){		
		AppHelper.appsBackup = listBackup;
	}
	
	/**
	 * Example: filter_id "5" with backup apps whose theme ids are "5", "2" and "5" returns a new
	 * list of the first and third apps. On SystemException, whatever was built so far is returned,
	 * usually an empty list.
	 */
	private List<App> createList(){
		List<App> list = new ArrayList<App>();
		try {
			if(ListContent == null || ListContent.size() <= 0){
				ListContent = AppHelper.appList();
				setListBackup(ListContent);
			}
			
			if(filter_id==null){
				// Returns the backup list object itself, so the adapter then shows the same list
				// that AppHelper holds.
				list = getListBackup();
				
			}else{	
				ListviewAux = getListBackup();
				for(App app : ListviewAux){
					if (app.getThemeId().equals(filter_id)) {
						list.add(app);
					}
				}
			}
			

		} catch (SystemException se) {
			Log.e(TAG, se.toString());
		}
		return list;
	}
	
	/**
	 * Builds the list off the UI thread. The adapter's list is replaced, notified and the UI
	 * unblocked afterwards, on the UI thread, in onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<App>> {

		@Override
		protected List<App> doInBackground(Void... params) {
			
			return createList();
		}

		@Override
		protected void onPostExecute(List<App> result) {
			ListviewContent = result;
			listAdapter.notifyDataSetChanged();
			((EAdmonContentActivity)getActivity()).unblockUI();
			super.onPostExecute(result);
		}

	}
	
	private class ListViewAdapter extends BaseAdapter{

		private LayoutInflater mInflater;

		public ListViewAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);

		}
		
		@Override
		public int getCount() {
			
			return ListviewContent.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the App; rows read ListviewContent directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
			public View getView(final int position, View convertView, ViewGroup parent){

				final ViewHolder holder;

				if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_layout, null);				
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.image = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
				} else {
				holder = (ViewHolder) convertView.getTag();
			}


				convertView.setClickable(true);
				// A new listener is set on every bind, so a recycled row opens the app for the
				// position it was last bound to.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// The detail replaces the R.id.emptyFragment container and is added to the
						// back stack, so Back returns to this list.
						DetailFragment details = DetailFragment.newInstance(ListviewContent.get(position));
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
				           transaction.replace(R.id.emptyFragment, details);
				           transaction.addToBackStack(null);
				           transaction.commit();
					}
				});
				
				// Held in the fragment-level name field and overwritten for each row, so it is
				// only valid during this call.
				name = ListviewContent.get(position).getNameApp();
				
				holder.name.setText(name);
				holder.desc.setText(ListviewContent.get(position).getName());
				
				
				// With an empty app name, the name view is hidden and the description is restyled
				// and centred to fill the row; a row with a name gets the layout's look back.
				if("".equals(name)){
					holder.desc.setTextAppearance(getActivity(), R.style.tweetName);
					holder.name.setVisibility(View.GONE);
					holder.desc.setGravity(Gravity.CENTER_VERTICAL);
				}else{
					holder.desc.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
					holder.name.setVisibility(View.VISIBLE);
					holder.desc.setGravity(Gravity.TOP);
				}
				// The default icon is set before the fetch, so a recycled row does not keep the
				// previous app's image while the new one loads.
				holder.image.setImageResource(R.drawable.ic_app_admin);
				drawMan.fetchDrawableOnThread(ListviewContent.get(position).getImage().toString(), holder.image,getActivity().getApplicationContext());
				return convertView;
			}

			class ViewHolder {
			ImageView image;
			TextView name;
			TextView desc;
			
			}
		
	}


	
	
	
	
	
	
}
