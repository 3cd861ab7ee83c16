package cn.net.welvatro.dlnationtax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.net.welvatro.stub.BureauServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * 测试辅助：启动替身服务器，等待后台任务的结果显示出来，打开下一个界面
 */
public class AppTestHelper {

	/** 在本机空闲端口启动替身服务器，并把 JVM 的 HTTP 代理指向它 */
	public static BureauServer startServer() throws Exception {
		return new BureauServer().start().useAsProxy();
	}

	/** 反复运行主线程的消息，直到条件成立（最多 10 秒） */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("等待超时：" + what);
			}
			Thread.sleep(20);
		}
	}

	/** 等 from 启动下一个界面，它应为 cls，按它的 Intent 建立 */
	public static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		final Intent[] intent = new Intent[1];
		waitUntil("打开 " + cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return (intent[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		assertEquals(cls.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent[0]).setup().get();
	}

	/** 界面上 id 的文字 */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
