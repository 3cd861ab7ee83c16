/*
 * Registers a new account. The submit button first runs valid, which checks the fields in order
 * and stops at the first problem with a short toast; only then does it call signUp. signUp posts
 * every field and both spinner choices as a create form. A center element in the reply counts as
 * success: a toast appears and the screen closes a second later, returning to login. Any other
 * reply shows a failure dialog that clears both password fields.
 */
package cn.net.welvatro.dlnationtax.view.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SignUpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_sign_up);
		
		//点击后返回
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		//点击提交后验证表单是否有效
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(valid()){
					signUp();
				}
			}
		});
	}
	
	//验证表单是否有效(非空、用户名格式)
	private boolean valid(){
		// The pattern accepts 1 to 50 ASCII letters or digits and nothing else. For example,
		// "abc123" passes, while "abc_1", a Chinese name or 51 characters fail.
		Pattern pattern = Pattern.compile("(^[A-Za-z0-9]{1,50}$)");
		String ediLoginName = ((EditText) findViewById(R.id.ediLoginName)).getText().toString();
		// Empty is tested first so that it gets its own message rather than the format one.
		if ("".equals(ediLoginName)) {
			Toast.makeText(this, "用户名不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}else{
			Matcher matcher = pattern.matcher(ediLoginName);
			if(!matcher.matches()){
				Toast.makeText(this, "用户名只能为字母或数字，且长度不能超过50位。", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Passwords, real name, phone and taxpayer number only need to be non-empty; email,
		// company and address are not checked.
		if ("".equals(((EditText) findViewById(R.id.ediPassword)).getText().toString())) {
			Toast.makeText(this, "密码不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(((EditText) findViewById(R.id.ediPassworda)).getText().toString())) {
			Toast.makeText(this, "重复密码不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(((EditText) findViewById(R.id.ediRealName)).getText().toString())) {
			Toast.makeText(this, "真实名称不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(((EditText) findViewById(R.id.ediTelNum)).getText().toString())) {
			Toast.makeText(this, "电话号码不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(((EditText) findViewById(R.id.ediTaxnum)).getText().toString())) {
			Toast.makeText(this, "纳税人识别号不能为空。", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	//注册
	public void signUp() {
		// The keys are the server's form parameter names, and method=create selects the
		// registration action.
		Map<String, Object> data = new HashMap<String, Object>();
		
		data.put("method", "create");
		data.put("personLogin", ((EditText) findViewById(R.id.ediLoginName)).getText().toString());
		data.put("personPassword", ((EditText) findViewById(R.id.ediPassword)).getText().toString());
		data.put("personPassworda", ((EditText) findViewById(R.id.ediPassworda)).getText().toString());
		data.put("personName", ((EditText) findViewById(R.id.ediRealName)).getText().toString());
		data.put("personMobile", ((EditText) findViewById(R.id.ediTelNum)).getText().toString());
		data.put("personTaxnum", ((EditText) findViewById(R.id.ediTaxnum)).getText().toString());
		// Spinner values are the selected items' text, so each spinner needs a selection.
		data.put("personVocation", ((Spinner) findViewById(R.id.spnVocation)).getSelectedItem().toString());
		data.put("personCity", ((Spinner) findViewById(R.id.spnCity)).getSelectedItem().toString());
		data.put("personEmail", ((EditText) findViewById(R.id.ediEmail)).getText().toString());
		data.put("personCompany", ((EditText) findViewById(R.id.ediCompany)).getText().toString());
		data.put("personAddress", ((EditText) findViewById(R.id.ediAddress)).getText().toString());
		
		new ActivityUtils.AsyncLoader<Map<String, Object>, String>(this) {
			@Override
			protected void display(String data) {
				Document doc = Jsoup.parse(data);
				//获取center元素，如果存在则注册成功，否则注册失败
				Elements e = doc.select("center");
				// Success is judged only by a center element in the reply page.
				if(e != null && e.size()>0){
					Toast.makeText(this.context, "注册成功！", Toast.LENGTH_LONG).show();
					
					//延迟1秒返回到登录页面
					new Handler().postDelayed(new Runnable() {
				         public void run() {
				        	 finish();
				         }
				    }, 1000);
				}else{
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
					
					alertDialog.setMessage("注册失败！");
					alertDialog.setCanceledOnTouchOutside(false);
					// Only the passwords are cleared, so the other entries are kept for a retry.
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							((EditText) findViewById(R.id.ediPassword)).setText("");
							((EditText) findViewById(R.id.ediPassworda)).setText("");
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
					// Registration is posted in UTF-8, unlike the GBK login form. On either
					// exception the stack trace is printed and null is returned.
					docString = HttpUtils.post("http://203.0.113.10:8280/taxsch/personAction.do", data, Charset.forName("UTF-8"));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return docString;
			}
		}.execute(data);
	}

}
