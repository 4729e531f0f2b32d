/*
 * Lets the user pick a provider and then one of its categories on two cyclic wheels, and opens a
 * CategoryFragment for that pair. The provider list comes from AppHelper.getCategorys in onCreate.
 * Moving the provider wheel rebuilds the category wheel from that provider's categories, but a
 * scroll defers this until it ends, so the rebuild runs once with the final position. The access
 * button builds a listNet URL, blocks the UI and swaps in the new fragment. onStart unblocks the
 * UI when this screen shows again.
 */
package com.melnolix.eadmon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melnolix.eadmon.EAdmonContentActivity;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.model.Category;
import com.melnolix.eadmon.model.SocialCategory;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Fragmento para presentar la vista con la selección del proveedor cargando en este caso los perfiles sociales
 * 
 */
public class SocialFragment extends Fragment {
	/**
	 * True while the provider wheel scrolls. The change listener checks it so updateCategorys runs
	 * from onScrollingFinished rather than on each passing item.
	 */
	private boolean scrolling = false; 
	/**
	 * Replaced in onCreate. Each entry supplies the image and the category list shown while it is
	 * the current provider.
	 */
	private List<SocialCategory> socCat = new ArrayList<SocialCategory>();
	private List<Category> cat = new ArrayList<Category>();
	
	GoogleAnalyticsTracker tracker;
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Para GoogleAnalytics.
		tracker.stopSession();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Se obtiene la instancia de GoogleAnalytics.
		tracker = GoogleAnalyticsTracker.getInstance();		
		
		socCat = AppHelper.getCategorys();
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The session lasts as long as the view; onDestroyView stops it.
		tracker.startNewSession(AppHelper.getWebPropertyId(getActivity()), getActivity().getBaseContext());
		View view = inflater.inflate(R.layout.social_fragment, container, false);
		
		final WheelView provider = (WheelView)view.findViewById(R.id.provider);
		final WheelView category = (WheelView)view.findViewById(R.id.category);
		
		// categoryAdapter reports zero items, so the category wheel stays empty until
		// updateCategorys sets an ArrayWheelAdapter on it.
		providerAdapter pa = new providerAdapter(getActivity().getApplicationContext());
		categoryAdapter ca = new categoryAdapter(getActivity().getApplicationContext());
		
		provider.setVisibleItems(3);
		provider.setCyclic(true);
		provider.setViewAdapter(pa);
		
		category.setVisibleItems(5);
		category.setCyclic(true);
		category.setViewAdapter(ca);
		
		provider.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCategorys(category, socCat, newValue);
	              }
			}
		});
		
		
		provider.addScrollingListener(new OnWheelScrollListener() {
			
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
				}
			
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCategorys(category, socCat, provider.getCurrentItem());
			}
		});
		
		// Selecting the second provider, while scrolling is false, goes through the change
		// listener and first fills the category wheel.
		provider.setCurrentItem(1);
		
		accessButton = (ImageButton) view.findViewById(R.id.accessButton);
		
		accessButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// An empty category id, as in the entry updateCategorys puts at index 0, sets all
				// below.
				String theme_id = socCat.get(provider.getCurrentItem()).getListCategory().get(category.getCurrentItem()).getId();
				String app = "APP_ID_PLACEHOLDER";
				String elementId = socCat.get(provider.getCurrentItem()).getElementId();
				// For example, elementId 7 and an empty theme id give a URL ending in
				// &elementId=7&themeId=, with all true.
				String url = "http://server.example/api/proxy/listNet?app="+ app +"&elementId=" + elementId +"&themeId=" + theme_id;
				
				boolean all = false;
				if("".equals(theme_id))
					all = true;
				
				((EAdmonContentActivity)getActivity()).blockUI();
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				CategoryFragment cFrag = CategoryFragment.newInstance(url, all);
				
				// Asociamos el nuevo fragmento para que reemplace el anterior (el último fragmento pasado.), asociado al container emptyFragment.
				ft.replace(R.id.emptyFragment, cFrag);
				// With the back stack entry, Back returns here; onStart then runs again and
				// unblocks the UI blocked above.
				ft.addToBackStack(null);
				
				// To make it visible on UI.
				ft.commit();
				
			}
		});
		
		return view;
	
	}	

	@Override
	public void onStart() {
		super.onStart();
		
			// Records this screen as fragment 4 and sets the initial position to 360.
			AppHelper.setActualFragment(4);
			AppHelper.setInitPos(360);
			
		((EAdmonContentActivity)getActivity()).unblockUI();
		
		// Para GoogleAnalytics.
		tracker.trackPageView("/AdmSocial");
		tracker.dispatch();
			
	}
	
	/**
	 * Rebuilds the category wheel for the provider at the given index. A category with an empty id
	 * and the localized all_category name is inserted at index 0 unless the list already starts
	 * with an empty id. The list must have at least one entry, because cat.get(0) is read first.
	 */
	private void updateCategorys(WheelView category, List <SocialCategory> socCat ,int provider) {
           
            cat = socCat.get(provider).getListCategory();

			if (!cat.get(0).getId().equals("")) {

				Category ct = new Category();
				ct.setId("");
				ct.setName(getString(R.string.all_category));
				cat.add(0, ct);
			}
            
            ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(getActivity().getApplicationContext(), cat);
            adapter.setTextSize(16);
            category.setViewAdapter(adapter);
            // Integer division centres the wheel; for example, a getSize() of 5 selects item 2.
            category.setCurrentItem(socCat.get(provider).getSize()/2);
    }
	
	/**
     * Adapter to show a category item
     */
    private class categoryAdapter extends AbstractWheelTextAdapter {        	
        protected categoryAdapter(Context context) {
            super(context, R.layout.category_layout, NO_RESOURCE);
            setItemTextResource(R.id.category_name);
        }

		@Override
		protected CharSequence getItemText(int index) {
			return null;
		}

		@Override
		public int getItemsCount() {
			return 0;
		}
    
}
    

	/**
     * Proveedor adapter
     */
    private class providerAdapter extends AbstractWheelTextAdapter {
    	
        protected providerAdapter(Context context) {
            super(context, R.layout.provider_layout, NO_RESOURCE);
        }
       
		/**
		 * Lets the base class inflate or reuse provider_layout, then sets the flag background from
		 * the provider at index. getItemText returns null, so an item shows only its image.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);

			ImageView img = (ImageView) view.findViewById(R.id.flag);
			img.setBackgroundResource(socCat.get(index).getImageId());

			return view;
		}
        
		@Override
		public int getItemsCount() {
			// Follows socCat, which onCreate has already replaced by the time onCreateView builds
			// this adapter.
			return socCat.size();
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return null;
		}
    }

    
	private ImageButton accessButton;

}
