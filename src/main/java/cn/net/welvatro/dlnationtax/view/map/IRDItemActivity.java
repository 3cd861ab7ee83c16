/*
 * Shows the detail page for one location using the launching intent's extras: a title, address,
 * zip code and phone number, an HTML description in a WebView, and a picture loaded from the app's
 * assets. The picture is scaled to the full display width with its aspect ratio kept. Tapping the
 * location icon passes the same longitude and latitude extras on to MokaLocationActivity. The
 * caller must supply every string extra read here.
 */
package cn.net.welvatro.dlnationtax.view.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;

import java.io.IOException;
import java.io.InputStream;

public class IRDItemActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ird_item);
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// The icon's listener passes the coordinate strings on exactly as received, so a missing
		// extra is passed on as null.
		ImageView img = (ImageView) findViewById(R.id.location_icon);
		class MyLocationListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IRDItemActivity.this,
						MokaLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("longitude", getIntent().getStringExtra(
						"longitude"));
				bundle.putString("latitude", getIntent().getStringExtra(
						"latitude"));
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}
		img.setOnClickListener(new MyLocationListener());
		setDisplayData();
	}
	
	
	/**
	 * Sets the picture view's height so the image fills the display width without distortion:
	 * height = displayWidth * bitmapHeight / bitmapWidth. For a 400x300 bitmap on a 1080-wide
	 * display that is 1080 * 300 / 400 = 810. A null bitmap leaves the view untouched.
	 */
	private void setPictureWidthHeight(Bitmap bm) {
		if (bm != null) {
			int winDisplayWidth = getWindowManager().getDefaultDisplay()
					.getWidth();
			ImageView imageView = (ImageView) findViewById(R.id.picture);
			int imgHeight = bm.getHeight();
			int imgWidth = bm.getWidth();
			imageView.getLayoutParams().height = winDisplayWidth * imgHeight
					/ imgWidth;
			imageView.setImageBitmap(bm);
		}
	}

	/**
	 * Fills every view from intent extras. The address, zip code and phone get a label prefix, and
	 * briefDesc is loaded as HTML with a null base URL.
	 */
	private void setDisplayData() {
		Intent intent = getIntent();
		Bitmap imageBitmap = getImageFromAssetsFile(intent
				.getStringExtra("imageName"));
		// imageName names an asset file; if it cannot be opened or decoded the bitmap is null and
		// the picture is skipped.
		setPictureWidthHeight(imageBitmap);
		((TextView) findViewById(R.id.title)).setText(intent
				.getStringExtra("name"));
		((TextView) findViewById(R.id.address)).setText("地址： "
				+ intent.getStringExtra("address"));
		((TextView) findViewById(R.id.zipCode)).setText("邮编： "
				+ intent.getStringExtra("zipCode"));
		((TextView) findViewById(R.id.telephone)).setText("电话： "
				+ intent.getStringExtra("telNum"));
		((WebView) findViewById(R.id.briefDesc)).loadDataWithBaseURL(null,
				intent.getStringExtra("briefDesc"), "text/html", "UTF-8", null);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning false means no options menu is shown for this screen.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Loads a bitmap from the assets folder.
	 * 
	 * @param fileName asset file name
	 * @return the decoded bitmap, or null if it could not be read
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
