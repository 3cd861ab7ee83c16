/*
 * Checks for and installs a newer build of the app. checkUpdate runs a background task that reads
 * the installed versionCode and fetches a JSON description of the latest release through
 * HttpUtils. Back on the UI thread, a larger remote versionCode opens a confirm dialog. Accepting
 * it starts download, which streams the package into app storage while a progress dialog tracks
 * the byte count, and then hands the file to the system installer.
 */
package cn.net.welvatro.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 版本升级服务<br>
 * 访问更新地址取得最新版本信息（JSON：versionCode, versionName, size, url），
 * 有新版本时询问用户，同意后下载安装包并打开安装界面
 */
public class VersionCtrlService {

	/**
	 * 版本检查地址
	 */
	private static final String CHECK_URL = "http://app.welvatro.example/update/check.json?package=";

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 应用包名
	 */
	private String packageName;

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param packageName 应用包名
	 */
	public VersionCtrlService(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	/**
	 * 检查更新（不提示已是最新版本或检查失败）
	 */
	public void checkUpdate() {
		// Silent variant for automatic checks: only a newer version produces any UI.
		checkUpdate(false);
	}

	/**
	 * 检查更新
	 * @param showMessage 是否提示已是最新版本或检查失败（用户手动检查时为true）
	 */
	public void checkUpdate(final boolean showMessage) {
		new AsyncTask<Void, Void, Boolean>() {
			private int currentCode;
			private int versionCode;
			private String versionName;
			private int size;
			private String url;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Read first, so a missing package fails the check the same way a network or
					// JSON error does.
					currentCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
					String text = HttpUtils.getString(CHECK_URL + packageName, null, Charset.forName("UTF-8"));
					JSONObject json = new JSONObject(text);
					versionCode = json.getInt("versionCode");
					versionName = json.getString("versionName");
					// size is optional and becomes 0 when absent; it is used only as the progress
					// bar maximum.
					size = json.optInt("size");
					url = json.getString("url");
					return Boolean.TRUE;
				} catch (Exception e) {
					e.printStackTrace();
					return Boolean.FALSE;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (!success) {
					if (showMessage) {
						Toast.makeText(context, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				} else if (versionCode > currentCode) {
					showUpdateDialog(versionName, url, size);
				} else if (showMessage) {
					Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * 询问是否更新
	 */
	private void showUpdateDialog(String versionName, final String url, final int size) {
		new AlertDialog.Builder(context)
			.setTitle("版本更新")
			.setMessage("发现新版本" + versionName + "，是否立即更新？")
			.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					download(url, size);
				}
			})
			.setNegativeButton("以后再说", null)
			.show();
	}

	/**
	 * 下载安装包（显示进度），完成后打开安装界面
	 */
	private void download(final String url, int size) {
		View view = LayoutInflater.from(context).inflate(R.layout.progress, null);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.updateProgress);
		// The progress values published below are cumulative byte counts, so the bar fills
		// correctly only when size is given in bytes.
		progressBar.setMax(size);
		// Not cancelable, so the user cannot dismiss it while the file is being written;
		// onPostExecute closes it on both success and failure.
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle("正在下载新版本")
			.setView(view)
			.setCancelable(false)
			.create();
		dialog.show();

		// Prefers app-specific external storage and falls back to internal files when external
		// storage is unavailable.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// Named after the package, so each download overwrites the previous one.
		final File file = new File(dir, packageName + ".apk");

		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					InputStream is = HttpUtils.getInputStream(url);
					try {
						OutputStream os = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[4096];
							int total = 0;
							int len;
							while ((len = is.read(buffer)) != -1) {
								os.write(buffer, 0, len);
								total += len;
								// Reports the running total, e.g. after two full 4096-byte reads
								// the bar receives 8192.
								publishProgress(total);
							}
						} finally {
							os.close();
						}
					} finally {
						is.close();
					}
					return Boolean.TRUE;
				} catch (Exception e) {
					e.printStackTrace();
					// Removes the partial file so a failed download is not left behind for the
					// installer.
					file.delete();
					return Boolean.FALSE;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progressBar.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dialog.dismiss();
				if (!success) {
					Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Needed because the context may not be an Activity, and starting an activity from
				// a non-Activity context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}.execute();
	}
}
