/*
 * Keeps the app's login password and its tax-code list in private files under the context's files
 * directory. pass.txt holds the MD5 text of the password. taxCode.txt holds one code per
 * CRLF-terminated line, each encrypted with the plain password as key. The presence of flag.txt
 * marks a returning user. Because the codes are keyed by the password, changing it means checking
 * the old one, rewriting pass.txt, then decrypting with the old password and re-encrypting with
 * the new one. Argument errors throw, while most I/O failures come back as false or fewer results.
 */
package cn.net.welvatro.dlnationtax.business.service.impl;

import android.content.Context;

import cn.net.welvatro.dlnationtax.business.service.FileService;
import cn.net.welvatro.dlnationtax.business.utils.SimpleCryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认文件服务接口实现
 *
 */
public class DefaultFileService implements FileService {

  /**
   * 上下文
   */
  private Context context;
  
  /**
   * 构造函数
   * @param context 上下文
   */
  public DefaultFileService(Context context) {
    this.context = context;
  }
  
  /**
   * 获取上下文
   * @return
   */
  public Context getContext() {
    return this.context;
  }
  
  @Override
  public boolean writePassword(String password) {
    // A null or empty password throws. A failure while writing only makes the method return false.
    if (password == null || password.equals("")) {
      throw new IllegalArgumentException();
    }
    boolean success = false;
    try {
      File f = getContext().getFileStreamPath("pass.txt");
      if (f.exists()) {
        f.delete();
      }
      FileOutputStream os = getContext().openFileOutput("pass.txt", Context.MODE_PRIVATE);
      os.write(SimpleCryptoUtils.MD5(password).getBytes());
      os.close();
      success = true;
    } catch (Exception e) {
      
    }
    return success;
  }
  
  @Override
  public boolean verifyPassword(String password) {
    
    if (password == null || password.equals("")) {
      throw new IllegalArgumentException();
    }
    
    String encPass = "";
    try {
      FileInputStream is = getContext().openFileInput("pass.txt");
      // The whole file is read in one call, and available() is taken as its length.
      int length = is.available();
      byte[] buffer = new byte[length];
      is.read(buffer);
      is.close();
      encPass = new String(buffer);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
    // If pass.txt is missing or unreadable, the stored hash stays empty and is compared in that
    // state.
    return encPass.equals(SimpleCryptoUtils.MD5(password));
  }
  
  @Override
  public boolean changePassword(String oldPassword, String newPassword) {
    
    // Condition check.
    if (oldPassword == null || oldPassword.equals("")) {
      throw new IllegalArgumentException();
    }
    if (newPassword == null || newPassword.equals("")) {
      throw new IllegalArgumentException();
    }
    
    boolean success = false;
    // The order matters. The old password must match before pass.txt is overwritten, and the
    // short-circuit skips the write when it does not. The stored codes are still encrypted with
    // the old password, so they are read with oldPassword and rewritten with newPassword. When no
    // codes are stored, the change counts as done.
    if (verifyPassword(oldPassword) && writePassword(newPassword)) {
      // Verify the old password and write the new password into file storage.
      String[] decCodes = readCodes(oldPassword);
      if (decCodes == null || decCodes.length == 0) {
        success = true;
      } else {
        success = writeCodes(newPassword, decCodes);
      }
    }
    return success;
  }
  
  @Override
  public String[] readCodes(String password) {
    
    if (password == null || password.equals("")) {
      throw new IllegalArgumentException();
    }
    
    File file = getContext().getFileStreamPath("taxCode.txt");
    // No taxCode.txt means no codes have been saved. In that case callers get null, not an empty
    // array.
    if (!file.exists()) {
      return null;
    }
    String[] encCodes = null;
    try {
      FileInputStream is = getContext().openFileInput("taxCode.txt");
      int length = is.available();
      byte[] buffer = new byte[length];
      is.read(buffer);
      // CRLF is turned into LF before splitting. For example, "A\r\nB\r\n" gives ["A","B"],
      // because split drops trailing empty strings.
      encCodes = (new String(buffer)).replace("\r\n", "\n").split("\n");
      is.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      // An I/O error while reading is rethrown as IllegalArgumentException. A missing file only
      // leaves encCodes null.
      throw new IllegalArgumentException(e);
    }
    if (encCodes  == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < encCodes.length; i++) {
      String encCode = encCodes[i];
      if (encCode.equals("")) {
        continue;
      }
      // A line that fails to decrypt, such as one read with the wrong password, is skipped. A
      // wrong password therefore gives fewer codes, or none, rather than an error.
      try {
        String decCode = SimpleCryptoUtils.decrypt(password, encCode);
        list.add(decCode);
      } catch (Exception e) {
      }
    }
    String[] outCodes= new String[list.size()];
    outCodes = list.toArray(outCodes);
    return outCodes;
  }
  
  @Override
  public boolean writeCodes(String password, String[] decCodes) {
    
    if (password == null || password.equals("")) {
      throw new IllegalArgumentException();
    }
    // An empty list throws. changePassword avoids this by handling an empty read itself.
    if (decCodes == null || decCodes.length == 0) {
      throw new IllegalArgumentException();
    }
    
    boolean success = false;
    File file = getContext().getFileStreamPath("taxCode.txt");
    // The file is rebuilt from scratch, so afterwards it holds exactly the given list.
    if (file.exists()) {
      file.delete();
    }
    
    try {
      FileOutputStream os = getContext().openFileOutput("taxCode.txt", Context.MODE_PRIVATE);
      for (int i = 0; i < decCodes.length; i++) {
        // Each code is encrypted on its own and ends with CRLF, the line format that readCodes
        // splits on.
        String encCode = SimpleCryptoUtils.encrypt(password, decCodes[i]);
        os.write(encCode.getBytes());
        os.write('\r');
        os.write('\n');
      }
      os.close();
      success = true;
    } catch (Exception e) {
    }
    return success;
  }

  @Override
  public boolean isNewUser() {
    // First use is decided only by whether flag.txt is absent.
    File file = getContext().getFileStreamPath("flag.txt");
    return !file.exists();
  }

  @Override
  public void setNewUser(boolean flag) {
    File file = getContext().getFileStreamPath("flag.txt");
    // true deletes the marker, so isNewUser reports a new user again. false writes the marker;
    // only its presence is checked, never its text.
    if (flag) {
      if (file.exists()) {
        file.delete();
      }
    } else {
      try {
        FileOutputStream os = getContext().openFileOutput("flag.txt", Context.MODE_PRIVATE);
        os.write("oldUser".getBytes());
        os.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
