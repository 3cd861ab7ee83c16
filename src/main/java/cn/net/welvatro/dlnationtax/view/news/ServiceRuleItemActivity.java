/*
 * Shows one service-rule item picked in ServiceRuleListFragment, which supplies the "id" and
 * "name" extras. If there is no connection, a toast is shown and onCreate returns early. Otherwise
 * an AsyncLoader posts the id as "ywsxid" to the rule server, display parses the response and
 * takes the "#Zoom2" element, and replace restyles it before it is loaded into the WebView. The
 * title view shows the name passed in.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ServiceRuleItemActivity extends Activity {
	private TextView title;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_rule_item);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() { //返回键
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView1);
		Bundle bundle = this.getIntent().getExtras();
		String id = bundle.getString("id");
		String name = bundle.getString("name"); 
		
		// The early return also skips setting the title below, so an offline screen keeps the
		// layout's default title.
		if(!isConnect()){///无网络提示
			Toast.makeText(this, "网络不给力!", Toast.LENGTH_SHORT).show();
			return ;
		}else{
			/**根据id获取网页内容**/
			new ActivityUtils.AsyncLoader<String,String>(this) {

				@Override
				protected String doInBackground(String... params) {
					// Stays null when the post throws; the exception is only printed.
					String docString = null;
					Map<String, Object> data = new HashMap<String, Object>();
					// The id from execute(id) arrives as params[0].
					data.put("ywsxid", params[0]);
					try {
						docString = HttpUtils.post("http://203.0.113.10/bszn/ywsxAction.do", data, Charset.forName("UTF-8"));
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
					Elements e = doc.select("#Zoom2");
					// The base URL is null, so replace must turn relative "upload" links into
					// absolute ones for them to work.
					ServiceRuleItemActivity.this.webView.loadDataWithBaseURL(null, replace(e.toString()),
							"text/html", "UTF-8", null);
				}
				
			}.execute(id);
		}
		title = (TextView) findViewById(R.id.title);
		title.setText(name);
	}
	/**页面内容优化**/
	private String replace(String data) {
		// Order matters: "&nbsp; " and " &nbsp;" must go before the bare "&nbsp;", or the bare
		// pass would leave their plain spaces behind.
		data = data.replaceAll("\ue5d9", "  ");//特殊空格替换
		data = data.replaceAll("&nbsp; ", "");//空格删除
		data = data.replaceAll(" &nbsp;", "");//空格删除
		data = data.replaceAll("&nbsp;", "");//空格删除
		// Each field label is wrapped in a blue span. replaceAll takes a regex, but these labels
		// have no regex metacharacters; the full-width brackets below are not "(" or ")".
		data = data.replaceAll("业务名称", "<span style=\"color:#0066cc;\">业务名称</span>");//颜色
		data = data.replaceAll("纳税服务规范编码", "<span style=\"color:#0066cc;\">纳税服务规范编码</span>");
		data = data.replaceAll("政策依据", "<span style=\"color:#0066cc;\">政策依据</span>");
		data = data.replaceAll("业务描述", "<span style=\"color:#0066cc;\">业务描述</span>");
		data = data.replaceAll("报送资料", "<span style=\"color:#0066cc;\">报送资料</span>");
		data = data.replaceAll("表证单书式样及范本", "<span style=\"color:#0066cc;\">表证单书式样及范本</span>");
		data = data.replaceAll("即办标识", "<span style=\"color:#0066cc;\">即办标识</span>");
		data = data.replaceAll("业务办理时限（基本规范）", "<span style=\"color:#0066cc;\">业务办理时限（基本规范）</span>");
		data = data.replaceAll("服务渠道", "<span style=\"color:#0066cc;\">服务渠道</span>");
		data = data.replaceAll("服务方式", "<span style=\"color:#0066cc;\">服务方式</span>");
		data = data.replaceAll("监督及服务评价电话", "<span style=\"color:#0066cc;\">监督及服务评价电话</span>");
		// Only links starting with "upload" are made absolute; other relative links are left
		// unchanged.
		data = data.replaceAll("href=\"upload", "href=\"http://203.0.113.10/bszn/upload");//超链接替换
		return data;
	}
	/**检测网络**/
	private boolean isConnect() {
		try {
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
			return false;
		}
		return false;
	}

}
