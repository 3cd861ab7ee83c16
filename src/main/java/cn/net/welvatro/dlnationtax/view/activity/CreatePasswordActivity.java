/*
 * First-time password setup. validate checks that the password is not empty and matches its
 * confirmation, and stores it as a "password" extra on this activity's intent. createPassword
 * writes its MD5 through the file service. On success the auth list opens with the service and the
 * plain password; on failure the user stays here with a retry message.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.service.FileService;
import cn.net.welvatro.dlnationtax.business.service.impl.DefaultFileService;
import cn.net.welvatro.dlnationtax.view.auth.AuthListActivity;

public class CreatePasswordActivity extends Activity {

  /**
   * 创建密码文件服务接口
   */
  private FileService fileService;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_password);
    
    // The service resolves its files against this activity's context.
    fileService = new DefaultFileService(this);
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // validate must succeed first, because both createPassword and getPassword read the extra
        // it sets.
        if (validate()) {
          if (!createPassword()) {
            Toast.makeText(CreatePasswordActivity.this, "处理失败，请再试一下。", Toast.LENGTH_LONG).show();
          } else {
            // The plain password is passed on, not its hash, because the file service encrypts tax
            // codes with the password itself.
            AuthListActivity.showAuthList(CreatePasswordActivity.this, fileService, getPassword());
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
    // Both fields are cleared on every resume, so a half-typed password does not persist.
    TextView passwordTextView = (TextView) findViewById(R.id.password);
    passwordTextView.setText(null);
    passwordTextView.setHint("请输入六位密码");
    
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
    TextView passwordTextView = (TextView) findViewById(R.id.password);
    String password = passwordTextView.getText().toString();
    // Empty input clears the field and shows the reason as its hint. Nothing is stored.
    if (password == null || password.equals("")) {
      passwordTextView.setText(null);
      passwordTextView.setHint("密码不能为空");
    } else {
      TextView confirmPasswordTextView = (TextView) findViewById(R.id.confirmPassword);
      String confirmPassword = confirmPasswordTextView.getText().toString();
      if (confirmPassword == null || confirmPassword.equals("")) {
        confirmPasswordTextView.setText(null);
        confirmPasswordTextView.setHint("校验密码不能为空");
      } else {
        // On a mismatch only the confirmation field is cleared, and the first entry is kept.
        if (!confirmPassword.equals(password)) {
          confirmPasswordTextView.setText(null);
          confirmPasswordTextView.setHint("校验密码必须与密码保持一致");
        } else {
          // The password is kept on the launching intent, so it is still there when the next press
          // reads it. Each successful check overwrites it.
          getIntent().putExtra("password", password);
          result = true;
        }
      }
    }
    return result;
  }
  
  /**
   * 生成密码文件
   * 
   * @return 生成密码文件结果
   */
  private boolean createPassword() {
    String password = getIntent().getExtras().getString("password");
    return fileService.writePassword(password);
  }
  
  /**
   * 获取口令
   * 
   * @return 口令
   */
  private String getPassword() {
    return getIntent().getStringExtra("password");
  }
}
