/*
 * Shows the stored authorization entries and adds new ones from a scanned QR code. The entry point
 * is showAuthList: a background loader reads the stored codes with the given password, then opens
 * this activity with the password and the codes as extras. onCreate parses each code into an
 * AuthBean for the adapter. A scan result is decoded and rejected if it already carries a SIM
 * code; otherwise it gets this device's id, replaces the entry with the same tax code, is saved
 * through writeItem and is shown as a QR. Back, by button or key, returns to the password screen.
 */
package cn.net.welvatro.dlnationtax.view.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.entity.RegisterTransferObject;
import cn.net.welvatro.dlnationtax.business.service.CodeService;
import cn.net.welvatro.dlnationtax.business.service.FileService;
import cn.net.welvatro.dlnationtax.business.service.impl.DefaultFileService;
import cn.net.welvatro.dlnationtax.business.service.impl.NationTaxService;
import cn.net.welvatro.dlnationtax.business.utils.TelephoneUtils;
import cn.net.welvatro.dlnationtax.view.activity.PasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.ShowQRActivity;

import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限列表界面
 */
public class AuthListActivity extends Activity {

	private AuthListAdapter adapter;

	private FileService fileService;

	private CodeService codeService;

	/**
	 * Reads the codes off the main thread, then launches the list activity from display with the
	 * password and whatever codes were read.
	 */
	private static class AuthListActivityLoader  extends ActivityUtils.AsyncLoader<Void, List<String>>{

		private FileService service;

		private String password;

		private AuthListActivityLoader(Context context, FileService service, String password) {
			super(context);
			this.service = service;
			this.password = password;
		}

		@Override
		protected void display(List<String> data) {
			Intent intent = new Intent(this.getContext(), AuthListActivity.class);
			intent.putExtra("password", password);
			// When there are no codes, the "data" extra is left out, so onCreate gets a null array
			// and builds an empty list.
			if(data.size() != 0){
				String[] tmp = new String[data.size()];
				intent.putExtra("data", data.toArray(tmp));
			}
			this.getContext().startActivity(intent);
		}

		@Override
		protected List<String> doInBackground(Void... arg0) {
			String[] tmp = service.readCodes(password);
			List<String> out;
			// A null result from readCodes becomes an empty list, so display never receives null.
			if(tmp == null){
				out = new ArrayList<String>();
			}else{
				out = new ArrayList<String>();
				for(String item : tmp){
					out.add(item);
				}
			}
			return out;
		}

	}

	public static void showAuthList(Context context, FileService service, String password){
		new AuthListActivityLoader(context, service, password).execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.auth_list);

		codeService = new NationTaxService();
		fileService = new DefaultFileService(this);

		ListView listView = (ListView) findViewById(R.id.authList);
		// getExtras must not be null here; the loader always puts "password", so a launch through
		// showAuthList meets this.
		String[] datas = this.getIntent().getExtras().getStringArray("data");
		List<AuthListAdapter.AuthBean> items = new ArrayList<AuthListAdapter.AuthBean>();
		if(datas != null){
			for(int i = 0; i < datas.length; i++){
				// Each stored code is the CRLF-joined text from AuthBean.toString; split drops the
				// trailing empty piece, so "A\r\nB\r\nC\r\n" gives three fields, the minimum
				// valueOf needs.
				String[] arrayData = datas[i].split("\r\n");
				AuthListAdapter.AuthBean item = AuthListAdapter.AuthBean.valueOf(arrayData);
				items.add(item);
			}
		}
		adapter = new AuthListAdapter(this);
		listView.setAdapter(adapter);
		adapter.getData().clear();
		adapter.getData().addAll(items);
		adapter.notifyDataSetChanged();

