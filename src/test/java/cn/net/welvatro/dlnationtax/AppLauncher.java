/*
 * Starts a BureauServer, finds the launcher activity through the package manager instead of naming
 * a class, and builds it under Robolectric. It then lets the main looper run through two seconds
 * of simulated time and polls until the news list has more than its first row. It prints the
 * activity class and every row after the first, and draws the window's decor view into a bitmap
 * that it writes as a PNG. The server is stopped in finally, so a failed wait or a failed write
 * still releases it.
 */
package cn.net.welvatro.dlnationtax;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import cn.net.welvatro.stub.BureauServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动：宿主是 Robolectric。启动替身服务器，按清单找到 MAIN/LAUNCHER 界面并启动，
 * 等启动图和第一页加载完，打印第一页的列表，把窗口画到 target/screens/launch.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		BureauServer server = AppTestHelper.startServer();
		try {
			// Limiting the query to the app's own package means get(0) can only pick one of its
			// activities; if no launcher activity is declared, the list is empty and get(0)
			// throws.
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			final Activity activity = Robolectric.buildActivity(cls, main).setup().get();
			// Advancing the main looper's clock by two seconds runs messages scheduled within that
			// time before the list is looked up.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			final ListView list = (ListView) activity.findViewById(R.id.newslistView);
			AppTestHelper.waitUntil("第一页列表", new Callable<Boolean>() {
				public Boolean call() {
					// Row 0 is skipped here and in the print loop below, so the wait needs at
					// least one row beyond it.
					return list.getCount() > 1;
				}
			});
			System.out.println("启动界面：" + cls.getName());
			for (int i = 1; i < list.getCount(); i++) {
				System.out.println("  " + list.getItemAtPosition(i));
			}
			View decor = activity.getWindow().getDecorView();
			// The decor view's size follows the screen qualifiers in @Config, and NATIVE graphics
			// mode makes draw produce real pixels in the bitmap.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File("target/screens/launch.png");
			// The return value of mkdirs is ignored, so a directory left by an earlier run does
			// not fail the test.
			file.getParentFile().mkdirs();
			FileOutputStream os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("窗口截图：" + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
