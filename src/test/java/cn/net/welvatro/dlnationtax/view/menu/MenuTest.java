/*
 * Opens each left-menu screen of NewsGroupActivity, runs the version checks against the UpdateSite
 * on the BureauServer, and checks the right menu's web pages and version label. setUp replaces the
 * AsyncTask executor with one that runs each task on the calling thread, so after idle() a
 * background result is already on screen and no wall-clock polling is needed. Screens launched
 * from a menu are built with AppTestHelper.next from the activity that launched them. Some tests
 * swap or reconfigure a server site mid-test to get an error answer or a different version.
 */
package cn.net.welvatro.dlnationtax.view.menu;

import static cn.net.welvatro.dlnationtax.AppTestHelper.next;
import static cn.net.welvatro.dlnationtax.AppTestHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.activity.WebViewActivity;
import cn.net.welvatro.dlnationtax.view.date.DateActivity;
import cn.net.welvatro.dlnationtax.view.invoice.InvoiceListActivity;
import cn.net.welvatro.dlnationtax.view.map.IRDItemActivity;
import cn.net.welvatro.dlnationtax.view.map.IRDNavigationActivity;
import cn.net.welvatro.dlnationtax.view.map.MokaLocationActivity;
import cn.net.welvatro.dlnationtax.view.news.NewsGroupActivity;
import cn.net.welvatro.dlnationtax.view.other.AboutActivity;
import cn.net.welvatro.stub.BureauServer;
import cn.net.welvatro.stub.UpdateSite;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * 左菜单的各界面、新版本检查、右菜单的网页与版本号
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private BureauServer server;
	private NewsGroupActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppTestHelper.startServer();
		// 后台任务就地执行，idle 之后结果已显示
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				// Running the task inline puts its result messages on the main looper at once, so
				// a single idle delivers them.
				command.run();
			}
		});
		// Built after the override, so tasks started during setup, including the version check
		// scheduled on start, also run inline.
		main = Robolectric.buildActivity(NewsGroupActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 点左菜单（或右菜单）的第 row 行 */
	private void menu(int frame, int row) {
		// The row is passed as both position and id, then the looper is idled so the click's work
		// finishes before the caller asserts.
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(frame)).getListView();
		list.performItemClick(null, row, row);
		idle();
	}

	private UpdateSite updates() {
		// The cast holds only while the update host is registered with an UpdateSite.
		return (UpdateSite) server.site("app.welvatro.example");
	}

	@Test
	public void dateShowsEveryMonthsDeadlineAndAboutShowsOverview() throws Exception {
		menu(R.id.menu_left_frame, 0);
		DateActivity date = next(main, DateActivity.class);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int moved = 0;
		for (int m = 1; m <= 12; m++) {
			// 15日，遇周六、周日顺延到周一
			LocalDate d = LocalDate.of(year, m, 15);
			// Example: a 15th on a Saturday advances twice to the 17th, a Monday; a 15th on a
			// Sunday advances once to the 16th.
			while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
				d = d.plusDays(1);
			}
			// Counts months whose deadline moved, so the final assertion makes sure the year
			// actually exercises the weekend shift.
			moved += d.getDayOfMonth() == 15 ? 0 : 1;
			// Month views are looked up by the names text1 to text12, so the loop can address each
			// one by number.
			int id = date.getResources().getIdentifier("text" + m, "id", date.getPackageName());
			assertEquals(m + "月\n申报期限：" + m + "月" + d.getDayOfMonth() + "日", text(date, id));
		}
		assertTrue("每年总有15日落在周末", moved > 0);

		menu(R.id.menu_left_frame, 3);
		AboutActivity about = next(main, AboutActivity.class);
		assertTrue(text(about, R.id.textView3).contains("征期日历：查看本年度各月的纳税申报期限"));
	}

	@Test
	public void mapRowsOpenOfficePageWhoseIconShowsItOnTheMapApp() throws Exception {
		menu(R.id.menu_left_frame, 1);
		IRDNavigationActivity navi = next(main, IRDNavigationActivity.class);
		ExpandableListView list = (ExpandableListView) navi.findViewById(R.id.list1);
		idle();
		// Four rows while collapsed; after row 0 is expanded the count becomes 6, so group 0 has
		// two children.
		assertEquals(4, list.getCount());
		ImageView indicator = (ImageView) list.getChildAt(0).findViewById(R.id.indicator);
		// getCreatedFromResId identifies which drawable resource each indicator shows: the
		// collapse icon on a group with children, and the empty icon on row 1, which has none.
		assertEquals(R.drawable.ird_item_collapse, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		ImageView noSub = (ImageView) list.getChildAt(1).findViewById(R.id.indicator);
		assertEquals(R.drawable.ird_item_empty, shadowOf(noSub.getDrawable()).getCreatedFromResId());

		// 办税服务厅行打开它的页面
		list.getChildAt(1).performClick();
		IRDItemActivity office = next(navi, IRDItemActivity.class);
		assertEquals("西岗区办税服务厅", text(office, R.id.title));
		assertEquals("地址： 大连市西岗区长江路 150 号", text(office, R.id.address));
		assertEquals("邮编： 116011", text(office, R.id.zipCode));
		assertEquals("电话： 0411-83600101", text(office, R.id.telephone));
		// The description is loaded with loadDataWithBaseURL; only the presence of the
		// office-hours text is checked.
		assertTrue(shadowOf((WebView) office.findViewById(R.id.briefDesc)).getLastLoadDataWithBaseURL().data.contains("办公时间"));
		assertTrue(((ImageView) office.findViewById(R.id.picture)).getDrawable() != null);

		// 展开后点下属服务点
		indicator.performClick();
		idle();
		assertEquals(6, list.getCount());
		assertEquals(R.drawable.ird_item_expand, shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId());
		// After the expansion, positions 1 and 2 are group 0's children, so position 2 is its
		// second child.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		IRDItemActivity sub = next(navi, IRDItemActivity.class);
		assertEquals("港湾办税服务点", text(sub, R.id.title));

		// 没有地图应用：提示；装了地图应用：交给它经纬度
		sub.findViewById(R.id.location_icon).performClick();
		Intent where = shadowOf(sub).getNextStartedActivity();
		// With nothing installed that handles geo intents, MokaLocationActivity only shows a
		// toast.
		Robolectric.buildActivity(MokaLocationActivity.class, where).setup();
		assertEquals("没有可用的地图应用", ShadowToast.getTextOfLatestToast());
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		// Registering a component with a VIEW, DEFAULT and geo filter lets the same intent
		// resolve, so the rebuilt screen hands over coordinates formatted to six decimals, both in
		// the path and in q, and then finishes.
		shadowOf(sub.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(sub.getPackageManager()).addIntentFilterForActivity(maps, geo);
		MokaLocationActivity moka = Robolectric.buildActivity(MokaLocationActivity.class, where).setup().get();
		Intent view = shadowOf(moka).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("geo:38.926800,121.653500?q=38.926800,121.653500", view.getDataString());
		assertTrue(moka.isFinishing());
	}

	@Test
	public void invoiceQueryOnBothPages() throws Exception {
		menu(R.id.menu_left_frame, 2);
		InvoiceListActivity invoice = next(main, InvoiceListActivity.class);
		View query = invoice.findViewById(R.id.button1);
		query.performClick();
		assertEquals("请输入发票代码和发票号码", ShadowToast.getTextOfLatestToast());

		// 网络发票：代码、号码、金额，结果在对话框中
		String[][] cases = { { "1280", "开票单位：大连示例商贸有限公司，金额：1280.00元" }, { "1000", "查无此发票信息" } };
		for (String[] c : cases) {
			((EditText) invoice.findViewById(R.id.editText1)).setText("121020000001");
			((EditText) invoice.findViewById(R.id.editText2)).setText("00012345");
			((EditText) invoice.findViewById(R.id.editText3)).setText(c[0]);
			query.performClick();
			idle();
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}

		// 非网络发票：输入号码后按搜索键，结果显示在页面上
		invoice.findViewById(R.id.tv_tab_2).performClick();
		EditText number = (EditText) invoice.findViewById(R.id.editText5);
		((EditText) invoice.findViewById(R.id.editText4)).setText("221020000002");
		String[][] numbers = { { "00067890", "开票单位：大连港湾餐饮有限公司，金额：356.50元" }, { "00067891", "查无此发票信息" } };
		for (String[] n : numbers) {
			number.setText(n[0]);
			// On the second tab the search action on the number field starts the query, and the
			// result goes to textView5 instead of a dialog.
			number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			idle();
			assertEquals(n[1], text(invoice, R.id.textView5));
		}
	}

	@Test
	public void invoiceQueryWorksAgainAfterOneErrorAnswer() throws Exception {
		// 发票服务先答一次错误（404），之后照常
		final BureauServer.Site site = server.site("wx.bureau.example");
		final boolean[] failed = { false };
		server.register("wx.bureau.example", new BureauServer.Site() {
			public BureauServer.Response handle(BureauServer.Request req) throws Exception {
				if (!failed[0]) {
					failed[0] = true;
					return null;
				}
				return site.handle(req);
			}
		});
		menu(R.id.menu_left_frame, 2);
		InvoiceListActivity invoice = next(main, InvoiceListActivity.class);
		((EditText) invoice.findViewById(R.id.editText1)).setText("121020000001");
		((EditText) invoice.findViewById(R.id.editText2)).setText("00012345");
		invoice.findViewById(R.id.button1).performClick();
		idle();
		assertEquals("数据加载失败，请重试！", ShadowToast.getTextOfLatestToast());
		// The failed answer produced only a toast, no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second click uses the same fields and reaches the original site; the amount field
		// was never set, yet the answer matches the 1280 case.
		invoice.findViewById(R.id.button1).performClick();
		idle();
		assertEquals("开票单位：大连示例商贸有限公司，金额：1280.00元",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void manualCheckDownloadsNewerVersionAndOpensInstaller() {
		menu(R.id.menu_left_frame, 4);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.1，是否立即更新？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在下载新版本", shadowOf(progress).getTitle().toString());
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.updateProgress);
		// Max and progress both equal 10240, and so does the downloaded file's length, so the bar
		// reaches its end once the whole file has arrived.
		assertEquals(10240, bar.getMax());
		assertEquals(10240, bar.getProgress());
		// The progress dialog is dismissed once the download completes, before the installer
		// intent is started.
		assertFalse(progress.isShowing());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(10240, new File(install.getData().getPath()).length());
	}

	@Test
	public void manualCheckDeclinedNotNewerAndOffline() {
		// 不更新：什么也不做
		menu(R.id.menu_left_frame, 4);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		// Declining creates no further dialog and starts nothing.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(main).getNextStartedActivity());

		updates().setVersion(1, "1.0");
		menu(R.id.menu_left_frame, 4);
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		// An up-to-date result is reported by toast alone, with no new dialog.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

		// With no active network the check ends in a toast about the connection.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(R.id.menu_left_frame, 4);
		assertEquals("您没有打开网络，请打开网络连接!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quietCheckTenSecondsAfterStartAsksOnlyWhenNewer() {
		// The start-up check is delayed, so ten seconds of simulated time pass before its dialog
		// appears without any menu click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.1，是否立即更新？", shadowOf(ask).getMessage().toString());

		updates().setVersion(1, "1.0");
		// A second main screen is built after the version change; its delayed check finds no newer
		// version and, unlike the manual check, shows neither a dialog nor a toast.
		Robolectric.buildActivity(NewsGroupActivity.class).setup();
		int toasts = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void rightMenuOpensServicePagesWithDeviceIdAndShowsVersion() {
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM and a set device id are both needed for the id to appear as the wxopenid
		// parameter of two pages.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setDeviceId("860000000000001");
		assertEquals("v1.0", text(main, R.id.version));

		String base = "http://wx.bureau.example/jbfs/";
		String[][] pages = { { "大厅流量", base + "weixinnew/nsfw.html#div_Paidui" },
				{ "办税预约", base + "taxWx/_weixinInit.act?page=wxyy&wxopenid=860000000000001" },
				{ "预约凭证", base + "taxWx/_weixinInit.act?page=wxyypz&wxopenid=860000000000001" } };
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_right_frame)).getListView();
		for (String[] p : pages) {
			@SuppressWarnings("unchecked")
			int row = ((ArrayAdapter<String>) list.getAdapter()).getPosition(p[0]);
			menu(R.id.menu_right_frame, row);
			Intent intent = shadowOf(main).getNextStartedActivity();
			// Only the hall-traffic page gets back set to true; the others default to false.
			assertEquals(p[0].equals("大厅流量"), intent.getBooleanExtra("back", false));
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
			// WebViewActivity loads the URL carried by the intent, so the last loaded URL must
			// match the expected one exactly.
			assertEquals(p[1], shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		}
	}
}
