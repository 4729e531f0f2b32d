/*
 * Shows the entries fetched from a URL for one provider and category, and lets the user change
 * both through two wheel views that belong to the hosting activity. newInstance stores the
 * starting URL and an "all categories" flag as arguments. onCreateView wires the wheels and the
 * buttons of the activity's wheel layout and reads those arguments. onStart binds the list
 * adapter, loads the list with createList and fills the category wheel. The access button builds a
 * new URL from the chosen provider's element id and category id, hides the wheels and reloads the
 * list. Tapping a row opens its link in EAdmonWebActivity.
 */
package com.melnolix.eadmon.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melnolix.eadmon.EAdmonContentActivity;
import com.melnolix.eadmon.EAdmonWebActivity;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.DrawableManager;
import com.melnolix.eadmon.model.AdminRed;
import com.melnolix.eadmon.model.Category;
import com.melnolix.eadmon.model.SocialCategory;
import com.melnolix.eadmon.model.SystemException;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CategoryFragment extends Fragment {

	private View view;
	/**
	 * theme_id stays null until the access button is pressed; url starts from the arguments and is
	 * rebuilt on each access.
	 */
	private String theme_id,url,name,desc,cate,prov;
	private WheelView category;
	private WheelView provider;
	private Button cancelButton;
	private List<AdminRed> ListviewContent = new ArrayList<AdminRed>();
	private List<SocialCategory> socCat = new ArrayList<SocialCategory>();
	private List<Category> categories = new ArrayList<Category>();
	
	/**
	 * Set while the provider wheel is scrolling, so that category updates wait until the
	 * scrolling-finished listener does one update.
	 */
	private boolean scrolling = false;
	private ListView adminRedList;
	private LinearLayout admRed;
	private LinearLayout wheelLayout;
	private Button accessButton;
	private DrawableManager drawMan;
	private Bundle extras;
	private ListViewAdapter lva;
	private TextView providerText;
	private TextView categoryText;
	private static final String TAG = "CategoryFragment";
	GoogleAnalyticsTracker tracker;
	/**
	 * Consumed by the first successful createList, which shows the all-categories label and then
	 * resets it to false.
	 */
	private boolean allCat = false;
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tracker.stopSession();


    }
	
    public static CategoryFragment newInstance(String url,boolean allCat) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putBoolean("allCat", allCat);
        fragment.setArguments(b);
        return fragment;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.category_fragment, container, false);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(AppHelper.getWebPropertyId(getActivity()), getActivity().getBaseContext());
		adminRedList = (ListView)view.findViewById(android.R.id.list);
		providerText = (TextView)view.findViewById(R.id.providerText);
		categoryText = (TextView)view.findViewById(R.id.categoryText);
		admRed = (LinearLayout)view.findViewById(R.id.admRed);
		socCat = AppHelper.getSoccat();
		drawMan = new DrawableManager();
		// The wheels and their container are views of the activity, not inflated here, so they
		// outlive this fragment's view.
		provider = ((EAdmonContentActivity)getActivity()).getProvider();
		category = ((EAdmonContentActivity)getActivity()).getCategory();
		wheelLayout = ((EAdmonContentActivity)getActivity()).getWheelLayout();
		
		cancelButton = (Button)wheelLayout.findViewById(R.id.cancelButton);
		accessButton = (Button)wheelLayout.findViewById(R.id.accessButton);
		
		
		// Tapping this area shows the wheel picker; cancel hides it again without changing the
		// list.
		admRed.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {

				wheelLayout.setVisibility(LinearLayout.VISIBLE);
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {

				wheelLayout.setVisibility(LinearLayout.GONE);
				
			}
		});
		
		accessButton.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				
				// The provider index picks a SocialCategory and the category index picks within
				// its list, which updateCategorys has given an entry with id "" at index 0, so
				// choosing that entry sends an empty themeId.
				theme_id =socCat.get(provider.getCurrentItem()).getListCategory().get(category.getCurrentItem()).getId();
				url = "http://service.example/api/proxy/listNet?app=YOUR_APP_ID&elementId="+socCat.get(provider.getCurrentItem()).getElementId()+"&themeId="+theme_id;
				
				wheelLayout.setVisibility(LinearLayout.GONE);
				createList();

			}
		});
		
		providerAdapter providerWheelAdapter = new providerAdapter(getActivity().getApplicationContext());
        
        
        // Three provider items and five category items are visible, and both wheels wrap around.
        provider.setVisibleItems(3);
        provider.setCyclic(true);
        provider.setViewAdapter(providerWheelAdapter);
        
        // This adapter reports no items; the wheel only shows categories once updateCategorys sets
        // its own ArrayWheelAdapter, which onStart triggers.
        categoryAdapter categoryWheelAdapter = new categoryAdapter(getActivity().getApplicationContext());
        category.setVisibleItems(5);
        category.setCyclic(true);
        category.setViewAdapter(categoryWheelAdapter);
        
     // call back for event when the provider wheel changes
     		provider.addChangingListener(new OnWheelChangedListener() {
     	            
     			public void onChanged(WheelView wheel, int oldValue, int newValue) {
     				// isAdded is checked because updateCategorys needs getActivity and getString,
     				// which require an attached fragment.
     				if (!scrolling && isAdded()) {
     	            	updateCategorys(category,socCat, newValue);
     	            }
     	        }
     	    });
     		
     		// call back for event when wheel scrolls
     		provider.addScrollingListener(new OnWheelScrollListener() {
                 
 				public void onScrollingStarted(WheelView wheel) {
 					scrolling = true;
                 }
                 
                 
 				public void onScrollingFinished(WheelView wheel) {
 					scrolling = false;
                 	if (isAdded())
                 		updateCategorys(category,socCat, provider.getCurrentItem());
                 }
             });
     			 		
 			
 			// Starts on the second provider; onStart later fills the category wheel for whatever
 			// item is current.
 			provider.setCurrentItem(1);
 		
        // url must be read here because onStart calls createList, which fetches from it.
        extras= getArguments();
        url=extras.getString("url");
        allCat=extras.getBoolean("allCat");
	   return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppHelper.setActualFragment(6);
		
		lva = new ListViewAdapter(getActivity().getBaseContext());
		adminRedList = (ListView)view.findViewById(android.R.id.list);
		adminRedList.setAdapter(lva);
		
		createList();		
		
		// prov and cate were just set by createList, so the page path names the loaded data; if
		// nothing loaded, they keep their earlier values.
		tracker.trackPageView("/Social_"+prov+cate);
		tracker.dispatch();
		
		updateCategorys(category,socCat,provider.getCurrentItem());
		((EAdmonContentActivity)getActivity()).unblockUI();
	}
		
		
		private void createList(){
	
			try {
			// The old list is cleared and the adapter notified before the fetch, so stale rows
			// disappear even if the fetch fails.
			this.ListviewContent.clear();			
			lva.notifyDataSetChanged();
			// The fetch runs synchronously on the UI thread.
			ListviewContent = AppHelper.catList(url);
			
			if(ListviewContent.size()!=0 && ListviewContent != null){
				lva.notifyDataSetChanged();
				
				// Labels come from the first entry: element "A" and theme "B" show "A, " and "B".
				prov =  ListviewContent.get(0).getElement()+", ";
				cate = 	ListviewContent.get(0).getTheme();
				// An empty theme_id means the all-categories entry was chosen, so the category
				// label is replaced by the all_category string.
				if("".equals(theme_id) || allCat){
					cate = getString(R.string.all_category);
					allCat = false;
				}
				providerText.setText(prov);
				categoryText.setText(cate);
				
			}else{
				providerText.setText("No hay datos");
			}
			}catch (SystemException se) {
				Log.e(TAG, se.toString());
				providerText.setText("No hay datos");
			}
			
		}
		
		// prepends an "all categories" entry if the list lacks one
		private void updateCategorys(WheelView category,List<SocialCategory> socCat,int index) {
	        
			// categories is the list object held by socCat, so the inserted entry stays in it; the
			// check on index 0 keeps later calls from inserting it again. The list needs at least
			// one element.
			categories = socCat.get(index).getListCategory();
			
			if(!categories.get(0).getId().equals("")){
				Category allCategory = new Category();
				allCategory.setId("");
				allCategory.setName(getString(R.string.all_category));
				categories.add(0, allCategory);
			}
			
	        ArrayWheelAdapter<String> adapter =
	                new ArrayWheelAdapter<String>(getActivity().getApplicationContext(), categories);
	        adapter.setTextSize(16);
	        
	        category.setViewAdapter(adapter);
	        // Starts the category wheel at the middle: a getSize() of 6 selects item 3.
	        category.setCurrentItem(socCat.get(index).getSize() / 2);
	    }
		
		/**
		 * Records a page view for the link, then opens it in EAdmonWebActivity as the intent data.
		 */
		private void loadProfile(String url_tweet) {
			
			tracker.trackPageView("/WebView"+url_tweet);
			tracker.dispatch();
			Intent web_view = new Intent(getActivity(), EAdmonWebActivity.class);
			web_view.setData(Uri.parse(url_tweet));
			startActivity(web_view);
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
					// The listener is replaced on each bind, so a recycled row opens the link of
					// the position it was last bound to.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							loadProfile(ListviewContent.get(position).getLinkuser());

						}
					});
					
					// Title fallback: nameNet, then organism (with the description cleared), then
					// name. Example: nameNet "" and organism "Org" give the title "Org" and an
					// empty description.
					name = ListviewContent.get(position).getNameNet();
					desc = ListviewContent.get(position).getOrganism();
					
					if("".equals(name)){
						name = ListviewContent.get(position).getOrganism();
						desc = "";
						if("".equals(name)){
							name = ListviewContent.get(position).getName();
						}
					}
					
					holder.name.setText(name);
					holder.desc.setText(desc);
					// The default icon is shown until the fetched one arrives, so a recycled row
					// does not show the previous entry's image.
					holder.image.setImageResource(R.drawable.ic_app_admin);
					drawMan.fetchDrawableOnThread(ListviewContent.get(position).getIcon().toString(), holder.image,getActivity().getApplicationContext());
					return convertView;
				}
					
				
				class ViewHolder {
				ImageView image;
				TextView name;
				TextView desc;
				
				}
			
		}
		
		/**
		 * Each provider item shows only that provider's image resource as the background of
		 * R.id.flag; getItemText returns null, so the item has no text.
		 */
		private class providerAdapter extends AbstractWheelTextAdapter {
			
			    

			    protected providerAdapter(Context context) {
			        super(context, R.layout.provider_layout, NO_RESOURCE);
			      
			    }

			    @Override
			    public View getItem(final int index, View cachedView, ViewGroup parent) {
			        View view = super.getItem(index, cachedView, parent);
			        ImageView img = (ImageView) view.findViewById(R.id.flag);
			        img.setBackgroundResource(socCat.get(index).getImageId());
			        
			        return view;
			    }

			    @Override
			    public int getItemsCount() {
			        return socCat.size();
			    }

			    @Override
			    protected CharSequence getItemText(int index) {
			        return null;
			    }
			}
		
		
		/**
		 * Uses R.layout.category_layout with its text in R.id.category_name, but it reports zero
		 * items.
		 */
		private class categoryAdapter extends AbstractWheelTextAdapter {
			protected categoryAdapter(Context context) {
		        super(context, R.layout.category_layout, NO_RESOURCE);
		       
		        setItemTextResource(R.id.category_name);
		     
		    }
		    @Override
		    public int getItemsCount() {
		        return 0;
		    }
		    @Override
		    protected CharSequence getItemText(int arg0) {
		        return null;
		    }
		}
		
}
