/*
 * Binds each course row map to a list item showing title, date, and either a status label or a
 * sign-up button. Tapping the button passes the row's operate value to signUp, which sends a
 * registration request off the UI thread. Its HTML reply either opens LoginActivity, when it
 * contains a login form, or is shown as a toast. Tapping elsewhere on the row opens
 * NewsTextActivity with the row's arrDate and arrUrl; that tap is caught by a GestureDetector, not
 * a click listener.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.news.NewsTextActivity;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CourseListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied: the owning fragment changes this same list in place and then
	 * calls notifyDataSetChanged, so getCount and getItem always read its current contents.
	 */
	private List<Map<String, String>> objects;

	public CourseListAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.objects = data;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row keeps the visibility and listeners of the item it showed before, which is
		// why both branches below set every view's visibility explicitly.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.school_course_list_item, parent, false);
		}

		final Map<String, String> data = (Map<String, String>) getItem(position);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(data.get("title"));

		TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
		txtDate.setText(data.get("date"));
		String status = data.get("status");
		// A non-empty status hides the button, and INVISIBLE still reserves its space so rows stay
		// aligned; a null or empty status shows the button labelled with operateName. The fragment
		// stores the text of the action cell as status, so a cell that holds only an image link
		// gives empty text and therefore the button.
		if (status != null && !"".equals(status)) {
			TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
			txtStatus.setVisibility(View.VISIBLE);
			txtStatus.setText(status);
			Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
			btnSubmit.setVisibility(View.INVISIBLE);
		} else {
			TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
			txtStatus.setVisibility(View.INVISIBLE);
			Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
			btnSubmit.setVisibility(View.VISIBLE);
			btnSubmit.setText(data.get("operateName"));
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// data is a final captured per bind, so the listener set on a recycled view
					// always sends the id of the row it now shows.
					signUp(data.get("operate"));
				}
			});
		}
		// 空的点击监听
		view.setOnClickListener(new View.OnClickListener() {
			// The body does nothing; registering the listener makes the row clickable, so its own
			// onTouchEvent consumes ACTION_DOWN after the touch listener returns false for it.
			// Without that, the row would not receive the rest of the gesture and onSingleTapUp
			// would never fire.
			@Override
			public void onClick(View v) {
			}
		});
		// 手动处理点击事件
		final GestureDetector detector = new GestureDetector(context,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {

						// A single tap opens the detail screen with the row's date and absolute
						// link, plus the constant tabNum 3.
						Intent intent = new Intent(context,
								NewsTextActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("strDate", data.get("arrDate")); // 压入字符串类型值
						bundle.putString("strUrl", data.get("arrUrl"));
						bundle.putInt("tabNum", 3);
						intent.putExtras(bundle);
						context.startActivity(intent);

						// The false result goes back through onTouch, so the view's own clickable
						// handling, including the empty click listener above, also runs for this
						// event.
						return false;
					}

				});

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch passes through the detector first; a false result falls through to
				// the view's own touch handling.
				return detector.onTouchEvent(event);
			}
		});
		return view;
	}

	/**
	 * courseId is the operate value parsed from the row's onclick attribute; it is appended as the
	 * classId query value without encoding.
	 */
	private void signUp(final String courseId) {

		ActivityUtils.AsyncLoader<String, String> signUpLoader = new ActivityUtils.AsyncLoader<String, String>(
				context) {
			@Override
			protected void display(String data) { // 执行在UI线程中
				// A reply containing a form named loginForm opens LoginActivity; otherwise the
				// text of the first center element is toasted, and a reply with neither shows
				// nothing.
				Document doc = Jsoup.parse(data);
				Elements loginbody = doc.select("form[name=loginForm]");
				if (loginbody != null && loginbody.size() > 0) {
					Intent intent = new Intent(this.context, LoginActivity.class);
					context.startActivity(intent);
				}else{
					Elements elements = doc.select("center");
					if (elements != null && elements.size() > 0) {
						String text = elements.get(0).text();
						Toast.makeText(context, text, Toast.LENGTH_LONG ).show();
					}
				}
			}

			@Override
			protected String doInBackground(String... params) { // 执行在非UI线程中
				String docString = null;
				try {
					docString = HttpUtils.getString(
							"http://203.0.113.10:8280/taxsch/application/registAction.do?method=create&classId="
									+ params[0], null, Charset.forName("UTF-8"));
				} catch (IllegalStateException e) {
					// Failures are only printed, and the null docString is returned.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return docString;
			}
		};

		signUpLoader.execute(courseId);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id, so the position is used as the id.
		return position;
	}

}