		//设置返回按钮事件
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AuthListActivity.this.startActivity(new Intent(AuthListActivity.this, PasswordActivity.class));
				AuthListActivity.this.finish();
			}
		});

		//设置事件
		findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent openCameraIntent = new Intent(AuthListActivity.this,CaptureActivity.class);
				// Request code 0 is the only one handled in onActivityResult.
				startActivityForResult(openCameraIntent, 0);    
			}
		});

	}

	@Override
	public void onResume(){		
		super.onResume();
		// adapter is created in onCreate, which runs before onResume. An empty list shows
		// textView2 and hides memo; otherwise memo appears only for a new user, and tapping it
		// hides it and clears the new-user flag.
		if(adapter.getData().size() == 0){
			findViewById(R.id.textView2).setVisibility(View.VISIBLE);
			findViewById(R.id.memo).setVisibility(View.GONE);
		}else{
			findViewById(R.id.textView2).setVisibility(View.GONE);
			if(fileService.isNewUser()){
				findViewById(R.id.memo).setVisibility(View.VISIBLE);
				findViewById(R.id.memo).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						findViewById(R.id.memo).setVisibility(View.GONE);
						fileService.setNewUser(false);
					}
				});
			}else{
				findViewById(R.id.memo).setVisibility(View.GONE);
			}
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		switch (requestCode) {    
		case 0:    
			if (resultCode == RESULT_OK) {      
				String scanResult = intent.getExtras().getString("result");     
				// A null result from decode marks the scan as not a valid authorization.
				String[] info = codeService.decode(scanResult);
				if(info == null){
					Toast.makeText(this, "无效授权信息", Toast.LENGTH_LONG).show();
				}else{
					RegisterTransferObject register = RegisterTransferObject.valueOf(info);
					// Only entries without a SIM code are accepted; the new entry then gets this
					// device's unique id as its SIM code.
					if(register.getSimCode() != null){
						Toast.makeText(this, "一级授权用户不能再次授权", Toast.LENGTH_LONG).show();
					}else{
						AuthListAdapter.AuthBean obj = new AuthListAdapter.AuthBean();
						obj.setTaxCode(register.getTaxCode());
						obj.setTaxName(register.getTaxName());
						obj.setTelephone(register.getTelephone());
						obj.setSimCode(TelephoneUtils.getUniqueId(this));
						List<AuthListAdapter.AuthBean> data = adapter.getData();
						// Removes only the first entry with the same tax code, so a rescan
						// replaces the entry instead of duplicating it; the break right after
						// remove stops the for-each iterator before it advances over the changed
						// list. Each stored item's tax code must not be null.
						for(AuthListAdapter.AuthBean item : data){
							if(item.getTaxCode().equals(obj.getTaxCode())){
								data.remove(item);
								break;
							}
						}
						adapter.getData().add(obj);
						adapter.notifyDataSetChanged();
						// Saves the updated list before opening the QR screen.
						writeItem();
						
						Intent showQRIntent = new Intent(this, ShowQRActivity.class);
						// Passes the CRLF-joined text that ShowQRActivity splits back into lines
						// and encodes.
						showQRIntent.putExtra("code", obj.toString());
						startActivity(showQRIntent);
					}
				}
					
			}    
			break;    
		}    

	}

	/**
	 * Saves every entry in its toString form through the file service, using the password from the
	 * launching intent. When the list is empty, it deletes taxCode.txt from app-private storage if
	 * present, shows the empty-list text and writes nothing.
	 */
	public void writeItem(){
		int length = adapter.getData().size();
		if(length == 0){
			File file = getFileStreamPath("taxCode.txt");
			if(file.exists()){
				file.delete();
			}
			findViewById(R.id.textView2).setVisibility(View.VISIBLE);
			return;
		}
		String[] decCodes = new String[length];
		int idx = 0;
		for(AuthListAdapter.AuthBean item : adapter.getData()){
			decCodes[idx++] = item.toString();
		}

		fileService.writeCodes(this.getIntent().getStringExtra("password"), decCodes);
		if(adapter.getData().size() == 0){
			findViewById(R.id.textView2).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.textView2).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Acting only when the repeat count is 0 means a held Back key starts the password
			// screen once, not once per repeat event.
			if(event.getRepeatCount() == 0){
				this.startActivity(new Intent(this, PasswordActivity.class));
				AuthListActivity.this.finish();
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


}
