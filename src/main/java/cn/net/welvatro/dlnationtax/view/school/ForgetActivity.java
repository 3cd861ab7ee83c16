/*
 * Lets a user request a password reset. The submit button reads the login name, mobile and tax
 * number fields and posts them, with method findPassword, on a background loader. The reply is
 * acted on only when it contains dataStore=. Its wrapper is then stripped and the message shown,
 * either in a dialog whose OK closes the screen when it reports a successful reset, or otherwise
 * as a toast.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ForgetActivity extends Activity {
	private static String TAG = "School_ForgetActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_forget);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forget();
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	public void forget() {
		// Built on the UI thread before the loader starts, so the field values are the ones
		// present at the moment of the tap.
		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("method", "findPassword");
		data.put("personLogin",
				((EditText) findViewById(R.id.ediLoginName)).getText()
						.toString());
		data.put("personMobile",
				((EditText) findViewById(R.id.ediTelNum)).getText()
						.toString());
		data.put("personTaxnum",
				((EditText) findViewById(R.id.ediTaxnum)).getText()
						.toString());

		ActivityUtils.AsyncLoader<Map<String, Object>, String> forgetLoader = new ActivityUtils.AsyncLoader<Map<String, Object>, String>(
				this) {
			@Override
			protected void display(String data) { // 执行在UI线程中
				// Replies without dataStore= are ignored with no message. The strip turns
				// dataStore=["msg"] into msg, removing every occurrence of each marker.
				if (data.contains("dataStore=")) {
					data = data.replace("dataStore=[\"", "").replace("\"]", "");
					if (data.contains("密码重置成功")) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								ForgetActivity.this).create();
						alertDialog.setMessage(data);
						// Touching outside does not dismiss the dialog, so the activity closes
						// only through OK.
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								});
						alertDialog.show();

					} else {
						Toast.makeText(this.context, data, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			@Override
			protected String doInBackground(Map<String, Object>... params) { // 执行在非UI线程中
				Map<String, Object> data = params[0];
				String docString = null;
				try {
					docString = HttpUtils.post(
							"http://203.0.113.10:8280/taxsch/personAction.do",
							data, Charset.forName("UTF-8"));
				} catch (IllegalStateException e) {
					// Failures are only printed, and the loader receives null as the reply.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return docString;
			}
		};

		forgetLoader.execute(data);
	}

}
