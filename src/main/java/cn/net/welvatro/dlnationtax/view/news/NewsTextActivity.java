/*
 * Shows one news article in a WebView, styled by which tab it came from. onCreate passes the
 * intent extras to initPage, whose background task loads the page at "strUrl" through JsoupHelper.
 * Back on the UI thread, a failed load shows a toast and a loaded document goes to updateView.
 * updateView uses "tabNum" (0 to 3) to choose which CSS selectors fill the title, number and date
 * views and which HTML fragment the WebView renders. isConnect is called only after a failed load,
 * to choose between a "network off" and a "data missing" message.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.JsoupHelper;
import cn.net.welvatro.dlnationtax.R;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NewsTextActivity extends Activity {
	private WebView webView;
	private TextView textTitle;
	private TextView textNum;
	private TextView textDate;
	private Context mContext;
	
	private static final String TAG = "NewsTextActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_text);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		this.webView = (WebView)findViewById(R.id.webView1);
		this.textTitle = (TextView)findViewById(R.id.textTitle);
		this.textNum = (TextView)findViewById(R.id.textNum);
		this.textDate = (TextView)findViewById(R.id.textDate);
		// Shown by default; only tab 3 hides it again in updateView.
		this.textDate.setVisibility(View.VISIBLE);
		// isConnect reads the connectivity service through this context.
		mContext = this.getApplicationContext();
		Bundle bundle = this.getIntent().getExtras();
		initPage(bundle);
	}
	
	private void initPage(Bundle bundle) {
		new AsyncTask<Bundle, Void, Document>() {
			// Written on the worker thread in doInBackground and read in onPostExecute, so the tab
			// number and date travel with the fetched document.
			int tabNum = 0;
			String strDate = "";
			@Override
			protected Document doInBackground(Bundle... params) {
				Bundle bundle = params[0];
				String strUrl = bundle.getString("strUrl");
				tabNum = bundle.getInt("tabNum");
				strDate = bundle.getString("strDate");
				Log.d(TAG, "tabNum: " + tabNum);
				Log.d(TAG, "strDate: " + strDate);
				// A null return is handled in onPostExecute as a failed load.
				return new JsoupHelper(null).loadUrl(strUrl);
			}

			@Override
			protected void onPostExecute(Document result) {
				if (result == null) {
					// The first toast says the network is not turned on; the second says the data
					// does not exist.
					if (!isConnect()) {
						Toast.makeText(NewsTextActivity.this, "您没有打开网络，请打开网络连接!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NewsTextActivity.this, "数据不存在!", Toast.LENGTH_SHORT).show();
					}
				} else {
					updateView(result, tabNum, strDate);
				}
			}
			
		}.execute(bundle);
	}
	
	private void updateView(Document doc, int tabNum, String strDate) {
		if (null != doc) {
			String webHtml = null;
			// Tabs 0 and 2 use the same selectors and differ only in which path prefix is made
			// absolute; tab 1 reads "#Zoom2" and shows the number line; tab 3 takes the 90%-wide
			// tables.
			switch (tabNum){
				case 0:
				{
					textTitle.setText(doc.select(".blue16_35b").text());
					textNum.setVisibility(View.INVISIBLE);
					// The WebView is given a null base URL, so relative links under this prefix
					// would not resolve unless rewritten to absolute ones.
					webHtml = doc.select(".black14_22").toString().replace("/n1057/n1531", "http://www.tax-portal.example/n1057/n1531");
				}
					break;
				case 1:
				{
					textTitle.setText(doc.select("span[style=font-size: medium]").text());
					textNum.setVisibility(View.VISIBLE);
					textNum.setText(doc.select(".font_xx").text());
					webHtml = doc.select("#Zoom2").toString();
				}
					break;
				case 2:
				{
					textTitle.setText(doc.select(".blue16_35b").text());
					textNum.setVisibility(View.INVISIBLE);
					webHtml = doc.select(".black14_22").toString().replace("/n1057/n4173", "http://www.tax-portal.example/n1057/n4173");
				}
					break;
				case 3:
				{
					Elements elements = doc.select("table[width=90%]");
					textNum.setVisibility(View.INVISIBLE);
					textDate.setVisibility(View.INVISIBLE);
					// Widens the extracted tables to fill the screen: 90% becomes 100%, and a
					// width of 90 becomes 120.
					webHtml = elements.toString()
							.replace("width=\"90%\"", "width=\"100%\"")
							.replace("width=\"90\"", "width=\"120\"");
				}
					break;
				default:
					break;
			}
			// Runs for every tab, including tab 3, whose date view is hidden.
			textDate.setText(strDate);
			// Two specific characters are replaced by char 0 before the HTML is rendered.
			webHtml = webHtml.replace((char)57348, (char)0)
			.replace((char)57347, (char)0);
			webView.loadDataWithBaseURL(null, webHtml, "text/html", "UTF-8", null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means the activity shows no options menu.
		return false;
	}
	
	/**
	 * 检测网络
	 */
	private boolean isConnect() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure while asking for the connection state counts as offline.
			return false;
		}
		return false;
	}
}
