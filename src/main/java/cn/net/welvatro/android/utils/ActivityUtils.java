/*
 * Gives background loads a shared ending: a subclass computes its result off the UI thread, and
 * onPostExecute turns a null result into a short failure toast, passing any other result on to
 * display.
 */
package cn.net.welvatro.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * 界面工具类
 */
public class ActivityUtils {

	/**
	 * 后台加载任务：doInBackground在非UI线程中执行，display在UI线程中显示结果<br>
	 * 结果为null（加载失败）时不调用display，只提示加载失败
	 */
	public static abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

		/**
		 * 上下文
		 */
		protected Context context;

		/**
		 * 构造函数
		 * @param context 上下文
		 */
		public AsyncLoader(Context context) {
			this.context = context;
		}

		/**
		 * 获取上下文
		 * @return
		 */
		public Context getContext() {
			return this.context;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Null is the one failure signal, so display is never called with null.
			if (result == null) {
				Toast.makeText(context, "数据加载失败，请重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			display(result);
		}

		/**
		 * 显示结果（UI线程中执行）
		 * @param result 加载结果，不为null
		 */
		protected abstract void display(Result result);
	}
}
