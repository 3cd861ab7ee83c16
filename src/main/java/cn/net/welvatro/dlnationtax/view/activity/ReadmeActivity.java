/*
 * Shows the explanatory readme screen with a back button that closes it. When the screen is
 * started with an "init" string extra, it also shows a continue button that opens
 * CreatePasswordActivity and finishes this screen; otherwise that button is hidden.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.net.welvatro.dlnationtax.R;

/**
 * 身份认证业务流程说明页面
 * 
 * 带 "init" 参数启动时（首次使用）显示“继续”按钮，点击后进入密码设置页面。
 */
public class ReadmeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readme);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View continueButton = findViewById(R.id.btn_continue);
		// Any non-null value counts, including an empty string.
		if (getIntent().getStringExtra("init") != null) {
			continueButton.setVisibility(View.VISIBLE);
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 进入密码设置页面，说明页面不再保留
					startActivity(new Intent(ReadmeActivity.this, CreatePasswordActivity.class));
					finish();
				}
			});
		} else {
			continueButton.setVisibility(View.GONE);
		}
	}
}
