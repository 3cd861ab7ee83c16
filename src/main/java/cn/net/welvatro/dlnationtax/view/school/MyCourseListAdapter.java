/*
 * Binds each course-row map built by MyCourseActivity to a recycled list item that shows a title,
 * a date/school/status line and an optional action button. When the action is a cancel, the button
 * requests the row's link relative to the application path. If the reply holds a login form, a
 * notice appears and then the hosting activity closes. If it holds a center element,
 * MyCourseActivity.getMyCourseData reloads the list, so the context must be a MyCourseActivity.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyCourseListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backed by the activity's list rather than a copy, so changes there show after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> objects;

	public MyCourseListAdapter(Context context, List<Map<String, String>> objects) {
		super();
		this.context = context;
		this.objects = objects;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// Inflate only when no recycled view is given. Every widget below is reset each time
		// because a recycled row keeps the previous item's state.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.school_my_course_list_item, parent, false);
		}
		final Map<String, String> data = (Map<String, String>) this.getItem(position);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(data.get("courseName"));
		
		TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
		txtDate.setText(data.get("time") + " " + data.get("schoolName") + " " + data.get("status"));
		
		TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
		// INVISIBLE hides the status view but keeps its space in the layout.
		txtStatus.setVisibility(View.INVISIBLE);
				
		//获取operate状态
		final String operate = data.get("operate");
		final String operateName = data.get("operateName");
		
		//获取操作按钮
		Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		
		//如果操作为空
		if(operate == null || "".equals(operate)){
			btnSubmit.setVisibility(View.INVISIBLE);
		}else{
			btnSubmit.setText(operateName);
			btnSubmit.setVisibility(View.VISIBLE);
			//如果是取消
			if(operateName.contains("取消")){
				btnSubmit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						cancelCourse(operate);
					}
				});
			}else{
				btnSubmit.setOnClickListener(null); //复用的行：去掉上一项的取消
			}
		}

		return view;
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is rebuilt.
		return position;
	}
	
	//取消课程
	private void cancelCourse(String url) {
		new ActivityUtils.AsyncLoader<String, String>(context) {
			@Override
			protected String doInBackground(String... params) {
				// The href scraped from the page is relative, so it is joined to the application
				// path.
				String url = "http://203.0.113.10:8280/taxsch/application/" + params[0];
				String docString = null;
				try {
					docString = HttpUtils.getString(url, null, Charset.forName("UTF-8"));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return docString;
			}
			@Override
			protected void display(String data) {
				Document doc = Jsoup.parse(data);
				//获取登录表单
				Elements loginForm = doc.select("form[name=loginForm]");
				// A login form in the reply means the session isn't signed in; pressing OK closes
				// the hosting activity.
				if (loginForm != null && loginForm.size() > 0) {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("未登录");
					String message = "请先登录再进行其它操作";
					alertDialog.setMessage(message);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Activity)context).finish();
						}
					});
					alertDialog.show();
				} else {					
					//判断是否成功,获取center元素，存在则调用我的选课列表方法
					Elements e = doc.select("center");
					// A center element is taken as success, and the list is fetched again so the
					// cancelled row updates.
					if (e != null && e.size() > 0) {
						((MyCourseActivity)context).getMyCourseData();
					}
				}
			}
		}.execute(url);
	}
}
