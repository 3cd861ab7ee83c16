/*
 * Turns a list of fields into a Base64 token and back. The token's GBK text is a fixed prefix, the
 * fields, and a creation timestamp, all joined by "/". encode stamps the current time. decode
 * accepts a token only when the prefix matches and the last part parses as a timestamp, and it
 * returns the parts in between.
 */
package cn.net.welvatro.dlnationtax.business.service.impl;

import android.annotation.SuppressLint;
import android.util.Base64;

import cn.net.welvatro.dlnationtax.business.service.CodeService;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class NationTaxService implements CodeService {
  
  private static String PREFIX = "DalianGuoShui";//编码前缀
  private static String SPLIT = "/";//分隔符
  
  @Override
  public String[] decode(String encCode) {
    String[] out = null;
    byte[] bytes = Base64.decode(encCode, Base64.NO_WRAP);
    String tmp = new String(bytes, Charset.forName("GBK"));
    String[] value = tmp.split(SPLIT);
    System.out.println(tmp);
    // Fewer than three parts or a different first part returns null.
    if (value == null || value.length < 3 || !PREFIX.equals(value[0])) {
      return out;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      // The timestamp is only checked for format. Its value is never compared with anything.
      sdf.parse(value[value.length - 1]);
    } catch (ParseException e) {
      return out;
    }
    // Parts [prefix, A, B, time] give length 4 - 2 = 2, so the result is [A, B].
    out = new String[value.length - 2];
    for (int i = 1; i < value.length - 1; i++) {
      out[i - 1] = value[i];
    }
    return out;
  }

  @Override
  public String encode(String[] info) {
    Timestamp createTime = new Timestamp(Calendar.getInstance().getTimeInMillis());
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String createTimeString =  sdf.format(createTime);
    StringBuffer sb = new StringBuffer();
    sb.append(PREFIX + SPLIT);
    // Each field is followed by "/", so a field that contains "/" decodes as extra fields.
    for (String value : info) {
      sb.append(value + SPLIT);
    }
    sb.append(createTimeString);
    return Base64.encodeToString(sb.toString().getBytes(Charset.forName("GBK")), Base64.NO_WRAP);
  }
}
