/*
 * Static helpers that send HTTP GET and POST requests through Apache DefaultHttpClient and return
 * the body as a stream or a string. Parameter maps become name-value pairs, where an Object[]
 * value becomes one pair per element and null becomes an empty string. For GET, these pairs are
 * appended to any existing query. Every request goes through execute(), which creates one client
 * per host and reuses it. execute() returns a null entity for any status other than 200, and each
 * public method turns that into IllegalStateException.
 */
package cn.net.welvatro.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 访问控制类<br>
 *
 */
public class HttpUtils {

	/**
	 * Host name maps to a client, created the first time execute() is called. Later requests to
	 * the same host reuse the same client, its connection manager and its cookies.
	 */
	private static Map<String,DefaultHttpClient> clientFactory;
	
	private static Map<String,DefaultHttpClient> hosts;
	
	/**
	 * 取得文本类的InputStream
	 * 
	 * @param url uri/uri template
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static InputStream getInputStream(String url) throws IllegalStateException, IOException {
		// The caller owns the returned stream and must close it to free the connection.
		HttpGet httpRequest = new HttpGet(url);
		HttpEntity entity = execute(httpRequest);
		if (entity == null) {
			throw new IllegalStateException();
		}
		return entity.getContent();
	}
	
	/**
	 * 取得文本类的InputStream
	 * 
	 * @param url uri/uri template
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static InputStream getInputStream(String url, Map<String,Object> data, Charset charset) throws IllegalStateException, IOException {
		// The query is rebuilt from parts, so the URL's fragment and user info are dropped.
		URI tmp = URI.create(url);
		if (data != null ) {
			String params = URLEncodedUtils.format(getHttpParams(data), charset.displayName());
			if (tmp.getRawQuery() != null) {
				// For example, "...?a=1" with data {b: 2} gives the query "a=1&b=2".
				params = tmp.getRawQuery() + "&" + params; // 保留网址中原有的参数
			}
			try {
				tmp = URIUtils.createURI(tmp.getScheme(), tmp.getHost(), tmp.getPort(), tmp.getPath(), params, null);
			} catch (URISyntaxException e) {
				// The cause is not attached, so the bad URI text is lost.
				throw new IllegalArgumentException();
			}
		}
		HttpGet httpRequest = new HttpGet(tmp);
		HttpEntity entity = execute(httpRequest);
		if (entity == null) {
			throw new IllegalStateException();
		}
		return entity.getContent();
	}

	/**
	 * 取得文本类的返回内容<br>
	 * 
	 * @param url
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static String getString(String url, Map<String,Object> data, Charset charset) throws IllegalStateException, IOException {
		// Same query building as the second getInputStream, but the body is read fully into a
		// string.
		URI tmp = URI.create(url);
		if (data != null ) {
			String params = URLEncodedUtils.format(getHttpParams(data), charset.displayName());
			if (tmp.getRawQuery() != null) {
				params = tmp.getRawQuery() + "&" + params; // 保留网址中原有的参数
			}
			try {
				tmp = URIUtils.createURI(tmp.getScheme(), tmp.getHost(), tmp.getPort(), tmp.getPath(), params, null);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException();
			}
		}
		HttpGet httpRequest = new HttpGet(tmp);
		HttpEntity entity = execute(httpRequest);
		if (entity == null) {
			throw new IllegalStateException();
		}
		return EntityUtils.toString(entity, charset.displayName()); // 未声明编码时按charset
	}

	/**
	 * 取得文本类的返回内容<br>
	 * 
	 * @param url
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static String post(String url, Map<String,Object> data, Charset charset) throws IllegalStateException, IOException {
		HttpPost httpRequest = new HttpPost(url);
		try {
			// data must not be null, because getHttpParams reads its key set.
			List<NameValuePair> params = getHttpParams(data);
			Log.d("HttpUtils", "params:" + params);
			// The charset controls how names and values are percent-encoded in the form body.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, charset.displayName()));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		HttpEntity entity = execute(httpRequest);
		if (entity == null) {
			throw new IllegalStateException();
		}
		return EntityUtils.toString(entity, charset.displayName()); // 未声明编码时按charset
	}
	
	/**
	 * 取得http访问的参数列表<br>
	 * 
	 * @param data
	 */
	private static List<NameValuePair> getHttpParams(Map<String, Object> data) {
		// The order of the pairs follows the map's iteration order. For example, {"PZXH": ["1",
		// "2"], "x": null} gives PZXH=1, PZXH=2 and x= (empty).
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> it = data.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			Object value = data.get(key);
			if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				for (int i=0;i<values.length;i++) {
					params.add(new BasicNameValuePair(key, values[i]==null?"":values[i].toString()));
				}
			} else {
				params.add(new BasicNameValuePair(key, value==null?"":value.toString()));
			}
		}
		return params;
	}
	
	/**
	 * Returns the entity on status 200 and null on any other status. Protocol and I/O errors are
	 * printed and then rethrown to the caller.
	 */
	private static HttpEntity execute(HttpUriRequest httpRequest) throws IOException {
		if (clientFactory==null) {
			clientFactory = new HashMap<String, DefaultHttpClient>();
		}
		DefaultHttpClient httpClient;
		if (!clientFactory.containsKey(httpRequest.getURI().getHost())) {
			httpClient = new DefaultHttpClient();
			// Connecting and waiting for data each time out after 3000 ms. These limits are set
			// once, when the host's client is created.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
			// Routes through whatever proxy the JVM's default ProxySelector picks for the target.
			httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			clientFactory.put(httpRequest.getURI().getHost(), httpClient);
		} else {
			httpClient = clientFactory.get(httpRequest.getURI().getHost());
		}
		HttpResponse httpResponse;
		HttpEntity entity = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() !=200){
				entity = null;
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent(); // 释放连接
				}
            } else {
            	entity = httpResponse.getEntity();
            }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return entity;
	}
	
	 /**
	  * Holds a state code, a cookie and a message, with plain getters and setters and no further
	  * logic.
	  */
	 public static class HttpMessage {
			private int state;
			private String cookie;
			private String message;
			
			public int getState() {
				return state;
			}
			public void setState(int state) {
				this.state = state;
			}
			public String getCookie() {
				return cookie;
			}
			public void setCookie(String cookie) {
				this.cookie = cookie;
			}
			public String getMessage() {
				return message;
			}
			public void setMessage(String message) {
				this.message = message;
			}
	  }
	
}
