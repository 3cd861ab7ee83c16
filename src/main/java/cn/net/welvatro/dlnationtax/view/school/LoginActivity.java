/*
 * Signs a user in to the tax school site. Each time the screen resumes, it clears the three inputs
 * and fetches a fresh verification-code image in the background. The login button posts the user
 * name, password and typed code as a form, and the reply page is parsed with Jsoup. A logout link
 * in the reply means the session is signed in: the user name goes to CourseListFragment.login and
 * the screen closes. Otherwise the server's message is shown and the password and code fields are
 * cleared.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LoginActivity extends Activity {

	private static String TAG = "School_" + LoginActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_login);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				login();
			}
		});

		findViewById(R.id.btnSignUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.btnForget).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, ForgetActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		((EditText) findViewById(R.id.txtUserName)).setText("");
		((EditText) findViewById(R.id.txtPassword)).setText("");
		((EditText) findViewById(R.id.txtJymValue)).setText("");

		// The image is fetched off the main thread because getImageBitmap does network I/O.
		// onPostExecute runs on the UI thread, so setting the view there is allowed. A null bitmap
		// after an I/O error leaves the view empty.
		final ImageView jymImage = (ImageView) findViewById(R.id.jymImage);
		// 校验码图在后台读取，读到后显示
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getImageBitmap("http://203.0.113.10:8280/taxsch/image.jsp");
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				jymImage.setImageBitmap(bitmap);
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * Runs on the background thread started from onResume and returns the decoded image, or null
	 * when decoding fails or an IOException is logged. An IllegalStateException instead shows a
	 * dialog whose only button closes the activity, so the user can't stay on a screen without a
	 * code.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bitmap = null;
		try {
			InputStream in = HttpUtils.getInputStream(url);
			BufferedInputStream bis = new BufferedInputStream(in);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			in.close();
		} catch (IllegalStateException e) {
			runOnUiThread(new Runnable() { // 对话框在UI线程中显示
				public void run() {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
					String message = "校验码读取失败，请重试！";
					alertDialog.setMessage(message);
					// Both flags stop dismissal by an outside touch or the back key, so OK is the
					// only way out.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LoginActivity.this.finish();
						}
					});
					alertDialog.show();
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "Error getting bitmap", e);
		}
		return bitmap;
	}

	/**
	 * Builds the form from the current field text on the UI thread, then posts it in the
	 * background. The keys are the server's form parameter names, and flag is sent empty.
	 */
	public void login() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("flag", "");
		data.put("userLoginname", ((EditText) findViewById(R.id.txtUserName)).getText().toString());
		data.put("userPassword", ((EditText) findViewById(R.id.txtPassword)).getText().toString());
		data.put("inputrand", ((EditText) findViewById(R.id.txtJymValue)).getText().toString());

		new ActivityUtils.AsyncLoader<Map<String, Object>, String>(this) {
			@Override
			protected void display(String data) {
				Document doc = Jsoup.parse(data);
				// A link to the logout action only appears on a signed-in page, so its presence is
				// the success test.
				Elements es = doc.select("a[href=Loginout.do]");
				if (es.size() > 0) {
					// The user name is read again from the field, so it matches what was posted
					// unless it was edited while the request ran.
					CourseListFragment.login(((EditText) findViewById(R.id.txtUserName)).getText().toString());
					finish();
				} else {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
					alertDialog.setTitle("登录失败！");
					// The failure text comes from the page's span with id message; if there is
					// none, text() gives an empty message.
					String message = doc.select("span[id=message]").text();
					alertDialog.setMessage(message);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((EditText) findViewById(R.id.txtPassword)).setText("");
							((EditText) findViewById(R.id.txtJymValue)).setText("");
						}
					});
					alertDialog.show();
				}
			}

			@Override
			protected String doInBackground(Map<String, Object>... params) {
				Map<String, Object> data = params[0];
				String docString = null;
				try {
					// The login form is posted in GBK, so the values are encoded with that
					// charset. Either exception leaves docString null.
					docString = HttpUtils.post("http://203.0.113.10:8280/taxsch/Certification.do", data, Charset.forName("GBK"));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				return docString;
			}
		}.execute(data);
	}

}
