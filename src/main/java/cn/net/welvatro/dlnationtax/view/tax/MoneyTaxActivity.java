/*
 * Shows the tax items passed in through the intent's "data" bundle as a list with one checkbox per
 * row. The rows write each tick back into their item maps, and submit() later reads those maps
 * from the same bundle. submit() joins the bundle's form fields with every row's columns, sending
 * each column as a repeated parameter, and posts them through HttpUtils on an AsyncLoader. If the
 * reply page holds exactly two left-aligned cells, a dialog shows them. Its OK button passes a
 * link from the page to MainActivity's handler and closes this screen.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.net.welvatro.android.utils.ActivityUtils.AsyncLoader;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MoneyTaxActivity extends Activity {

	/**
	 * Kept as a field so the row views built in getView stay bound to the taxInfo maps that
	 * submit() reads.
	 */
	SimpleAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tax_money);
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		// The bundle must hold taxNum, userName, userBank, userBankNum, taxInfo and formItems;
		// "message" is optional.
		Bundle data = getIntent().getBundleExtra("data");
		
		((TextView)findViewById(R.id.txtTaxNum)).setText(data.getString("taxNum"));
		((TextView)findViewById(R.id.txtUserName)).setText(data.getString("userName"));
		((TextView)findViewById(R.id.txtUserBank)).setText(data.getString("userBank"));
		((TextView)findViewById(R.id.txtUserBankNum)).setText(data.getString("userBankNum"));

		String message = data.getString("message");
		if ( message!=null && !"".equals(message)) {
			findViewById(R.id.txtMessage).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtMessage)).setText(data.getString("message"));
		} else {
			findViewById(R.id.txtMessage).setVisibility(View.GONE);
		}
		
		ArrayList<HashMap<String, Object>> taxInfo = (ArrayList<HashMap<String, Object>>) data.get("taxInfo");
		
		ListView listView = (ListView)findViewById(R.id.listView1);
		// SimpleAdapter binds a Boolean to a Checkable view, so the "JKQX_checked" value of each
		// item sets its row's checkbox.
		adapter = new SimpleAdapter(this,taxInfo,
				R.layout.tax_money_list_item,
				new String[]{"TABLE_NAME_ZH","SSSQ_Q","SSSQ_Z","qxx","YBTSE", "SJSE", "string_status", "string_flag", "JKQX_checked"},
				new int[]{R.id.TABLE_NAME_ZH,R.id.SSSQ_Q,R.id.SSSQ_Z,R.id.qxx,R.id.YBTSE, R.id.SJSE, R.id.string_status, R.id.string_flag, R.id.JKQX}
		){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView != null) { // 复用的行：先去掉上一项的监听，绑定勾选状态时不写回上一项
					((CheckBox)convertView.findViewById(R.id.JKQX)).setOnCheckedChangeListener(null);
				}
				View v = super.getView(position, convertView, parent);
				// Made final so the listener below writes into this row's own map, not the map of
				// whatever item the recycled view showed before.
				final HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
				Boolean disabled = (Boolean) item.get("boolean_JKQX_disabled");
				v.findViewById(R.id.JKQX).setEnabled(!disabled);
				// 勾选状态写回数据项，提交时读取
				((CheckBox)v.findViewById(R.id.JKQX)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						item.put("JKQX_checked", isChecked);
					}
				});
				String status = (String) item.get("string_status");
				// One particular status string turns green and every other status is blue.
				if ("已扣款".equals(status)) {
					((TextView)v.findViewById(R.id.string_status)).setTextColor(MoneyTaxActivity.this.getResources().getColor(R.color.green));
				} else {
					((TextView)v.findViewById(R.id.string_status)).setTextColor(MoneyTaxActivity.this.getResources().getColor(R.color.blue));
				}
				return v;
			}
		};
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Submit assumes every taxInfo item holds all the columns read below and a Boolean under
	 * "JKQX_checked".
	 */
	private void submit() {
		Map<String,Object> data= new HashMap<String,Object>();
		//注入表單資料
		Bundle bundle = getIntent().getBundleExtra("data");
		HashMap<String, String> formItems = (HashMap<String, String>) bundle.get("formItems");
		data.putAll(formItems);
		
		//注入稅單資料
		TaxInfo tmpTaxInfo = new TaxInfo();
		ArrayList<HashMap<String, Object>> taxInfo = (ArrayList<HashMap<String, Object>>) bundle.get("taxInfo");
		// Each row adds one value to each column's list in row order. JKQX is added only for
		// ticked rows. With rows a, b and c where only b is ticked, PZXH becomes [a, b, c] and
		// JKQX becomes [b].
		for (HashMap<String, Object> item : taxInfo) {
			tmpTaxInfo.put("TABLE_NAME_ZH", item.get("TABLE_NAME_ZH").toString());
			tmpTaxInfo.put("PZXH", item.get("PZXH").toString());
			tmpTaxInfo.put("YZPZXH", item.get("YZPZXH").toString());
			tmpTaxInfo.put("ZSXM_DM", item.get("ZSXM_DM").toString());
			tmpTaxInfo.put("SSSQ_Q", item.get("SSSQ_Q").toString());
			tmpTaxInfo.put("SSSQ_Z", item.get("SSSQ_Z").toString());
			tmpTaxInfo.put("qxx", item.get("qxx").toString());
			tmpTaxInfo.put("YBTSE", item.get("YBTSE").toString());
			tmpTaxInfo.put("SJSE", item.get("SJSE").toString());
			tmpTaxInfo.put("CGBZ", item.get("CGBZ").toString());
			Boolean checked = (Boolean) item.get("JKQX_checked");
			if (checked) {
				tmpTaxInfo.put("JKQX", item.get("JKQX").toString());
			}
		}
		// These keys are put after formItems, so a column name that is also a form field replaces
		// the form value.
		for (Map.Entry<String, ArrayList<String>> e : tmpTaxInfo.getInfo().entrySet()) {
			data.put(e.getKey(), e.getValue().toArray()); // 每行一个值：数组由 HttpUtils 逐个提交
		}
		
		Log.d("MoneyTaxActivity","data : " + data);
		
		new AsyncLoader<Map<String,Object>,String>(this) {

			@Override
			protected String doInBackground(Map<String, Object>... params) {
				Map<String,Object> data = params[0];
				String docString = null;
				try {
					// A failed request is swallowed, so this returns null in place of the page.
					docString = HttpUtils.post("http://wssb.dlntax.gov.cn/etax2006/MainServlet", data, Charset.forName("UTF-8"));
				} catch (IllegalStateException | IOException e) {
				}
				return docString;
			}

			@Override
			protected void display(final String data) {
				// The base URI lets "abs:href" below turn a relative link into a full one.
				final Document doc = Jsoup.parse(data, "http://wssb.dlntax.gov.cn");
				Elements es = doc.select("td[align=left]");
				// Any other reply shows no dialog and leaves the screen open.
				if (es.size() == 2 ) {
					AlertDialog alertDialog = new AlertDialog.Builder(MoneyTaxActivity.this).create();
					// Split on the full-width colon and keep the second piece. For "a：b" the title
					// is "b", and for "a：b：c" it is also "b".
					String title = es.get(0).text().split("：")[1];
					alertDialog.setTitle(title);
					String message = es.get(1).text().split("：")[1];
					alertDialog.setMessage(message);
					// Without cancel and outside-touch, OK is the only way out, so the handler
					// message and finish() always happen together.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Elements.attr returns the attribute of the first matching link.
							String url = doc.select("table[width=400] > tbody > tr[height=30] > td > a").attr("abs:href");
							Handler handler = MainActivity.getHandler();
							Message msg = handler.obtainMessage(MainActivity.DATA_UPDATE,url);
							handler.sendMessage(msg);
							MoneyTaxActivity.this.finish();							
						}
					});
					alertDialog.show();
				}
			}
			
		}.execute(data);
	}
	
	/**
	 * A multimap that keeps every value added under a key, in the order it was added.
	 */
	private static class TaxInfo {
		HashMap<String,ArrayList<String>> info = new HashMap<String, ArrayList<String>>();
		
		public void put(String key, String value) {
			if (!info.containsKey(key)) {
				info.put(key, new ArrayList<String>());
			}
			info.get(key).add(value);
		}
		
		public HashMap<String,ArrayList<String>> getInfo() {
			return info;
		}
	}
}
