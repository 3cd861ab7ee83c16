package cn.net.welvatro.dlnationtax;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.net.welvatro.stub.BureauServer;

import java.util.concurrent.Callable;

/**
 * 测试辅助：启动替身服务器，等待后台任务的结果显示出来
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
}
