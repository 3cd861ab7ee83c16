// 替代品：代替二维码扫描库里的 com.zxing.activity.CaptureActivity（摄像头扫描界面）。
// Stand-in written for this project, not the original library. 这里没有摄像头：
// 把外部文件目录 (getExternalFilesDir(null)) 里的图片 scan.png 当作摄像头画面，
// 用 zxing core 识别其中的二维码，结果放在 extra "result" 里返回 RESULT_OK；
// 没有图片或识别不出时返回 RESULT_CANCELED。
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Hashtable;

/**
 * Finishes in onCreate without showing any view and returns the text of a QR code read from a
 * picture file, whereas the library activity shows a camera preview until it reads a code.
 */
public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(new File(getExternalFilesDir(null), "scan.png"));
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	private String decode(File file) {
		if (!file.exists()) {
			Log.d(TAG, "no picture: " + file);
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (ReaderException e) {
			Log.d(TAG, "nothing decoded: " + e);
			return null;
		}
	}
}
