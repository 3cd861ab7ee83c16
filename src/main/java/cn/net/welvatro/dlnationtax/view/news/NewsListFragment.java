/*
 * Shows one tab's list of news items read from a web page with Jsoup, and opens a clicked item in
 * NewsTextActivity. newInstance chooses the fragment class by tab number, and only a
 * NewsListFragment gets a tabNum argument. Loading runs in an AsyncTask: loadData parses the page
 * into title/date/url maps off the UI thread. updateListView then copies them on the UI thread
 * into arrTitle, which backs the adapter, and into arrDate and arrUrl, the parallel lists the
 * click handler reads. onResume loads with fromNetwork false when the list is empty; pull to
 * refresh loads with fromNetwork true.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.net.welvatro.android.utils.JsoupHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.school.CourseListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsListFragment extends Fragment {
	private MyListView listView;
	private SimpleAdapter simpleAdapter;
	private ArrayList<HashMap<String, String>> arrTitle;
	private ArrayList<String> arrDate;
	private ArrayList<String> arrUrl;
	private Context mContext;
	private Boolean freshFlg = false;
	private static final String TAG = "NewsListFragment";
	private int tabNum;
	Semaphore sema = new Semaphore(1);

	/**
	 * Tabs 2 and 3 get other fragment classes with no arguments. Any other number gets a
	 * NewsListFragment whose tabNum is stored in its arguments, which onCreate requires.
	 */
	static Fragment newInstance(int num) {
		Fragment f;
		if(num == 2) {
			f = new CourseListFragment();
		} else if(num==3){
			f = new ServiceRuleListFragment();
		} else {
			f = new NewsListFragment();
			Bundle args = new Bundle();
			args.putInt("tabNum", num);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		arrTitle = new ArrayList<HashMap<String, String>>();
		arrUrl = new ArrayList<String>();
		arrDate = new ArrayList<String>();
		// Arguments must exist, so create this fragment through newInstance. The same Bundle later
		// carries the fromNetwork flag.
		tabNum = getArguments().getInt("tabNum");
		Log.d(TAG, "NewsListFragment-----onCreate " + tabNum);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		Log.d(TAG, "NewsListFragment-----onCreateView " + tabNum);
		View view = inflater.inflate(R.layout.news_list, container, false);
		listView = (MyListView)view.findViewById(R.id.newslistView);
		// The adapter keeps a reference to arrTitle, so later updates must change that list in
		// place. The title and date keys fill the two text views of each row.
		simpleAdapter = new SimpleAdapter(getActivity(), arrTitle, R.layout.news_list_item, 
				new String[]{"title","date"},
				new int[]{R.id.txtTitle,R.id.txtDate});
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is shifted down by one and clamped at 0 before indexing the
				// parallel lists. Position 3 reads entry 2, and positions 0 and 1 both read entry
				// 0.
				int position_old = position -1;
				if (position_old <0){position_old = 0;}
				Intent intent = new Intent(getActivity(),NewsTextActivity.class);// 创建Intent1
				Bundle bundle = new Bundle();
				bundle.putString("strDate", arrDate.get(position_old).toString());
				bundle.putString("strUrl", arrUrl.get(position_old).toString());
				bundle.putInt("tabNum", tabNum);
				intent.putExtras(bundle);
				startActivity(intent);
			}	
		});

		listView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshListView();
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading only when the list is empty keeps a return to this page from reloading items
		// already shown.
		if ( arrTitle.size() == 0){
			initListView();
		}
	}
	/**
	 * 加载数据
	 * @param fromNetwork 是否访问网络
	 */
	private ArrayList<HashMap<String, String>> loadData(int tabNum, boolean fromNetwork) {
		// Returns null on any failure: an exception while loading or parsing, a missing document,
		// or a tab number outside 0 to 3, since doc then stays null.
		ArrayList<HashMap<String, String>> data 
			= new ArrayList<HashMap<String,String>>();
		Document doc = null;
		Elements links = null;
		Elements linkDates = null;
		Elements linkNames = null;
		switch (tabNum) {
		case 0:
			try {
				if (fromNetwork) {
					doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://www.news-portal.example/n1057/n4173/n4813727/n4813742/index.html");
				} else {
					doc = new JsoupHelper(getActivity()).loadUrl("http://www.news-portal.example/n1057/n4173/n4813727/n4813742/index.html");
				}
				// Tabs 0 and 2 use the same table-cell selectors on different pages. Link cells
				// and date cells are matched by position, one date per link.
				if (doc != null) {
					links = doc.select("table[width=98%] > tbody > tr >td[width=79%] > a");
					linkDates = doc.select("table[width=98%] > tbody > tr >td[width=18%]");
				}
			} catch (Exception e) {
		    	//加载解析错误
		    	return null;
			}
			break;
		case 1:
			try {
				if (fromNetwork) {
					doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://203.0.113.10:8080/guoshui/append/0000000/1345343653088/1345343842588.html");
				} else {
					doc = new JsoupHelper(getActivity()).loadUrl("http://203.0.113.10:8080/guoshui/append/0000000/1345343653088/1345343842588.html");
				}
				if (doc != null) {
					links = doc.select(".td1 > a");
					linkDates = doc.select(".td2");
				}
			} catch (Exception e) {
		    	//加载解析错误
		    	return null;
			}
			
			break;
		case 2:
			try {
				if (fromNetwork) {
					doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://www.news-portal.example/n1057/n4173/n36662/n36677/index.html");
				} else {
					doc = new JsoupHelper(getActivity()).loadUrl("http://www.news-portal.example/n1057/n4173/n36662/n36677/index.html");
				}
				if (doc != null) {
					links = doc.select("table[width=98%] > tbody > tr >td[width=79%] > a");
					linkDates = doc.select("table[width=98%] > tbody > tr >td[width=18%]");
				}
			} catch (Exception e) {
		    	//加载解析错误
		    	return null;
			}
			break;
		case 3:
			try{
				if (fromNetwork) {
					doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://203.0.113.20:8280/taxsch/classAction.do?method=listall&flag=2");
				} else {
					doc = new JsoupHelper(getActivity()).loadUrl("http://203.0.113.20:8280/taxsch/classAction.do?method=listall&flag=2");
				}
				if (doc != null) {
					links = doc.select("td[width=285] >a");
					linkDates = doc.select("td[style=WORD-WRAP:break-word;]");
					// Tab 3 also collects one name cell per item.
					linkNames = doc.select("td[width=140]");
				}
			}catch (Exception e){
				return null;
			}
			break;
		}
		
		if (doc == null) { return null;}
		
		// Any mismatch here, such as fewer date cells than links, throws inside this block and
		// becomes null.
		try {
			// For tab 3, i walks links and names while j walks dates from the second match in
			// steps of three: link 0 uses date 1, link 1 date 4, link 2 date 7. Other tabs pair
			// link i with date i. Square brackets are stripped from the date text, and abs:href
			// resolves the link against the page's base URI.
			int i=0, j=1;
			for (Element link : links) {
				HashMap<String, String> item = new HashMap<String, String>();
				if (tabNum==3){
					item.put("title", link.text());
					// For tab 3 the shown date has the name appended after seven spaces, while
					// simpleDate keeps only the date that is passed on to the detail screen.
					item.put("date", linkDates.get(j).text().replace("[", "").replace("]", "")+"       "+linkNames.get(i).text());
					item.put("simpleDate", linkDates.get(j).text().replace("[", "").replace("]", ""));
					item.put("url", link.attr("abs:href"));
					data.add(item);
					i++;
					j+=3;
				}else{
					item.put("title", link.text());
					item.put("date", linkDates.get(i).text().replace("[", "").replace("]", ""));
					item.put("simpleDate", linkDates.get(i).text().replace("[", "").replace("]", ""));
					item.put("url", link.attr("abs:href"));
					data.add(item);
					i++;
				}
			}
			
			// tabNum==1, 法律法规部分，链接拼起来
			if (tabNum==1) {
				// Tab 1 appends a second page's items after the first page's. If that page cannot
				// be loaded, the whole result is discarded as null.
				if (fromNetwork) {
					doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://203.0.113.10:8080/guoshui/append/0000000/1345344257510/1345344349619.html");
				} else {
					doc = new JsoupHelper(getActivity()).loadUrl("http://203.0.113.10:8080/guoshui/append/0000000/1345344257510/1345344349619.html");
				}

				if (doc == null) { return null;}
				if (doc != null) {
					links = doc.select(".td1 > a");
					linkDates = doc.select(".td2");
					i=0;
					for (Element link : links) {
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("title", link.text());
						item.put("date", linkDates.get(i).text().replace("[", "").replace("]", ""));
						item.put("simpleDate", linkDates.get(i).text().replace("[", "").replace("]", ""));
						item.put("url", link.attr("abs:href"));
						data.add(item);
						i++;
					}
				}
			}
			
		} catch (Exception e) {
	    	//加载解析错误
	    	return null;
		}

		return data;
	}

	/**
	 * 更新列表
	 */
	private void updateListView(ArrayList<HashMap<String, String>> result) {
		// A null or empty result leaves the previous items in place. Otherwise all three lists are
		// rebuilt in the same order, so index k of arrDate and arrUrl matches row k of arrTitle.
		if(result!=null && result.size()>0) {
			arrTitle.clear();
			arrTitle.addAll(result);
			arrDate.clear();
			arrUrl.clear();
			Iterator<HashMap<String, String>> it = result.iterator();
			while(it.hasNext()) {
				HashMap<String, String> item = it.next();
				arrDate.add(item.get("simpleDate"));
				arrUrl.add(item.get("url"));
			}
		}
		simpleAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化
	 */
	public void initListView() {
		Bundle bundle = getArguments();
		// The flag is written into the fragment's own arguments bundle, which the task reads back
		// on its background thread.
		bundle.putBoolean("fromNetwork", false);
		new AsyncTask<Bundle, Void, Object>(){
			@Override
			protected Object doInBackground(Bundle... params) {
				Bundle bundle = params[0];
				int num = bundle.getInt("tabNum");
				boolean fromNetwork = bundle.getBoolean("fromNetwork");
				// A null result becomes an error message, so onPostExecute can tell failure from
				// data by type.
				Object result = loadData(num, fromNetwork);
				if(result==null) {
					result = "数据加载失败，请重试！";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof String) {
					String err = (String)result;
					if(getActivity() != null) { // 已离开本页时不再提示
						Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
					}
				} else {
					updateListView((ArrayList<HashMap<String, String>>)result);
				}
				// The refresh indicator is ended after both outcomes.
				listView.onRefreshComplete();
			}
			
		}.execute(bundle);
	}

	/**
	 * 刷新
	 */
	public void refreshListView() {
		// With no connection, the refresh ends at once and no task is started.
		if(!isConnect()) {
			Toast.makeText(getActivity(),"您没有打开网络，请打开网络连接!",Toast.LENGTH_SHORT).show();
			listView.onRefreshComplete();
			return;
		}
		Bundle bundle = getArguments();
		bundle.putBoolean("fromNetwork", true);
		
		new AsyncTask<Bundle, Void, Object>(){
			@Override
			protected Object doInBackground(Bundle... params) {
				try {
					// Waits one second before loading; an interruption is only logged, and the
					// load still runs.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bundle bundle = params[0];
				int num = bundle.getInt("tabNum");
				boolean fromNetwork = bundle.getBoolean("fromNetwork");
				Object result = loadData(num, fromNetwork);
				if(result==null) {
					result = "数据加载失败，请重试！";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof String) {
					String err = (String)result;
					if(getActivity() != null) { // 已离开本页时不再提示
						Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
					}
				} else {
					updateListView((ArrayList<HashMap<String, String>>)result);
				}
				listView.onRefreshComplete();
			}
			
		}.execute(bundle);
	}

	/**
	 * 判断网络是否可用
	 * @return true可用
	 */
	private boolean isConnect() {
		boolean result = false;
		try {
			// Only an active network that is both connected and in CONNECTED state gives true. A
			// missing service, no active network or any exception gives false.
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null) {
					result = info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
}
