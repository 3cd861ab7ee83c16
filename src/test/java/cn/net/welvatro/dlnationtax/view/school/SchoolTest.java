/*
 * Exercises the tax school pages against the stub server: the course list on the main screen, the
 * course intro, login with captcha, signing up, my courses with cancel, logout, registration,
 * password recovery, a load failing after the screen is gone, and adapter row reuse. openTab()
 * reaches the course tab through the static CourseListFragment.instance, which list() then reads,
 * so list() is only valid after openTab() has waited. dialog() and toast() wait for the next
 * dialog or toast, and type() sets field text without key events.
 */
package cn.net.welvatro.dlnationtax.view.school;

import static cn.net.welvatro.dlnationtax.AppTestHelper.next;
import static cn.net.welvatro.dlnationtax.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.news.NewsGroupActivity;
import cn.net.welvatro.dlnationtax.view.news.NewsTextActivity;
import cn.net.welvatro.stub.BureauServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 纳税学堂：课程列表、课程介绍、登录、报名、我的课程、退出、注册、找回密码
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SchoolTest {
	/**
	 * First course title, checked in the list, on the intro page and in my courses.
	 */
	private static final String FIRST = "增值税发票管理新规解读";
	private BureauServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestHelper.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// 打开主界面的纳税学堂页，等到三门课显示出来
	private NewsGroupActivity openTab() throws Exception {
		final NewsGroupActivity main = Robolectric.buildActivity(NewsGroupActivity.class).setup().get();
		main.findViewById(R.id.tv_tab_4).performClick();
		waitUntil("课程列表", new Callable<Boolean>() {
			public Boolean call() {
				// Checking getActivity() against main keeps a fragment left in the static field by
				// an earlier test from passing; four children are the header plus three courses.
				CourseListFragment f = CourseListFragment.instance; // 静态字段，可能还是上个测试的
				return f != null && f.getActivity() == main && list().getChildCount() == 4;
			}
		});
		return main;
	}

	private static ListView list() {
		return (ListView) CourseListFragment.instance.getView().findViewById(R.id.newslistView);
	}

	// 屏幕上第 position 行（列表头占第 0 行）的视图 id 的文字
	private static String text(ListView list, int position, int id) {
		// getChildAt takes the on-screen index, so this only reads rows that are laid out, with
		// the header at 0.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void toast(final String text) throws Exception {
		waitUntil("提示 " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// 等到新的对话框出现，返回它的文字，并点 OK
	private static String dialog(final AlertDialog old) throws Exception {
		// Passing the previous dialog keeps it from counting again; with null, any showing dialog
		// is accepted.
		waitUntil("对话框", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != old && d.isShowing();
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		// The OK click is followed by idling the main looper so whatever the click posts runs
		// before the caller continues.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void courseListOpensCoursePageAndSigningUpLoggedOutAsksToLogIn() throws Exception {
		NewsGroupActivity main = openTab();
		ListView list = list();
		assertEquals(FIRST, text(list, 1, R.id.txtTitle));
		// The date line is date and time, two spaces, the teacher, two spaces, then the seats
		// left.
		assertEquals("2026-12-05 09:00  张明  剩余 30", text(list, 1, R.id.txtDate));
		assertEquals("报名", text(list, 1, R.id.btnSubmit));
		assertEquals("预约", text(list, 2, R.id.btnSubmit));
		assertEquals("报名结束", text(list, 3, R.id.txtStatus));
		// The closed course shows a status text instead, and its button is INVISIBLE, so it still
		// takes up space.
		assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.btnSubmit).getVisibility());

		// 轻点第一门课：打开课程介绍
		View row = list.getChildAt(1);
		// A real down/up pair at (20,20) inside the row is sent instead of performClick, so the
		// tap goes through the row's own touch handling.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		final Activity page = next(main, NewsTextActivity.class);
		waitUntil("课程介绍", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL() != null;
			}
		});
		String html = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		// The intro HTML must contain the title, a body phrase and the width="100%" attribute.
		assertTrue(html, html.contains(FIRST) && html.contains("红字发票") && html.contains("width=\"100%\""));
		assertEquals("2026-12-05 09:00", AppTestHelper.text(page, R.id.textDate));

		// 未登录时报名：打开登录界面
		list.getChildAt(1).findViewById(R.id.btnSubmit).performClick();
		next(main, LoginActivity.class);
	}

	@Test
	public void loginSignUpMyCoursesAndLogout() throws Exception {
		final NewsGroupActivity main = openTab();
		assertEquals("未登录", AppTestHelper.text(main, R.id.txtUserName));
		// 校验码图迟迟不到时登录界面照常打开，图到了再显示
		CountDownLatch captcha = AppTestHelper.hold(server, "203.0.113.10:8280");
		main.findViewById(R.id.btnLogin).performClick();
		Activity login = next(main, LoginActivity.class);
		captcha.countDown();
		AppTestHelper.picture(login, R.id.jymImage, null);
		// The code the stub issued under "rand"; the first attempt appends "1" to make it wrong,
		// and the same code is then reused for the later attempts.
		String code = server.lastCaptcha("203.0.113.10:8280", "rand");

		type(login, R.id.txtUserName, "wangli");
		type(login, R.id.txtPassword, "123456");
		type(login, R.id.txtJymValue, code + "1");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("验证码错误，请重新输入", dialog(null));
		// Kept so the next dialog() call waits for a new dialog rather than the one just handled.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		type(login, R.id.txtPassword, "654321");
		type(login, R.id.txtJymValue, code);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("用户名或密码错误", dialog(first));

		type(login, R.id.txtPassword, "123456");
		type(login, R.id.txtJymValue, code);
		login.findViewById(R.id.btnLogin).performClick();
		waitUntil("登录后显示用户名", new Callable<Boolean>() {
			public Boolean call() {
				return "wangli".equals(AppTestHelper.text(main, R.id.txtUserName));
			}
		});
		// A successful login finishes the login screen, and the main screen swaps login for logout
		// and my courses.
		assertTrue(login.isFinishing());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnMyCourse).getVisibility());

		// 报名：服务器的回答，下拉刷新后名额少一个
		final ListView list = list();
		list.getChildAt(1).findViewById(R.id.btnSubmit).performClick();
		// The toast carries the sign-up number returned by the server.
		toast("报名成功，编号 2026120001");
		// 从一行上往下拉（行是可点的，列表在第一次移动时才接手）
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The y values double as time offsets; the small early moves let the list take over the
		// gesture from the clickable row before the long drag.
		for (int y : new int[] { 40, 60, 200, 1000 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
		// After the refresh, the first course's seats drop from 30 to 29.
		waitUntil("剩余 29", new Callable<Boolean>() {
			public Boolean call() {
				return text(list, 1, R.id.txtDate).endsWith("剩余 29");
			}
		});

		// 我的课程：列出这门课，取消后为空
		main.findViewById(R.id.btnMyCourse).performClick();
		final Activity mine = next(main, MyCourseActivity.class);
		final ListView courses = (ListView) mine.findViewById(R.id.myCourselist);
		waitUntil("我的课程", new Callable<Boolean>() {
			public Boolean call() {
				// Two children are the header plus the one course just booked.
				return courses.getChildCount() == 2;
			}
		});
		assertEquals(FIRST, text(courses, 1, R.id.txtTitle));
		assertEquals("2026-12-05 09:00 中山区办税服务厅 已报名", text(courses, 1, R.id.txtDate));
		assertEquals("取消", text(courses, 1, R.id.btnSubmit));
		courses.getChildAt(1).findViewById(R.id.btnSubmit).performClick();
		waitUntil("取消后列表为空", new Callable<Boolean>() {
			public Boolean call() {
				// After cancelling, the empty text shows and only the header remains, so the count
				// is 1.
				return mine.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE && courses.getCount() == 1;
			}
		});

		// 退出
		main.findViewById(R.id.btnLogout).performClick();
		// Idling lets the logout finish before the header texts and buttons are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未登录", AppTestHelper.text(main, R.id.txtUserName));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnMyCourse).getVisibility());
	}

	@Test
	public void createAccountThenFindItsPassword() throws Exception {
		// Login is built alone here, so the main screen is not involved in registration.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnSignUp).performClick();
		Activity signUp = next(login, SignUpActivity.class);
		View submit = signUp.findViewById(R.id.btnSubmit);
		submit.performClick();
		// Validation toasts are asserted at once, without waiting, so these checks run before any
		// request.
		assertEquals("用户名不能为空。", ShadowToast.getTextOfLatestToast());
		type(signUp, R.id.ediLoginName, "li si");
		submit.performClick();
		// "li si" fails because of its space.
		assertEquals("用户名只能为字母或数字，且长度不能超过50位。", ShadowToast.getTextOfLatestToast());

		// 用户名已被占用：注册失败
		type(signUp, R.id.ediLoginName, "wangli");
		type(signUp, R.id.ediPassword, "abc123");
		type(signUp, R.id.ediPassworda, "abc123");
		type(signUp, R.id.ediRealName, "李四");
		type(signUp, R.id.ediTelNum, "13800000002");
		type(signUp, R.id.ediTaxnum, "210203000000002");
		submit.performClick();
		// The stub already has "wangli", so the filled form is refused with a dialog.
		assertEquals("注册失败！", dialog(null));

		// Only the name and passwords are retyped; the real name, phone and tax number stay from
		// the failed attempt.
		type(signUp, R.id.ediLoginName, "lisi");
		type(signUp, R.id.ediPassword, "abc123");
		type(signUp, R.id.ediPassworda, "abc123");
		submit.performClick();
		toast("注册成功！");
		// Advancing the clock one second lets the delayed finish of the sign-up screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(signUp.isFinishing());

		// 找回新账户的密码：手机号不对时提示，三项都对时对话框
		login.findViewById(R.id.btnForget).performClick();
		Activity forget = next(login, ForgetActivity.class);
		type(forget, R.id.ediLoginName, "lisi");
		type(forget, R.id.ediTelNum, "13800000009");
		type(forget, R.id.ediTaxnum, "210203000000002");
		forget.findViewById(R.id.btnSubmit).performClick();
		// The phone number differs from the one registered, so the check is refused with a toast.
		toast("用户名、手机号码与纳税人识别号不符");
		type(forget, R.id.ediTelNum, "13800000002");
		forget.findViewById(R.id.btnSubmit).performClick();
		// Passing the latest dialog, the failed registration's, makes the wait skip it.
		assertEquals("密码重置成功，新密码已发送至您的手机", dialog(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(forget.isFinishing());
	}

	@Test
	public void courseTabLeftBeforeItsLoadFailsDoesNotCrash() throws Exception {
		// The list from AppTestHelper.queueTasks is run by hand only after the main screen is
		// destroyed.
		List<Runnable> tasks = AppTestHelper.queueTasks();
		ActivityController<NewsGroupActivity> main = Robolectric.buildActivity(NewsGroupActivity.class).setup();
		main.get().findViewById(R.id.tv_tab_4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().stop().destroy();
		// 离开主界面后学堂的课程列表才加载失败：不崩溃
		server.register("203.0.113.10:8280", new BureauServer.Site() {
			public BureauServer.Response handle(BureauServer.Request req) {
				// A null response makes the course list load fail; the test passes if running the
				// tasks throws nothing.
				return null;
			}
		});
		for (Runnable task : tasks) {
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myCourseRowReusedForACourseWithoutCancelCancelsNothing() {
		List<Map<String, String>> courses = new ArrayList<Map<String, String>>();
		// Two bookings, one with a cancel operation and one with a print operation.
		for (String[] c : new String[][] { { "vmCprAction.do?method=cancel&cprId=2026120001", "取消" },
				{ "vmCprAction.do?method=print&cprId=2026120002", "打印" } }) {
			Map<String, String> course = new HashMap<String, String>();
			course.put("operate", c[0]);
			course.put("operateName", c[1]);
			courses.add(course);
		}
		MyCourseListAdapter adapter = new MyCourseListAdapter(RuntimeEnvironment.getApplication(), courses);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, parent);
		// Passing row as convertView for position 1 must return the same view, now showing the
		// second booking.
		assertEquals(row, adapter.getView(1, row, parent)); // 列表滚动时第一行的视图给了第二行
		assertEquals("打印", ((TextView) row.findViewById(R.id.btnSubmit)).getText().toString());
		// The reused row must drop the cancel listener it got for position 0, since printing has
		// no action.
		assertFalse(row.findViewById(R.id.btnSubmit).hasOnClickListeners());
	}
}
