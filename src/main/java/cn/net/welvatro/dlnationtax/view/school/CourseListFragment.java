/*
 * Shows the course list in a pull-to-refresh list beneath a login header. Rows are scraped from an
 * HTML page by loadData on a background AsyncTask and copied into courseList, the list that
 * CourseListAdapter reads, before the adapter is notified. The header switches between logged-out
 * and logged-in states through handler messages, which other screens trigger with the static login
 * and logout methods via the instance set in onResume. The list loads once on first resume and
 * again on each pull-to-refresh; a refresh first checks connectivity.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.JsoupHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.news.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CourseListFragment extends Fragment {

	/**
	 * Set in onResume and never cleared here; the static login and logout calls do nothing while
	 * it is still null.
	 */
	public static CourseListFragment instance = null;
	private static String TAG = "CourseListFragment";
	private List<Map<String, String>> courseList; // 课程信息
	private CourseListAdapter courseListAdapter;
	private MyListView listView;
	private ArrayList<String> arrUrl;
	private ArrayList<String> arrDate;

	/**
	 * what 1 shows the logged-out header (the not-logged-in text, with only the login button
	 * visible); what 2 shows msg.obj as the user name and reveals the logout and my-course
	 * buttons. The views are looked up through the activity, so they must already be in its
	 * hierarchy when a message is handled.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				TextView txtUserName = (TextView) getActivity().findViewById(
						R.id.txtUserName);
				txtUserName.setText("未登录");
				getActivity().findViewById(R.id.btnLogin).setVisibility(
						View.VISIBLE);
				getActivity().findViewById(R.id.btnLogout).setVisibility(
						View.INVISIBLE);
				getActivity().findViewById(R.id.btnMyCourse).setVisibility(
						View.INVISIBLE);
				break;
			case 2:
				TextView txtUserName2 = (TextView) getActivity().findViewById(
						R.id.txtUserName);
				txtUserName2.setText(msg.obj.toString());

				getActivity().findViewById(R.id.btnLogin).setVisibility(
						View.INVISIBLE);
				getActivity().findViewById(R.id.btnLogout).setVisibility(
						View.VISIBLE);
				getActivity().findViewById(R.id.btnMyCourse).setVisibility(
						View.VISIBLE);
				break;
			}
		}
	};

	public static void login(String name) {
		if (instance != null) {
			// Posting instead of updating directly means the header changes on the handler's
			// thread whichever thread calls this.
			Message msg = instance.handler.obtainMessage(2, name);
			instance.handler.sendMessage(msg);
		}
	}

	public static void logout() {
		if (instance != null) {
			instance.handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseList = new ArrayList<Map<String, String>>();
		arrUrl = new ArrayList<String>();
		arrDate = new ArrayList<String>();
		// The message is queued, not handled inline, so the logged-out header is applied only
		// after onCreate returns.
		handler.sendEmptyMessage(1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.school_course_list, container, false);
		listView = (MyListView) view.findViewById(R.id.newslistView);

		Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivity(intent);

			}
		});

		Button btnLogout = (Button) view.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CourseListFragment.logout();
			}
		});

		Button btnMyCourse = (Button) view.findViewById(R.id.btnMyCourse);
		btnMyCourse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMyCourseActivity();
			}
		});

		// This is the same view as listView; the adapter receives courseList itself, so later
		// in-place changes to that list appear after notifyDataSetChanged.
		MyListView listview = (MyListView) view.findViewById(R.id.newslistView);
		courseListAdapter = new CourseListAdapter(getActivity(), courseList);
		listview.setAdapter(courseListAdapter);

		listview.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				CourseListFragment.this.refreshListView();
			}
		});

		return view;
	}

	/**
	 * refresh picks loadUrlFromNetwork, otherwise loadUrl, for the same page. Returns null when no
	 * document comes back, and both callers turn that null into an error message.
	 */
	private ArrayList<HashMap<String, String>> loadData(boolean refresh) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		Document doc = null;
		if (refresh) {
			doc = new JsoupHelper(getActivity()).loadUrlFromNetwork("http://203.0.113.10:8280/taxsch/classAction.do?method=listall&flag=2");
		} else {
			doc = new JsoupHelper(getActivity()).loadUrl("http://203.0.113.10:8280/taxsch/classAction.do?method=listall&flag=2");
		}
		if (doc == null) {
			data = null;
		} else {
			Elements txtTitles = doc.select("td[width=285] >a");
			Elements txtDates = doc.select("td[style=WORD-WRAP:break-word;]");
			Elements txtTeachers = doc.select("td[width=140]");

			Elements txtStatus = doc.select("td[width=70]");

			// Cells are matched by position. Each title row uses date cell k (1, 4, 7, ...: every
			// third match) and teacher cell j. The width-70 cells come in pairs: j*2 holds the
			// remaining count and j*2+1 the status or action cell. For the third row, j=2 and k=7,
			// so it reads date cell 7, teacher cell 2 and width-70 cells 4 and 5.
			int j = 0, k = 1;
			for (Element element : txtTitles) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("title", element.text());
				// Joins the date with its brackets removed, the teacher and the remaining count: a
				// date [x], teacher t and count 5 give "x  t  剩余 5".
				item.put("date",txtDates.get(k).text().replace("[", "").replace("]", "") + "  "+ txtTeachers.get(j).text() + "  剩余 "+ txtStatus.get(j * 2).text());
				item.put("count", txtStatus.get(j * 2).text());
				item.put("status", txtStatus.get(j * 2 + 1).text());

				String operate_temp = "";
				String operateName_temp = "";
				Element operateCell = txtStatus.get(j * 2 + 1);
				Elements links = operateCell.select("a");
				// Only a cell with exactly one link that carries onclick yields an action;
				// otherwise operate and operateName stay empty strings.
				if (links != null && links.size() == 1 && links.get(0).hasAttr("onclick")) {
					operate_temp = links.get(0).attr("onclick");

					// Drops every ')' and splits on commas, keeping the second argument: f(a,b)
					// becomes f(a,b, splits into f(a and b, and yields b. With no comma, the
					// original onclick text is kept unchanged.
					String[] args = operate_temp.replace(")", "").split(",");
					if (args.length > 1) {
						operate_temp = args[1];
					}

					Elements images = links.get(0).select("img");
					if (images != null && images.size() == 1 && images.get(0).hasAttr("src")) {
						operateName_temp = images.get(0).attr("src");
						// The label depends only on the image: a src containing index_24.jpg gives
						// 预约, any other src gives 报名, and a link without exactly one img leaves
						// the label empty.
						if (operateName_temp.contains("index_24.jpg")) {
							operateName_temp = "预约";
						} else {
							operateName_temp = "报名";
						}
					}

				}

				item.put("operate", operate_temp);
				item.put("operateName", operateName_temp);

				item.put("arrDate", txtDates.get(k).text().replace("[", "").replace("]", ""));
				// abs:href resolves the link against the document's base URI, so the detail screen
				// receives a full URL.
				item.put("arrUrl", element.attr("abs:href"));

				data.add(item);
				j++;
				k += 3;
			}
		}
		return data;

	}

	/**
	 * A null or empty result leaves the current rows and arrays untouched. Otherwise courseList is
	 * cleared and refilled in place, never replaced, because the adapter holds this exact list.
	 * notifyDataSetChanged runs in every case.
	 */
	private void updateListView(ArrayList<HashMap<String, String>> result) {
		if (result != null && result.size() > 0) {
			courseList.clear();
			courseList.addAll(result);
			arrDate.clear();
			arrUrl.clear();
			for (HashMap<String, String> item : result) {
				arrDate.add(item.get("arrDate"));
				arrUrl.add(item.get("arrUrl"));
			}
		}
		courseListAdapter.notifyDataSetChanged();

	}

	public void initListView() {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				Object obj = loadData(false);
				// A String result marks failure, so onPostExecute can tell it apart from the row
				// list with instanceof.
				return obj == null ? "数据加载失败，请重试！" : obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof String) {
					String err = (String) result;
					if (getActivity() != null) { // 已离开本页时不再提示
						Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
					}
				} else
					updateListView((ArrayList<HashMap<String, String>>) result);
				// Runs on both paths, so the list's refresh indicator always ends.
				listView.onRefreshComplete();// 告诉列表已经刷新完毕
			}
		}.execute();
	}

	public void refreshListView() {
		// With no connection, the refresh ends at once with a toast and no task is started.
		if (!isConnect()) {
			Toast.makeText(getActivity(), "您没有打开网络，请打开网络连接!", Toast.LENGTH_SHORT).show();
			listView.onRefreshComplete();// 告诉列表已经刷新完毕
		} else {
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(Void... params) {
					try {
						// Waits one second before loading; if that sleep is interrupted, the
						// exception is only printed and the load still goes ahead.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Object obj = loadData(true);
					return obj == null ? "数据加载失败，请重试！" : obj;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (result instanceof String) {
						String err = (String) result;
						if (getActivity() != null) { // 已离开本页时不再提示
							Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
						}
					} else
						updateListView((ArrayList<HashMap<String, String>>) result);
					listView.onRefreshComplete();
				}
			}.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		instance = this;
		// Loads only while the list is empty, so returning to this screen keeps the rows already
		// shown; a failed or empty load is retried on the next resume.
		if (courseList.size() == 0) {
			initListView();
		}
	}

	private boolean isConnect() {
		boolean result = false;
		try {
			// Any exception here, including a null getActivity() once detached, leaves the result
			// false.
			ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(  Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 当前网络是连接的
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						// 当前所连接的网络可用
						result = true;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, Integer.valueOf(requestCode).toString());
		Log.d(TAG, Integer.valueOf(resultCode).toString());
		// Only resultCode is checked. RESULT_OK applies the same logged-in header as handler
		// message 2, using the userName extra; any other result changes nothing.
		switch (resultCode) {
		case Activity.RESULT_OK:// 登录成功
			TextView txtUserName = (TextView) getActivity().findViewById( R.id.txtUserName);
			txtUserName.setText(data.getStringExtra("userName"));
			getActivity().findViewById(R.id.btnLogin).setVisibility(View.INVISIBLE);
			getActivity().findViewById(R.id.btnLogout).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.btnMyCourse).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void gotoMyCourseActivity() {
		Intent intent = new Intent(getActivity(), MyCourseActivity.class);
		getActivity().startActivity(intent);
	}
}
