// The stand-in for the app's update site, written for this project's tests and the start:
// app.welvatro.example (port 80). /update/check.json?package=cn.net.welvatro.dlnationtax answers the
// version it offers as JSON {"versionCode","versionName","size","url"}, which VersionCtrlService reads;
// /update/dlnationtax.apk serves the package file of that size. A test sets the offered version with
// setVersion (the manifest's versionCode is 1; the site offers 2 unless told otherwise).
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

public class UpdateSite implements BureauServer.Site {

	static final String PACKAGE = "cn.net.welvatro.dlnationtax";
	static final String APK = "/update/dlnationtax.apk";

	private volatile int versionCode = 2;
	private volatile String versionName = "1.1";
	private final byte[] apk;

	public UpdateSite() {
		// 安装包的替身：10 KB 的文件
		apk = new byte[10240];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31 + 7);
		}
	}

	/** The version the site offers from now on. */
	public void setVersion(int versionCode, String versionName) {
		this.versionCode = versionCode;
		this.versionName = versionName;
	}

	@Override
	public Response handle(Request req) {
		if (req.path.equals("/update/check.json") && PACKAGE.equals(req.param("package"))) {
			return Response.text("application/json", "UTF-8", "{\"versionCode\":" + versionCode + ",\"versionName\":\""
					+ versionName + "\",\"size\":" + apk.length + ",\"url\":\"http://app.welvatro.example" + APK + "\"}");
		}
		if (req.path.equals(APK)) {
			return new Response(200, "application/vnd.android.package-archive", apk);
		}
		return null;
	}
}
