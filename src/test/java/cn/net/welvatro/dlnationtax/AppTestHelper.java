/*
 * Static helpers shared by the Robolectric tests. startServer points the JVM's HTTP proxy at a
 * BureauServer so that app requests reach it. hold wraps a site that is already registered behind
 * a latch, and queueTasks swaps the AsyncTask executor for a list that the test drains itself.
 * waitUntil is the loop the other helpers build on: it pumps the main looper, checks a condition
 * and fails after ten seconds of wall-clock time, and next and picture both poll through it.
 */
package cn.net.welvatro.dlnationtax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.welvatro.stub.BureauServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * 测试辅助：启动替身服务器，等待后台任务的结果显示出来，打开下一个界面
 */
public class AppTestHelper {

	/** 在本机空闲端口启动替身服务器，并把 JVM 的 HTTP 代理指向它 */
	public static BureauServer startServer() throws Exception {
		return new BureauServer().start().useAsProxy();
	}

	/** 此后的后台任务先存进返回的列表，由测试在需要时执行 */
	public static List<Runnable> queueTasks() {
		final List<Runnable> tasks = new ArrayList<Runnable>();
		// Every later AsyncTask execution only lands in the list; nothing runs it, so the caller
		// must run each Runnable and then idle the main looper before its results appear.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				tasks.add(command);
			}
		});
		return tasks;
	}

	/** host 的站点收到请求后先等返回的 latch 放行（最多 10 秒）再回答，如网络很慢 */
	public static CountDownLatch hold(BureauServer server, String host) {
		final CountDownLatch latch = new CountDownLatch(1);
		// The current handler is fetched before register, so the wrapper delegates to it instead
		// of calling itself; the boolean from await is ignored, so after ten seconds the request
		// is answered even if the latch was never released.
		final BureauServer.Site site = server.site(host);
		server.register(host, new BureauServer.Site() {
			public BureauServer.Response handle(BureauServer.Request req) throws Exception {
				latch.await(10, TimeUnit.SECONDS);
				return site.handle(req);
			}
		});
		return latch;
	}

	/** 反复运行主线程的消息，直到条件成立（最多 10 秒） */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets a condition already met by pending messages pass
			// without any sleep, and the condition is evaluated once more before the timeout is
			// tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("等待超时：" + what);
			}
			// Real time passes here so background threads can post their results to the main
			// looper.
			Thread.sleep(20);
		}
	}

	/** 等 from 启动下一个界面，它应为 cls，按它的 Intent 建立 */
	public static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		final Intent[] intent = new Intent[1];
		waitUntil("打开 " + cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// The assignment inside the condition keeps the intent that made it true;
				// getNextStartedActivity consumes it, so a later call sees the next launch.
				return (intent[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		// A launch of a different class fails the test here instead of being skipped over.
		assertEquals(cls.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent[0]).setup().get();
	}

	/** 界面上 id 的文字 */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 等到图片 id 显示出与 old 不同的一张（后台读取的校验码图），返回它 */
	public static Bitmap picture(Activity a, int id, final Bitmap old) throws Exception {
		final ImageView image = (ImageView) a.findViewById(id);
		final Bitmap[] shown = new Bitmap[1];
		waitUntil("图片", new Callable<Boolean>() {
			public Boolean call() {
				// The comparison is by reference, so a freshly loaded bitmap counts as new even if
				// its pixels match old; a drawable that is not a BitmapDrawable makes the cast
				// throw.
				shown[0] = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
				return shown[0] != null && shown[0] != old;
			}
		});
		return shown[0];
	}
}
