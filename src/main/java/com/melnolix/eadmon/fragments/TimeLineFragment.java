package com.melnolix.eadmon.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melnolix.eadmon.EAdmonContentActivity;
import com.melnolix.eadmon.EAdmonWebActivity;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.DrawableManager;
import com.melnolix.eadmon.helpers.LinkifyWithTwitter;
import com.melnolix.eadmon.helpers.TwitterLinkListener;
import com.melnolix.eadmon.model.Article;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragmento para presentar en una lista los tweets obtenidos del perfil @ExampleAccount
  *  
 */
public class TimeLineFragment extends ListFragment implements TwitterLinkListener {
	private static final String TAG = "TimeLineFragment";

	public static final String URL_PARAMS = "&owner_screen_name=ExampleAccount&count=1&per_page=50&include_entities=true&noCache=0";
	public static final String PAGE_PARAM = "&page=";
	
	// Vista inicial que contiene el listview
	private View view;
	private PullToRefreshListView timeLine;

	private List<Article> ListviewContent = new ArrayList<Article>();
	private List<Article> newListContent = new ArrayList<Article>();
	private List<Article> pageList;
	private View footerView;

	private ListViewAdapter lva;
	private SimpleDateFormat inputFormat;
	private long dateNow;
	private DrawableManager drawMan;
	private GoogleAnalyticsTracker tracker;
	private Resources res;
	private boolean loadingMore = false;
	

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
		
		// Obtenemos el objeto Resources que se va a utilizar a lo largo de la clase.
		res = getResources();
		
		drawMan = new DrawableManager();
		// Locale.US lets English day and month names parse whatever the device language is.
		inputFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

		lva = new ListViewAdapter(getActivity().getBaseContext());

	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The session lasts as long as the view; onDestroyView stops it.
		tracker.startNewSession(AppHelper.getWebPropertyId(getActivity()), getActivity().getBaseContext());
		view = inflater.inflate(R.layout.adm_fragment, container, false);
		timeLine = (PullToRefreshListView) view.findViewById(R.id.list);
		// Hidden until the first load finishes or the backup is shown.
		timeLine.setVisibility(View.GONE);
		timeLine.setAdapter(lva);

