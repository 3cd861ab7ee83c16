/*
 * Drives the main news screen under Robolectric against a stub server that is started before and
 * stopped after every test, so each test begins with the same canned pages. Helpers find a pager
 * page's list fragment by its fragment tag, wait for a given number of data rows, read a row's
 * title from its map, and fake a pull-down gesture. The tests use these helpers to check the
 * splash screen, tabs and side menus, cache-then-network loading, opening an article, the joined
 * laws list, and the failure toasts, including silence once the screen is destroyed.
 */
package cn.net.welvatro.dlnationtax.view.news;

import static cn.net.welvatro.dlnationtax.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.utils.SimpleCryptoUtils;
import cn.net.welvatro.stub.BureauServer;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * 主界面：启动图、四个页卡、左右菜单，通知公告与法律法规列表、下拉刷新、正文
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsGroupActivityTest {

	/**
	 * Notices list address; the cache test names its seeded file by SimpleCryptoUtils.MD5 of this
	 * string, so the cached page is only picked up if the string matches what the first page
	 * requests.
	 */
	private static final String NOTICES = "http://www.news-portal.example/n1057/n4173/n4813727/n4813742/index.html";

	private BureauServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test matters because some tests stop it midway, and tearDown stops
		// whichever server instance is current.
		server = AppTestHelper.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private NewsGroupActivity launch() {
		// setup() runs create, start and resume, so the returned activity still has its splash and
		// background loads pending.
		return Robolectric.buildActivity(NewsGroupActivity.class).setup().get();
	}

	/** 第 page 页的列表，等到它有 rows 行数据（列表头占第 0 行） */
	private ListView list(NewsGroupActivity activity, int page, final int rows) throws Exception {
		// Fragments held by a ViewPager adapter are tagged "android:switcher:<pager
		// id>:<position>", so this finds page's fragment without the adapter; if that page was
		// never created, findFragmentByTag returns null and getView() throws.
		final View view = activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vPager + ":" + page).getView();
		final ListView list = (ListView) view.findViewById(R.id.newslistView);
		waitUntil(rows + " 行", new Callable<Boolean>() {
			public Boolean call() {
				// The header occupies position 0, so asking for rows=4 waits until getCount() is
				// 5.
				return list.getCount() == rows + 1;
			}
		});
		return list;
	}

	@SuppressWarnings("unchecked")
	private static String title(ListView list, int position) {
		// Each list item is a Map keyed by field name; only "title" is read here.
		return ((Map<String, String>) list.getItemAtPosition(position)).get("title");
	}

	/** 按住列表往下拉再松开 */
	private static void pull(ListView list) {
		// All four events share downTime t so the list sees one gesture, and the finger travels
		// from y=10 to y=1000 before lifting; the refresh tests rely on this drag to start a
		// reload.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	@Test
	public void launchShowsNoticesTabsAndMenus() throws Exception {
		NewsGroupActivity activity = launch();
		View splash = activity.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Advancing the main looper by two seconds runs the delayed splash hide; the splash ends
		// INVISIBLE rather than GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, splash.getVisibility());

		ListView notices = list(activity, 0, 4);
		assertEquals("关于办理2026年度个人所得税综合所得汇算清缴有关事项的通告", title(notices, 1));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.vPager);
		// Parallel arrays: clicking tabs[i] must show page pages[i], e.g. tv_tab_5 shows page 3;
		// the last click on tv_tab_1 returns to page 0.
		int[] tabs = { R.id.tv_tab_2, R.id.tv_tab_4, R.id.tv_tab_5, R.id.tv_tab_1 };
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
		}

		// btn_menu toggles the primary menu and btn_setting the secondary one; the second click of
		// each closes it again, so isMenuShowing() becomes false.
		SlidingMenu menu = activity.getSlidingMenu();
		activity.findViewById(R.id.btn_menu).performClick();
		assertTrue(menu.isMenuShowing() && !menu.isSecondaryMenuShowing());
		activity.findViewById(R.id.btn_menu).performClick();
		assertFalse(menu.isMenuShowing());
		activity.findViewById(R.id.btn_setting).performClick();
		assertTrue(menu.isSecondaryMenuShowing());
		activity.findViewById(R.id.btn_setting).performClick();
		assertFalse(menu.isMenuShowing());
	}

	@Test
	public void firstLoadReadsTheCachedPageAndPullingRefreshesFromTheNetwork() throws Exception {
		// 上次保存的旧页面
		String old = "<html><body><table width=\"98%\"><tr><td width=\"79%\"><a href=\"old.html\">旧通知</a></td>"
				+ "<td width=\"18%\">[2026-01-01]</td></tr></table></body></html>";
		// The file is written before launch so the first load finds it; the page holds a single
		// link row, which is why the list is awaited with one row.
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), SimpleCryptoUtils.MD5(NOTICES));
		FileOutputStream os = new FileOutputStream(cache);
		os.write(old.getBytes("UTF-8"));
		os.close();

		ListView notices = list(launch(), 0, 1);
		assertEquals("旧通知", title(notices, 1));
		// Pulling forces a network fetch, whose four rows replace the cached one: count 5 with the
		// header.
		pull(notices);
		waitUntil("刷新后 4 行", isCount(notices, 5));
		assertEquals("关于办理2026年度个人所得税综合所得汇算清缴有关事项的通告", title(notices, 1));
	}

	/**
	 * Unlike list(), the count here is raw and includes the header row.
	 */
	private static Callable<Boolean> isCount(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count;
			}
		};
	}

	@Test
	public void tappedNoticeOpensItsArticle() throws Exception {
		NewsGroupActivity activity = launch();
		ListView notices = list(activity, 0, 4);
		// With the list at the top, child 2 is position 2, the second notice after the header, so
		// its title differs from the title at position 1.
		notices.performItemClick(notices.getChildAt(2), 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsTextActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric records the started intent but does not launch it, so the article screen is
		// built by hand from that intent.
		final NewsTextActivity text = Robolectric.buildActivity(NewsTextActivity.class, intent).setup().get();
		final TextView title = (TextView) text.findViewById(R.id.textTitle);
		waitUntil("正文标题", new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("关于调整办税服务厅冬季工作时间的公告", title.getText().toString());
		assertEquals("2026-11-24", ((TextView) text.findViewById(R.id.textDate)).getText().toString());
		String body = shadowOf((WebView) text.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("冬季工作时间调整为"));
	}

	@Test
	public void lawsTabJoinsBothListPages() throws Exception {
		// Five data rows only appear once both source pages have been fetched and merged; the
		// assertion restates that the header is excluded.
		ListView laws = list(launch(), 1, 5);
		assertEquals(5, laws.getCount() - 1);
	}

	@Test
	public void failedLoadsSayItAndKeepTheRows() throws Exception {
		// Stopping the server before launch makes the very first load fail and show the failure
		// toast.
		server.stop();
		launch();
		waitUntil("加载失败提示", new Callable<Boolean>() {
			public Boolean call() {
				return "数据加载失败，请重试！".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		server = AppTestHelper.startServer();
		// The restarted server fills the list with four rows; stopping it again and resetting
		// toasts means the next toast can only come from the failed refresh.
		ListView notices = list(launch(), 0, 4);
		server.stop();
		ShadowToast.reset();
		pull(notices);
		waitUntil("刷新失败提示", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("数据加载失败，请重试！", ShadowToast.getTextOfLatestToast());
		// Five is the header plus the four earlier rows, kept after the refresh failed.
		assertEquals(5, notices.getCount());
	}

	@Test
	public void listsFailingAfterTheMainScreenIsGoneSayNothing() throws Exception {
		// The tasks collected in the list from AppTestHelper.queueTasks are run by hand only after
		// the activity is destroyed and the server stopped, so every load fails with no screen
		// left; no toast may appear.
		List<Runnable> tasks = AppTestHelper.queueTasks();
		ActivityController<NewsGroupActivity> main = Robolectric.buildActivity(NewsGroupActivity.class).setup();
		// Idling first lets the main-thread work posted during setup run before the activity is
		// torn down.
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().stop().destroy();
		server.stop();
		for (Runnable task : tasks) {
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
