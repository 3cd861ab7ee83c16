/*
 * Login screen. onStart shows a welcome panel when pass.txt does not exist and the password panel
 * otherwise. The welcome button opens ReadmeActivity with an "init" extra. On submit, validate
 * hashes the typed password with MD5 and compares it with the text in pass.txt. On a match it
 * stores the plain password on this activity's intent, and the auth list then opens with the file
 * service and that password.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.service.FileService;
import cn.net.welvatro.dlnationtax.business.service.impl.DefaultFileService;
import cn.net.welvatro.dlnationtax.business.utils.SimpleCryptoUtils;
import cn.net.welvatro.dlnationtax.view.auth.AuthListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 密码输入页面
 * 
 */
public class PasswordActivity extends Activity {

  /**
   * 创建密码文件服务接口
   */
  private FileService fileService;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    fileService = new DefaultFileService(this);
    setContentView(R.layout.password);
    findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (validate()) {
          
          // getPassword reads the extra that validate has just set, so this call relies on
          // validate returning true.
          AuthListActivity.showAuthList(PasswordActivity.this, fileService, getPassword());
        }
      }
    });
    findViewById(R.id.btn_submit_welcome).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent readmeIntent = new Intent(PasswordActivity.this, ReadmeActivity.class);
        readmeIntent.putExtra("init", "init");
        startActivity(readmeIntent);
      }
    });
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    
  }
  
  @Override
  protected void onStart(){
	  // This is checked on every start, so coming back after a password has been created switches
	  // from the welcome panel to the password panel.
	  File file = getFileStreamPath("pass.txt");
	  if (file.exists()) {
		findViewById(R.id.body_welcome).setVisibility(View.INVISIBLE);
		findViewById(R.id.body).setVisibility(View.VISIBLE);
	  }else{
		  findViewById(R.id.body_welcome).setVisibility(View.VISIBLE);
		  findViewById(R.id.body).setVisibility(View.INVISIBLE);
	  }
	  super.onStart();
  }
  
  @Override
  protected void onResume() {
    // The field is cleared on every resume, so a typed password does not remain after returning to
    // this screen.
    TextView passwordTextView = (TextView) findViewById(R.id.password);
    passwordTextView.setText(null);
    passwordTextView.setHint("请输入六位密码");
    super.onResume();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    // The item is always reported as handled, whatever the superclass returned.
    return true;
  }
  
  private boolean validate() {
    boolean result = false;
    TextView passwordTextView = (TextView) findViewById(R.id.password);
    String password = passwordTextView.getText().toString();
    // Empty input clears the field and shows the reason as its hint, without reading any file.
    if (password == null || password.equals("")) {
      passwordTextView.setText(null);
      passwordTextView.setHint("密码不能为空");
    } else {
      String encPass = "";
      try {
        FileInputStream is = openFileInput("pass.txt");
        int length = is.available();
        byte[] buffer = new byte[length];
        is.read(buffer);
        is.close();
        encPass= new String(buffer);
      } catch (FileNotFoundException e) {
        // A missing or unreadable pass.txt fails the check at once and leaves the hint unchanged.
        return result;
      } catch (IOException e) {
        return result;
      }
      // A wrong password clears the field and shows an error hint. Nothing is stored.
      if (!encPass.equals(SimpleCryptoUtils.MD5(password))) {
        passwordTextView.setText(null);
        passwordTextView.setHint("密码输入错误");
      } else {
        // On a match the plain password is kept on the launching intent, where getPassword reads
        // it back. A later successful check overwrites it.
        getIntent().putExtra("password", password);
        result = true;
      }
    }
    return result;
  }
  
  private String getPassword() {
    return getIntent().getStringExtra("password");
  }
}
