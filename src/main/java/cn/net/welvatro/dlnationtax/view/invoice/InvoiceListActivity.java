/*
 * Presents invoice checks on two swipeable pages, one for network invoices and one for non-network
 * invoices, with tab headers and a sliding underline. onCreate sizes the underline, builds both
 * pages and wires their inputs, then hooks the tab headers to switch pages. Each query validates
 * code and number, packs them into a parameter map and runs a QueryLoader, which requests the
 * query address with that map off the UI thread. The network page shows the reply in a dialog, and
 * the non-network page writes it into its result text. currIndex and position_one are shared
 * between page changes and the underline animation.
 */
package cn.net.welvatro.dlnationtax.view.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发票查验：网络发票、非网络发票两个页卡
 */
public class InvoiceListActivity extends Activity {
	/** 发票查询地址，返回一行 UTF-8 文本 */
	private static final String URL_QUERY = "http://wx.bureau.example/jbfs/fpcx/query.act";

	private ViewPager mPager;                  //页卡内容
	private List<View> viewList;               //页卡列表
	private ImageView ivBottomLine;            //动画图片
	private int position_one;                  //页卡1->页卡2偏移量
	private int currIndex = 0;                 //当前页卡编号

	private EditText editCode;                 //网络发票：发票代码
	private EditText editNumber;               //网络发票：发票号码
	private EditText editAmount;               //网络发票：金额
	private EditText editCode2;                //非网络发票：发票代码
	private EditText editNumber2;              //非网络发票：发票号码
	private TextView textResult;               //非网络发票：查询结果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_tap);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// InitWidth runs first so position_one is already set when page-change callbacks start
		// using it.
		InitWidth();
		InitViewPager();
		InitTextView();
	}

	/**
	 * 初始化头标
	 */
	private void InitTextView() {
		findViewById(R.id.tv_tab_1).setOnClickListener(new MyOnClickListener(0));
		findViewById(R.id.tv_tab_2).setOnClickListener(new MyOnClickListener(1));
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		// Both pages are inflated once and kept in viewList, so their input fields keep their
		// contents while the user swipes between tabs.
		View networkView = inflater.inflate(R.layout.network_invoice, null);
		View nonNetworkView = inflater.inflate(R.layout.non_network_invoice, null);
		viewList = new ArrayList<View>();
		viewList.add(networkView);
		viewList.add(nonNetworkView);

		// 网络发票
		editCode = (EditText) networkView.findViewById(R.id.editText1);
		editNumber = (EditText) networkView.findViewById(R.id.editText2);
		editAmount = (EditText) networkView.findViewById(R.id.editText3);
		networkView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryNetworkInvoice();
			}
		});
		networkView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editCode.setText("");
				editNumber.setText("");
				editAmount.setText("");
			}
		});

		// 非网络发票：在发票号码输入框按“搜索”/“完成”时查询
		editCode2 = (EditText) nonNetworkView.findViewById(R.id.editText4);
		editNumber2 = (EditText) nonNetworkView.findViewById(R.id.editText5);
		textResult = (TextView) nonNetworkView.findViewById(R.id.textView5);
		// Returning true consumes the search or done action; any other action falls through to the
		// default handling.
		editNumber2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					queryNonNetworkInvoice();
					return true;
				}
				return false;
			}
		});

		mPager.setAdapter(new InvoicePagerAdapter());
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPager.setCurrentItem(0);
	}

	/**
	 * 初始化宽度偏移量：下划线为屏幕宽度的一半
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Each tab spans half the screen, e.g. a 1080-pixel screen gives position_one 540, which
		// is both the underline width and the shift between tabs.
		position_one = (int) (screenW / 2.0);
		ViewGroup.LayoutParams para = ivBottomLine.getLayoutParams();
		para.width = position_one;
		ivBottomLine.setLayoutParams(para);
	}

	/**
	 * 网络发票查询，结果用对话框显示
	 */
	private void queryNetworkInvoice() {
		String code = editCode.getText().toString().trim();
		String number = editNumber.getText().toString().trim();
		if (!validate(code, number)) {
			return;
		}
		// The keys fpdm, fphm and je are the parameter names sent with the query; je is sent even
		// when empty, since validate checks only code and number.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fpdm", code);
		data.put("fphm", number);
		data.put("je", editAmount.getText().toString().trim());
		new QueryLoader() {
			@Override
			protected void display(String result) {
				// Runs only for a non-null reply, because the base loader shows a toast for
				// failures instead.
				new AlertDialog.Builder(InvoiceListActivity.this)
						.setTitle("查询结果")
						.setMessage(result.trim())
						.setPositiveButton("确定", null)
						.show();
			}
		}.execute(data);
	}

	/**
	 * 非网络发票查询，结果显示在页面上
	 */
	private void queryNonNetworkInvoice() {
		String code = editCode2.getText().toString().trim();
		String number = editNumber2.getText().toString().trim();
		if (!validate(code, number)) {
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fpdm", code);
		data.put("fphm", number);
		new QueryLoader() {
			@Override
			protected void display(String result) {
				textResult.setText(result.trim());
			}
		}.execute(data);
	}

	/**
	 * Callers pass trimmed text, so whitespace-only input counts as empty and gets the toast.
	 */
	private boolean validate(String code, String number) {
		if ("".equals(code) || "".equals(number)) {
			Toast.makeText(this, "请输入发票代码和发票号码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 发票查询任务：在非UI线程中发送查询请求，结果为服务器返回的文本，失败时为 null
	 */
	private abstract class QueryLoader extends ActivityUtils.AsyncLoader<Map<String, Object>, String> {
		/**
		 * Binds the loader to this activity, which supplies the context for the base class's
		 * failure toast.
		 */
		QueryLoader() {
			super(InvoiceListActivity.this);
		}

		@Override
		protected String doInBackground(Map<String, Object>... params) {
			try {
				// Only the first map is used; each query passes exactly one.
				return HttpUtils.getString(URL_QUERY, params[0], Charset.forName("UTF-8"));
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returning null hands failure reporting to the base class's toast.
			return null;
		}
	}

	/**
	 * 页卡内容
	 */
	private class InvoicePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page objects are the views themselves, because instantiateItem returns the view
			// it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = viewList.get(position);
			// The same view instance is re-added each time, so destroyItem must remove it before
			// it can be instantiated again.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Only moves the pager; the underline follows through onPageSelected.
			mPager.setCurrentItem(index);
		}
	}

	/**
	 * 页卡切换监听：下划线移到选中的头标下
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Animates from the old tab's offset to the new one, e.g. moving from page 0 to page 1
			// with position_one 540 slides the line from 0 to 540 pixels.
			Animation animation = new TranslateAnimation(currIndex * position_one,
					position * position_one, 0, 0);
			// Updated after the animation is built, so the start offset still uses the previous
			// page.
			currIndex = position;
			animation.setFillAfter(true);// True: 图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}
	}
}
