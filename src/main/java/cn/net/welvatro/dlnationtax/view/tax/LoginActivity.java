/*
 * Logs a user into a tax web service and turns the pages it returns into data for MainActivity. On
 * each resume, showJym loads a verification-code image in the background. login posts the tax
 * code, password and typed code, then sends a message to handler based on the returned page's
 * title. Message 0x01 shows the server's error text, clears the code field and fetches a new
 * image. Message 0x02 calls gotoMainPage, which requests the information page with the same
 * credentials, scrapes table cells and script lines into a Bundle, starts MainActivity with it and
 * clears the fields.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	
	private static String TAG = "LoginActivity";
	
	/**
	 * login's display posts here, so the toast, field clearing and navigation run on the thread
	 * that owns this Handler; 0x01 carries the error text in obj, 0x02 carries nothing.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x01:
				Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				((EditText)findViewById(R.id.jymValue)).setText("");
				showJym();
				break;
			case 0x02:
				gotoMainPage();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tax_login);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageView jymImage = (ImageView)findViewById(R.id.jymImage);
		// Both specs pass size 0 because UNSPECIFIED ignores the size and lets the view measure
		// itself without limits before the image arrives.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
		jymImage.measure(widthMeasureSpec, heightMeasureSpec);
		showJym();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	

	// 校验码图在后台读取，读到后显示
	private void showJym() {
		final ImageView jymImage = (ImageView)findViewById(R.id.jymImage);
		// The network read stays in doInBackground; onPostExecute sets the result on the main
		// thread, and that result is null when decoding or reading failed.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getImageBitmap(URL_JYM);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				jymImage.setImageBitmap(bm);
			}
		}.execute();
	}

	/**
	 * Returns the decoded bitmap, or null on failure. It runs on the background thread, so the
	 * IllegalStateException dialog is moved to the UI thread. That dialog cannot be dismissed
	 * except by OK, which finishes the activity, while an IOException is only logged.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
		    InputStream is = HttpUtils.getInputStream(url);
		    BufferedInputStream bis = new BufferedInputStream(is);
		    bm = BitmapFactory.decodeStream(bis);
		    bis.close();
		    is.close();
		} catch (IllegalStateException e) {
			runOnUiThread(new Runnable() { // 对话框在UI线程中显示
				public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
					String message = "校验码读取失败，请重试！";
					alertDialog.setMessage(message);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				              new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	finish();
				                }
				              });
					alertDialog.show();
				}
			});
		} catch (IOException e) {
		    Log.e(TAG, "Error getting bitmap", e);
		}
		return bm;
	}

	/**
	 * Form fields for the login servlet: FIRSTLOGIN YES plus TABLE_ACTION validate on TABLE_NAME
	 * LOGIN, with the typed code under JYM and the tax code under NSRSBH.
	 */
	public void login() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("FIRSTLOGIN", "YES");
		data.put("JYM", ((EditText)findViewById(R.id.jymValue)).getText().toString());
		data.put("LOGIN_TYPE", "0");
		data.put("NSRSBH", ((EditText)findViewById(R.id.taxCode)).getText().toString());
		data.put("PASSWORD", ((EditText)findViewById(R.id.password)).getText().toString());
		data.put("TABLE_ACTION", "validate");
		data.put("TABLE_NAME", "LOGIN");
		
		new ActivityUtils.AsyncLoader<Map<String, Object>, String>(this) {
			@Override
			protected String doInBackground(Map<String, Object>... params) {
				Map<String, Object> data = params[0];
				String docString = null;
				try {
					// The form is posted as GBK, and any exception is printed and leaves docString
					// null.
					docString = HttpUtils.post(LoginActivity.URL_LOGIN, data, Charset.forName("GBK"));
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
				// This title marks the result page that carries a message instead of the logged-in
				// page, so the message text is extracted and the captcha is reset.
				if ("返回结果".equals(doc.title())) {
					String result = "";
					// 检查结果
					Elements es = doc.select("td[align=left]");
					// The message must be the second of exactly two left-aligned cells. Text after
					// the full-width colon is kept, so "X：wrong code" gives "wrong code"; with no
					// colon or with several, the whole text is kept. With any other cell count the
					// toast is empty.
					if (es.size() == 2) {
						result += es.get(1).text().replace("&nbsp;", "").trim();
						String[] tmp = result.split("：");
						if (tmp.length == 2) {
							result = tmp[1];
						}
						result = result.replace("\r\n", "");
					}
					Message msg = new Message();
					msg.what = 0x01;
					msg.obj = result;
					handler.sendMessage(msg);
				}
				// This title means the login was accepted, so the second request for account data
				// follows.
				if ("我的办税大厅".equals(doc.title())) {
					Message msg = new Message();
					msg.what = 0x02;
					handler.sendMessage(msg);
				}
			}
		}.execute(data);
	}

	public void reset() {
		((EditText)findViewById(R.id.taxCode)).setText("");
		((EditText)findViewById(R.id.password)).setText("");
		((EditText)findViewById(R.id.jymValue)).setText("");
	}

	/**
	 * Same credentials, but with FIRSTLOGIN NO and TABLE_ACTION display on INFORMATION, sent as a
	 * GET. The millisecond timestamp makes each request's parameters differ.
	 */
	public void gotoMainPage() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("FIRSTLOGIN", "NO");
		data.put("NSRSBH", ((EditText)findViewById(R.id.taxCode)).getText().toString());
		data.put("PASSWORD", ((EditText)findViewById(R.id.password)).getText().toString());
		data.put("TABLE_ACTION", "display");
		data.put("TABLE_NAME", "INFORMATION");
		data.put("timestamp", Calendar.getInstance().getTimeInMillis());
		
		new ActivityUtils.AsyncLoader<Map<String, Object>, String>(this) {
			@Override
			protected String doInBackground(Map<String, Object>... params) {
				Map<String, Object> data = params[0];
				
				String docString = null;
				try {
					docString = HttpUtils.getString(LoginActivity.URL_FOR_DATA, data, Charset.forName("GBK"));
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return docString;
			}
			@Override
			protected void display(String data) {
				// Passing the base URL lets Jsoup resolve relative links in the page.
				Document document = Jsoup.parse(data, LoginActivity.URL_FOR_DATA);
				Elements es = document.select("table[width=355]  > tbody");
								
				Bundle out = new Bundle();

				// Titles and values are told apart only by cell background colour and are paired
				// by position. The first nine values map in order to fixed Bundle keys, and only
				// when at least nine titles exist.
				Elements esTitle = es.select("tr > td[bgcolor=CED7D6]");
				Elements esValue = es.select("tr > td[bgcolor=E3ECEB]");
				if (esTitle.size() >= 9) {
					out.putString("taxCode", esValue.get(0).text().trim().replace("　", ""));
					out.putString("companyName", esValue.get(1).text().trim().replace("　", ""));
					out.putString("managerName", esValue.get(2).text().trim().replace("　", ""));
					out.putString("business", esValue.get(3).text().trim().replace("　", ""));
					out.putString("taxStatus", esValue.get(4).text().trim().replace("　", ""));
					out.putString("accountManager", esValue.get(5).text().trim().replace("　", ""));
					out.putString("companyType", esValue.get(6).text().trim().replace("　", ""));
					out.putString("managementUnit", esValue.get(7).text().trim().replace("　", ""));
					out.putString("registDate", esValue.get(8).text().trim().replace("　", ""));
				}

				// Menu item URLs are read from the page's script lines
				if (esTitle.size() >= 10 && esTitle.get(9).text().replace("　", "").equals("小规模")) {
					try {
						BufferedReader br = new BufferedReader(new StringReader(data));
						String line = "";
						String url;
						int startIndex, endIndex;
						while ((line = br.readLine()) != null) {

							if (line.contains("fw_menu_5.addMenuItem")) {
								// The URL is the text between the first two single quotes,
								// prefixed with HOST. For example,
								// "fw_menu_5.addMenuItem('/a/initial.do'" yields HOST +
								// "/a/initial.do", and status "init" if the line carries the
								// matching label. Lines lacking either quote are skipped.
								startIndex = line.indexOf("'");
								if (startIndex == -1)
									continue;
								endIndex = line.indexOf("'", startIndex + 1);
								if (endIndex == -1) 
									continue;
								url = LoginActivity.HOST + line.substring(startIndex + 1, endIndex);
								if (line.contains("小规模纳税")) {
									// Checks run in order: a URL containing both "initial" and
									// "edit" counts as init, and one matching none leaves the
									// status unset while the URL is still stored.
									if (url.contains("initial")) {
										out.putString("taxSmallStatus", "init");
									} else if (url.contains("edit")) {
										out.putString("taxSmallStatus", "edit");
									} else if (url.contains("display")) {
										out.putString("taxSmallStatus", "disp");
									}
									out.putString("taxSmallUrl", url);
								} else if (line.contains("正式申报")) {
									out.putString("taxSmallSubmitUrl", url);
								}
							}
							
							// A continue in the fw_menu_5 block skips this check for the same
							// line, which is harmless because one line names only one menu.
							if (esTitle.size() >= 11 && line.contains("fw_menu_9.addMenuItem")) {
								startIndex = line.indexOf("'");
								if (startIndex == -1)
									continue;
								endIndex = line.indexOf("'", startIndex + 1);
								if (endIndex == -1) 
									continue;
								url = LoginActivity.HOST + line.substring(startIndex + 1, endIndex);
								if (line.contains("企业所得税月（季）度纳税申报表（B类）")) {
									if (url.contains("initial")) {
										out.putString("taxBtypeStatus", "init");
									} else if (url.contains("edit")) {
										out.putString("taxBtypeStatus", "edit");
									} else if (url.contains("display")) {
										out.putString("taxBtypeStatus", "disp");
									}
									out.putString("taxBtypeUrl", url);
								} else if (line.contains("正式申报")) {
									out.putString("taxBtypeSubmitUrl", url);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// This pass runs for every account type. A later matching line overwrites an
				// earlier one, since putString replaces the key.
				try {
					BufferedReader br = new BufferedReader(new StringReader(data));
					String line = "";
					while ((line = br.readLine()) != null) {
						if (line.contains("fw_menu_6.addMenuItem")) {
							int startIndex = line.indexOf("'");
							if (startIndex == -1) {
								continue;
							}
							int endIndex = line.indexOf("'", startIndex + 1);
							if (endIndex == -1) {
								continue;
							}
							String url = LoginActivity.HOST + line.substring(startIndex + 1, endIndex);
							// Lines naming 扣款查询 also contain 扣款, so they are excluded explicitly.
							if (line.contains("扣款") && !line.contains("扣款查询")) { // 扣款申报
								out.putString("taxMoneySubmitUrl", url);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The Bundle travels under the "data" extra, and the fields are cleared only after
				// the start request is made.
				Intent intent = new Intent(getContext(), MainActivity.class);
				intent.putExtra("data", out);
				getContext().startActivity(intent);
				reset();
			}
		}.execute(data);
	}
	
	/**
	 * URL_LOGIN and URL_FOR_DATA are the same servlet; the two calls differ only by POST versus
	 * GET and by their parameters.
	 */
	private final static String HOST = "http://wssb.dlntax.gov.cn";
	private final static String URL_JYM = LoginActivity.HOST + "/etax2006/public/jsp/random.jsp";
	private final static String URL_LOGIN = LoginActivity.HOST + "/etax2006/MainServlet";
	private final static String URL_FOR_DATA = LoginActivity.HOST + "/etax2006/MainServlet";

}
