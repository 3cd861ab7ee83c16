/*
 * Opens the device's map app at the coordinates in the "latitude" and "longitude" extras, using a
 * geo URI with the same point as its query, then finishes without showing a layout.
 */
package cn.net.welvatro.dlnationtax.view.map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import cn.net.welvatro.dlnationtax.R;

/**
 * 在手机的地图应用中显示办税服务厅的位置（参数 "latitude"、"longitude"），然后关闭本页面。
 */
public class MokaLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String latitude = getIntent().getStringExtra("latitude");
		String longitude = getIntent().getStringExtra("longitude");
		String location = latitude + "," + longitude;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
				+ location + "?q=" + location));
		// Checks for a handler first, so a device without a map app gets a toast instead of an
		// exception.
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_SHORT).show();
		} else {
			startActivity(intent);
		}
		finish();
	}
}
