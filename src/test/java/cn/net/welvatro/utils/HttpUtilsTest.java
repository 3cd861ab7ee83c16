/*
 * Checks two things about HttpUtils against a local BureauServer. An answer whose Content-Type
 * names no charset must be decoded with the charset the caller passes, for both getString and
 * post. A request that finds no server must end in an IOException.
 */
package cn.net.welvatro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.stub.BureauServer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP 访问：连不上时的异常，未声明编码的回答
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private static final Charset GBK = Charset.forName("GBK");

	@Test
	public void answersWithoutACharsetAreReadInTheGivenOne() throws Exception {
		BureauServer server = AppTestHelper.startServer();
		// register replaces any site already kept under this host, because sites is a map keyed by
		// the lower-cased host name.
		server.register("www.news-portal.example", new BureauServer.Site() {
			public BureauServer.Response handle(BureauServer.Request req) throws Exception {
				// The Content-Type is bare "text/html" and the body is GBK bytes, so only the GBK
				// argument can turn them back into 通知公告.
				return new BureauServer.Response(200, "text/html", "通知公告".getBytes(GBK));
			}
		});
		try {
			String url = "http://www.news-portal.example/index.html";
			assertEquals("通知公告", HttpUtils.getString(url, null, GBK));
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("id", "1");
			assertEquals("通知公告", HttpUtils.post(url, data, GBK));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop();
		}
	}

	@Test
	public void aFailedConnectionThrowsIOException() throws Exception {
		AppTestHelper.startServer().stop(); // 代理指向已关闭的端口
		assertThrows(IOException.class, new ThrowingRunnable() {
			public void run() throws Throwable {
				HttpUtils.getString("http://www.news-portal.example/index.html", null, GBK);
			}
		});
	}
}
