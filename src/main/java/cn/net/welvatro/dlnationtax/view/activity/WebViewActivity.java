/*
 * Displays the page named by the "url" extra in an embedded WebView with JavaScript enabled. When
 * the "back" extra is true, the back key steps through the WebView's history and closes the screen
 * only once there is nothing left to go back to; otherwise back closes it at once.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.net.welvatro.dlnationtax.R;

/**
 * 网页显示页面
 * 
 * 参数 "url" 为要打开的网址；参数 "back" 为 true 时，返回键先在网页历史中后退，退到头再关闭页面。
 */
public class WebViewActivity extends Activity {
	private WebView webView;
	private boolean back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Defaults to false, so callers must opt in to history navigation.
		back = getIntent().getBooleanExtra("back", false);
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面内打开，不跳转到浏览器
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (back && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
