/*
 * Shows the signed-in user's course enrolments in a pull-to-refresh list. getMyCourseData fetches
 * the list page in the background when a network is up. It scrapes the table cells into one map
 * per row and refills the list it shares with MyCourseListAdapter before notifying the adapter. It
 * runs once from onCreate, again on each pull, and from the adapter after a successful cancel.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.news.MyListView;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MyCourseActivity extends Activity {

	@SuppressWarnings("unused")
	private static String TAG = MyCourseActivity.class.getSimpleName();

	private MyListView listView = null;
	private MyCourseListAdapter myCourseListAdapter = null;
	/**
	 * The same list instance is handed to the adapter, so it must be cleared and refilled in
	 * place, never replaced.
	 */
	private List<Map<String, String>> myCourseList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_my_course_list);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		listView = (MyListView) findViewById(R.id.myCourselist);
		myCourseListAdapter = new MyCourseListAdapter(this, myCourseList);
		listView.setAdapter(myCourseListAdapter);
		// Pull-to-refresh reloads the whole list, and display ends the refresh animation.
		listView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				getMyCourseData();
			}
		});
		
		getMyCourseData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	public void getMyCourseData() {
		new ActivityUtils.AsyncLoader<Void, String>(this) {
			@Override
			protected String doInBackground(Void... params) {
				String docString = null;
				// With no active connection, no request is made and null is returned.
				if(isConnect()){
					try {
						docString = HttpUtils.getString("http://203.0.113.10:8280/taxsch/application/vmCprAction.do?method=mylist", null, Charset.forName("UTF-8"));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return docString;
			}
			@Override
			protected void display(String data) {
				Document doc = Jsoup.parse(data);
					
				//清空原来list数据
				myCourseList.clear();
				//获取全部课程名称
				Elements courseNames = doc.select("td[width=150]");
				//获取全部时间和学校名称
				Elements timeAndSchoolNames = doc.select("td[width=120]");
				//获取全部状态以及编号
				Elements statusAndNos = doc.select("td[width=100]");
				//获取全部操作
				Elements operates = doc.select("td[align=center]");
		        // Index 0 of each column is the table header, so rows start at 1. Time and school
		        // share the width-120 cells, and status and number share the width-100 cells, two
		        // per row. Row i therefore reads indexes 2i and 2i+1: for i = 1 that is cells 2
		        // and 3. Course name and the operation cell have one cell per row and use index i.
		        for (int i = 1;i < courseNames.size(); i++) {
		        	String courseName = courseNames.get(i).text();
		        	
		            String time = timeAndSchoolNames.get(i*2).text();
		            String schoolName = timeAndSchoolNames.get(i*2+1).text();
		            
		            String status = statusAndNos.get(i*2).text();
		            String no = statusAndNos.get(i*2+1).text();
		            
		            //取消操作onclick事件
		            String operate = "";
		            String operateName = "";
		            Element operateCell = operates.get(i);
		            //如果操作单元格中有带href的链接
		            Elements links =  operateCell.select("a");
		            // Only the first link of the operation cell counts. A cell without a linked
		            // anchor gives an empty operate and operateName, which the adapter treats as
		            // no action.
		            if(links != null && links.size()>=1 && links.get(0).hasAttr("href")){
		            	operate = links.get(0).attr("href");
		            	operateName = links.get(0).text();
		            }
		            
		            HashMap<String, String> entity = new HashMap<String, String>();
		            entity.put("courseName", courseName);
		            entity.put("time", time);
		            entity.put("schoolName", schoolName);
		            entity.put("status", status);
		            entity.put("no", no);
		            entity.put("operate", operate);
		            entity.put("operateName", operateName);
					
		            myCourseList.add(entity);
		        }
				
				// Notify only after the list is fully rebuilt, then stop the refresh header.
				myCourseListAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				
				// The empty hint is shown only when no data row was parsed.
				View emptyView = findViewById(R.id.txtEmpty);
				if (myCourseList.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			}
		}.execute();
	}
	//判断网络连接
	private boolean isConnect(){
		// Returns true only when an active network reports connected and its state is CONNECTED. A
		// missing service or any exception gives false.
		Boolean isConnected = false;  
		try {   
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);    
			if (null != manager) {    
				NetworkInfo info = manager.getActiveNetworkInfo();    
				if (null != info && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {    
					isConnected = true;
				}    
			}   
		} catch (Exception ignore) {
		}
		return isConnected;
	}
}
