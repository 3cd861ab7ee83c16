/*
 * Screen for changing the login password. validate compares the typed old password with the MD5
 * text in pass.txt and checks the new password and its confirmation. On success it stores both on
 * this activity's intent. changePassword then reads them back and passes them to the file service,
 * which also re-encrypts the stored tax codes. A false result shows a data-format error and keeps
 * the screen open; success closes it.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.service.FileService;
import cn.net.welvatro.dlnationtax.business.service.impl.DefaultFileService;
import cn.net.welvatro.dlnationtax.business.utils.SimpleCryptoUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 修改密码
 * 
 */
public class ChangePasswordActivity extends Activity {

  /**
   * 文件服务接口
   */
  private FileService fileService;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_password);
    
    // The service is bound to this activity's context, so it reads the same private files as
    // openFileInput below.
    fileService = new DefaultFileService(this);
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // validate must run first, because it puts oldPassword and password into the intent that
        // changePassword reads.
        if (validate()) {
          if (!changePassword()) {
            Toast.makeText(ChangePasswordActivity.this,
                "数据格式错误，请重新初始化。", Toast.LENGTH_LONG).show();
          } else {
            finish();
          }
        }
      }
    });
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // All three fields are cleared on every resume, so typed passwords do not survive leaving and
    // coming back.
    TextView oldPasswordTextView = (TextView) findViewById(R.id.oldPassword);
    oldPasswordTextView.setText(null);
    oldPasswordTextView.setHint("请输入六位旧密码");
    
    TextView newPasswordTextView = (TextView) findViewById(R.id.newPassword);
    newPasswordTextView.setText(null);
    newPasswordTextView.setHint("请输入六位新密码");
    
    TextView confirmPasswordTextView = (TextView) findViewById(R.id.confirmPassword);
    confirmPasswordTextView.setText(null);
    confirmPasswordTextView.setHint("请再次输入密码");
  }
  
  /**
   * 数据校验
   * 
   * @return 校验结果(true-通过，false-不通过)
   */
  private boolean validate() {
    boolean result = false;
    TextView oldPasswordTextView = (TextView) findViewById(R.id.oldPassword);
    String oldPassword = oldPasswordTextView.getText().toString();
    String encPass = "";
    // pass.txt is read here directly rather than through fileService. If the file is missing or
    // unreadable, encPass stays empty and the comparison below works with that.
    try {
      FileInputStream is = openFileInput("pass.txt");
      int length = is.available();
      byte[] buffer = new byte[length];
      is.read(buffer);
      is.close();
      encPass= new String(buffer);
    } catch (FileNotFoundException e) {
      
    } catch (IOException e) {
      
    }
    // A wrong old password clears only the old-password field and shows the message as its hint.
    // The other fields keep their text.
    if (!encPass.equals(SimpleCryptoUtils.MD5(oldPassword))) {
      oldPasswordTextView.setText(null);
      oldPasswordTextView.setHint("密码错误");
    } else {
      TextView passwordTextView = (TextView) findViewById(R.id.newPassword);
      String password = passwordTextView.getText().toString();
      // An empty new password only changes the hint and does not clear the field.
      if (password == null || password.equals("")) {
        passwordTextView.setHint("密码不能为空");
      } else {
        TextView confirmPasswordTextView = (TextView) findViewById(R.id.confirmPassword);
        String confirmPassword = confirmPasswordTextView.getText().toString();
        if (confirmPassword == null || confirmPassword.equals("")) {
          confirmPasswordTextView.setHint("校验密码不能为空");
        } else {
          if (!confirmPassword.equals(password)) {
            confirmPasswordTextView.setText(null);
            confirmPasswordTextView.setHint("校验密码必须与密码保持一致");
          } else {
            // getIntent returns the launching intent, so the values stay there until
            // changePassword reads them. A later successful check overwrites them.
            Intent intent = getIntent();
            intent.putExtra("oldPassword", oldPassword);
            intent.putExtra("password", password);
            result = true;
          }
        }
      }
    }
    return result;
  }
  
  /**
   * 更换口令 
   * 
   * @return 更换口令结果
   */
  private boolean changePassword() {
    // getExtras is not null here, because validate has just added both extras.
    Bundle input = getIntent().getExtras();
    String oldPassword = input.getString("oldPassword");
    String password = input.getString("password");
    return fileService.changePassword(oldPassword, password);
  }
}
