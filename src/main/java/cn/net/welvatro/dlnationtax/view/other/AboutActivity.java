/*
 * Shows the static about layout that describes the app's features, with a back button that
 * finishes the screen.
 */
package cn.net.welvatro.dlnationtax.view.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.net.welvatro.dlnationtax.R;

/**
 * 全局概要（软件功能介绍）页面
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
