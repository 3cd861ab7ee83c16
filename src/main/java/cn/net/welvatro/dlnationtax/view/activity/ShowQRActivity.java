/*
 * Turns the multi-line text passed in the "code" extra into an encoded string through the code
 * service, renders that string as a square QR bitmap and shows it in the image view. The bitmap
 * side is the pixel count of 32 mm at the screen's density, capped at three quarters of the screen
 * width. When encoding yields null or an empty string, or the QR writer throws, the password
 * screen is started and this screen is finished.
 */
package cn.net.welvatro.dlnationtax.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.service.CodeService;
import cn.net.welvatro.dlnationtax.business.service.impl.NationTaxService;

import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

public class ShowQRActivity extends Activity {
	
	private CodeService codeService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.showqr);
		
		codeService = new NationTaxService();
		
		//设置返回按钮事件
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowQRActivity.this.finish();
			}
		});

		Bundle bundle = this.getIntent().getExtras();
		String text = bundle.getString("code");
		// Converting "\r\n" to "\n" before splitting makes both the CRLF-joined entry text and
		// plain "\n" text give one array element per line.
		String[] data = text.replace("\r\n", "\n").split("\n");
		String code = codeService.encode(data);
		if(code == null || "".equals(code)){
			gotoPasswordActivity();
			return;
		}
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Three quarters of the screen width is the upper bound for the QR side.
		int screenW = (int) (dm.widthPixels * 0.75);
		Log.d("ShowQRActivity", "screenW:" + screenW);
		// Example: at 320 dpi, 32 mm gives (int)(320 * 32 / 25.4) = 403 px; on a 480 px wide
		// screen the cap is 360, so 360 is used.
		int width = mm2px(this, 32);
		Log.d("ShowQRActivity", "width:" + width);
		if(width > screenW){
			width = screenW;
		}
		Bitmap qrCodeBitmap = null;
		try {
			qrCodeBitmap = EncodingHandler.createQRCode(code, width);
		} catch (WriterException e) {
			gotoPasswordActivity();
		}
		if(qrCodeBitmap == null){
			gotoPasswordActivity();
		}
		ImageView qrImgImageView = (ImageView) findViewById(R.id.imageView2);
		qrImgImageView.setImageBitmap(qrCodeBitmap);
	}
	
	/** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
   public static int dip2px(Context context, float dpValue) {  
       // density is the dp-to-px factor, for example 1.5 on a 240 dpi screen.
       final float scale = context.getResources().getDisplayMetrics().density;  
       // Adding 0.5 before the int cast rounds to the nearest integer for non-negative values; for
       // example, 11 dp at density 1.5 is 16.5 + 0.5 = 17.0, giving 17.
       return (int) (dpValue * scale + 0.5f);  
   }  
     
    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
   public static int px2dip(Context context, float pxValue) {  
       final float scale = context.getResources().getDisplayMetrics().density;  
       return (int) (pxValue / scale + 0.5f);  
   }
   
   public static int mm2px(Context context, float mmValue){
	   int dpi = context.getResources().getDisplayMetrics().densityDpi;
	   Log.d("ShowQRActivity", "DPI: " + dpi);
	   // Uses 25.4 mm per inch, and the cast truncates instead of rounding; for example, 10 mm at
	   // 160 dpi is 62.99, giving 62.
	   return (int) (dpi * mmValue / 25.4);
   }

	private void gotoPasswordActivity() {
		Intent intent = new Intent();
		intent.setClass(this, PasswordActivity.class);
		// Finishing after the new activity starts removes this screen from the back stack.
		startActivity(intent);
		this.finish();
	}

}
