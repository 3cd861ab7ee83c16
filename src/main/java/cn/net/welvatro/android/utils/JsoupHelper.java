/*
 * Loads web pages as parsed Jsoup documents and keeps a file cache of their raw bytes. loadUrl
 * parses the cached file when one exists and otherwise falls back to loadUrlFromNetwork, which
 * downloads the whole body, parses it and then rewrites the cache. Cache files sit in the
 * context's cache directory, named by the MD5 hex of the URL, and nothing is cached when the
 * context is null. Network failures come back as null rather than an exception.
 */
package cn.net.welvatro.android.utils;

import android.content.Context;

import cn.net.welvatro.dlnationtax.business.utils.SimpleCryptoUtils;
import cn.net.welvatro.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 网页加载类：通过HttpUtils取得网页并用Jsoup解析，网页内容缓存在应用的缓存目录中<br>
 * 上下文为null时不使用缓存
 */
public class JsoupHelper {

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 构造函数
	 * @param context 上下文，为null时不使用缓存
	 */
	public JsoupHelper(Context context) {
		this.context = context;
	}

	/**
	 * 加载网页：有缓存时读取缓存，否则访问网络（并写入缓存）
	 * @param url 网址
	 * @return 网页，取不到时返回null
	 */
	public Document loadUrl(String url) {
		File file = getCacheFile(url);
		if (file != null && file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				try {
					// A null charset lets Jsoup take the encoding from the page itself, and the
					// URL is the base for resolving relative links.
					return Jsoup.parse(is, null, url);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				// 缓存读取失败则访问网络
			}
		}
		// Also reached when the cached file cannot be read or parsed, so a bad cache entry gets
		// replaced by a fresh download.
		return loadUrlFromNetwork(url);
	}

	/**
	 * 从网络加载网页，并刷新缓存
	 * @param url 网址
	 * @return 网页，取不到时返回null
	 */
	public Document loadUrlFromNetwork(String url) {
		byte[] data;
		Document doc;
		try {
			InputStream is = HttpUtils.getInputStream(url);
			try {
				// The body is buffered whole so the same bytes can be parsed first and then
				// written to the cache unchanged.
				data = readAll(is);
			} finally {
				is.close();
			}
			// 按网页声明的编码解析
			doc = Jsoup.parse(new ByteArrayInputStream(data), null, url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		File file = getCacheFile(url);
		if (file != null) {
			try {
				FileOutputStream os = new FileOutputStream(file);
				try {
					os.write(data);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				// 缓存写入失败不影响结果
				file.delete();
			}
		}
		return doc;
	}

	/**
	 * 取得网址对应的缓存文件
	 */
	private File getCacheFile(String url) {
		if (context == null) {
			return null;
		}
		return new File(context.getCacheDir(), SimpleCryptoUtils.MD5(url));
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