		timeLine.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				((EAdmonContentActivity) getActivity()).blockUI();
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		timeLine.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// loadingMore works as a guard. It is set while a load-more runs, so the
				// repeated onScroll calls at the bottom don't start parallel loads. It is cleared
				// after the load, or right away if AppHelper.getTwitterResponse() is false.
				if (!loadingMore) {
					// True once the last visible row reaches the end. For example, 45 + 5 >= 50.
					boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
					if (loadMore) {
						loadingMore = true;
						if (AppHelper.getTwitterResponse()) {
							// Show loading or do whatever you want
							((EAdmonContentActivity) getActivity()).blockUI();
							
							// Carga de más elementos en un hilo aparte
							Thread thread =  new Thread(null,   loadMoreListItems);
							thread.start();
						} 
						else {
							loadingMore = false;
						}
					}
				}
			}
		});
		
		
		return view;
	}


	@Override
	public void onStart() {
		super.onStart();
		
			AppHelper.setActualFragment(1);
			AppHelper.setInitPos(0);

		// Para GoogleAnalytics.
		tracker.trackPageView("/Adm140");
		tracker.dispatch();
		
		dateNow = System.currentTimeMillis();

		if (AppHelper.forceRefreshTimeLineAdmin140) {
			new GetDataTask().execute();
			// Later onStart calls use the backup instead of refetching.
			AppHelper.forceRefreshTimeLineAdmin140 = false;
		} 
		else {
			// Shows the list kept in AppHelper, so returning to this screen doesn't reload from
			// the network.
			ListviewContent = getListBackup();
			((EAdmonContentActivity) getActivity()).unblockUI();
			timeLine.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Obtiene la copia de seguridad del listado de tweets
	 * 
	 * @return Listado de tweets
	 */
	public List<Article> getListBackup() {
		return AppHelper.timeLineBackup;
	}

	
	/**
	 * Copia los tweets en la copia de seguridad del listado de tweets
	 * 
	 */
	public void setListBackup(List<Article> listBackup) {
		AppHelper.timeLineBackup = listBackup;
	}
	
	
	/**
	 * Crea el listado de tweets
	 * 
	 */
	private List<Article> createList() {
		AppHelper.setLastPage(1);
		List<Article> list = getPage(AppHelper.getLastPage());	
		
		if (list != null && list.size() > 0) {
			// Only a non-empty result replaces the backup. A null or empty fetch falls back to the
			// previous tweets.
			setListBackup(list);
		} else {
			list = getListBackup();
		}
		return list;
	}

	
	/**
	 * Obtiene los últimos tweets de un usuario
	 * 
	 */
	protected List<Article> getPage(int page) {
		// getTweets takes no page argument. The page is stored in AppHelper before the call.
		AppHelper.setLastPage(page);
		pageList = AppHelper.getTweets(getActivity().getBaseContext());
		
		return pageList;
	}
	

	/**
	 * Carga una URL en EAdmonWebActivity.
	 * 
	 * @param url_tweet URL a cargar
	 */
	private void loadProfile(String url_tweet) {
		
		Intent profileIntent = new Intent(getActivity(), EAdmonWebActivity.class);

		// Para GoogleAnalytics.
		tracker.trackPageView("/WebView_" + url_tweet);
		tracker.dispatch();
		
		profileIntent.setData(Uri.parse(url_tweet));
		startActivity(profileIntent);
	}

	
	
	/**
	 * Gestiona la pulsación de un tweet o de un enlace dentro de él.
	 */
	public void manageLink(Object content) {
		
		// When AppHelper.linkPressed is set, this row tap is dropped and the flag cleared, so
		// tapping a link doesn't also open the tweet.
		if(content instanceof ViewHolder){
			if(!AppHelper.linkPressed){
				ViewHolder c = (ViewHolder) content;
				String urlAux = "https://twitter.com/" + ListviewContent.get(c.position).getUserName() + "/status/" + ListviewContent.get(c.position).getArticleId();
				Log.d(TAG, "Abriendo url " + urlAux);
				loadProfile(urlAux);
			}			
			else
				AppHelper.linkPressed = false;			
		}
		else{
			String uri = (String) content;
			Log.d(TAG, "Abriendo url " + uri);
	
			// Para GoogleAnalytics.
			tracker.trackPageView("/WebView_" + uri);
			tracker.dispatch();
			
			loadProfile(uri);			
		}
	}
	
	
	/**
	* AsyncTask Tarea que se ejecutara en background y permitira recargar el time line.
	*
	*/
	private class GetDataTask extends AsyncTask<Void, Void, List<Article>> {

		@Override
		protected List<Article> doInBackground(Void... params) {
			return createList();
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			// The fragment may have left its activity while the list loaded.
			if (getActivity() == null)
				return;
			// All done. The adapter's list is replaced on the UI thread. Notify the adapter.
			ListviewContent = result;
			if (ListviewContent != null && ListviewContent.size() != 0)
				lva.notifyDataSetChanged();

			timeLine.onRefreshComplete();

			// Unblocks only while the loading layout is visible.
			if (((EAdmonContentActivity) getActivity()).getLoadLayout()
					.getVisibility() == View.VISIBLE)
				((EAdmonContentActivity) getActivity()).unblockUI();

			timeLine.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			timeLine.onRefreshComplete();
		}
	}

	
	private Runnable loadMoreListItems = new Runnable() {

		public void run() {
			// The last article shown anchors the request for the following batch.
			newListContent = AppHelper.getTweets(ListviewContent.get(ListviewContent.size()-1).getArticleId(), getActivity().getBaseContext());
			// The adapter's data and notifyDataSetChanged must run on the UI thread, so the merge
			// is posted there.
			getActivity().runOnUiThread(returnRes);
			// Reset only after the results are posted to the UI thread, so the next bottom scroll
			// can load again.
			loadingMore = false;
		}
	};
	
	
	private Runnable returnRes = new Runnable() {

		public void run() {
			if(newListContent != null && newListContent.size() > 0){
				for(int i = 0; i < newListContent.size(); i++)
				{
					ListviewContent.add(newListContent.get(i));
				}				
			}
			
			//Notify the loading more operation has finished
			
			lva.notifyDataSetChanged();
			((EAdmonContentActivity) getActivity()).unblockUI();
		}
	};

	
	
	/**
	 * ViewHolder Clase para optimizar el ListViewAdapter, objetos
	 * 
	 */
	protected class ViewHolder {
		TextView name;
		TextView date;
		TextView content;
		ImageView image;
		Integer position;
	}

	
	/**
	 * Adaptador para el listview.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		// Constructor the Adapter
		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		
		public int getCount() {
			return ListviewContent.size();
		}
		
		
		public Object getItem(int position) {
			// Returns the index, not the article. Callers look items up in ListviewContent
			// themselves.
			return position;
		}
		
		
		public long getItemId(int position) {
			return position;
		}
		
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tweet_layout, null);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.image = (ImageView) convertView.findViewById(R.id.image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			convertView.setClickable(true);
			
			holder.name.setText("@" + ListviewContent.get(position).getUserName());
			holder.name.setClickable(true);
			holder.name.setFocusable(true);
			holder.name.setTag(holder);

			holder.name.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url_tweet = "https://twitter.com/" + ListviewContent.get(position).getUserName();	
					loadProfile(url_tweet);
				}
			});

			holder.image.setImageResource(R.drawable.ic_app_admin);
			drawMan.fetchDrawableOnThread(ListviewContent.get(position).getUserImage().toString(), holder.image, getActivity().getApplicationContext());
			
			holder.image.setClickable(true);
			holder.image.setFocusable(true);
			holder.image.setTag(holder);
			
			holder.image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url_tweet = "https://twitter.com/" + ListviewContent.get(position).getUserName();
					loadProfile(url_tweet);
				}
			});

			holder.content.setText(ListviewContent.get(position).getContent());
			LinkifyWithTwitter.addLinks(holder.content, Linkify.ALL, TimeLineFragment.this);
			// Rows are recycled with their holder, so the position is rewritten on every bind.
			// manageLink reads it to find the tweet.
			holder.position = position;
			holder.content.setTag(holder);

			try {
				Date parsedDate = inputFormat.parse(ListviewContent.get(position).getDateString());
				// Seconds between the tweet and dateNow, which is taken in onStart, not at bind
				// time. For example, 200000 gives 2 days, 9000 gives 2 hours, 300 gives 5 minutes,
				// and 90 gives one minute. A value of 2 or less, including a negative one, gives
				// one second.
				int diferencia = (int) ((dateNow - parsedDate.getTime()) / 1000);
				String date_string = "";

				if (diferencia > 172800) {
					int diferencia_real = diferencia / 86400;
					StringBuilder sb = new StringBuilder().append(res.getString(R.string.since)).append(" ").append(diferencia_real).append(" ").append(res.getString(R.string.day));
					date_string = sb.toString();
				} else if (diferencia > 86400) {
					date_string = res.getString(R.string.one_day);
				} else if (diferencia > 7200) {
					int diferencia_real = diferencia / 3600;
					StringBuilder sb = new StringBuilder().append(res.getString(R.string.since)).append(" ").append(diferencia_real).append(" ").append(res.getString(R.string.hours));
					date_string = sb.toString();
				} else if (diferencia > 3600) {
					date_string = res.getString(R.string.one_hour);
				} else if (diferencia > 120) {
					int diferencia_real = diferencia / 60;
					StringBuilder sb = new StringBuilder().append(res.getString(R.string.since)).append(" ").append(diferencia_real).append(" ").append(res.getString(R.string.minutes));
					date_string = sb.toString();
				} else if (diferencia > 60) {
					date_string = res.getString(R.string.one_minute);
				} else if (diferencia > 2) {
					StringBuilder sb = new StringBuilder().append(res.getString(R.string.since)).append(" ").append(diferencia).append(" ").append(res.getString(R.string.seconds));
					date_string = sb.toString();
				} else {
					date_string = res.getString(R.string.one_second);
				}

				holder.date.setText(date_string);
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
			}
			
			
			return convertView;
		
		}
	}

}
