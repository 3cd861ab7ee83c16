/*
 * Covers online tax filing against the stub server: login with captcha, the taxpayer page rows by
 * filing state, the small VAT form, the B-type income tax form and payment after filing. fill()
 * and login() type credentials plus the captcha the stub last issued, and dialog() records each
 * handled dialog in seen, so the next call waits for a newer one. type() simulates the in-app
 * numeric keyboard: tapping a field makes the forms recompute their derived columns, so tests
 * retype a field to force a recalculation.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import static cn.net.welvatro.dlnationtax.AppTestHelper.next;
import static cn.net.welvatro.dlnationtax.AppTestHelper.text;
import static cn.net.welvatro.dlnationtax.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.stub.BureauServer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 网络申报：登录、办税大厅、小规模增值税申报表、企业所得税 B 类表、正式申报与扣款
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TaxFilingTest {
	/**
	 * The first code has both forms; the second is a general taxpayer that sees neither.
	 */
	private static final String SMALL = "210203000012345", GENERAL = "210211000067890";
	private BureauServer server;
	/**
	 * Last dialog handled by dialog(); JUnit makes a new instance per test, so it starts null.
	 */
	private AlertDialog seen;

	@Before
	public void setUp() throws Exception {
		server = AppTestHelper.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	// 填写登录信息（校验码照图上的数字）并登录
	private void fill(LoginActivity login, String taxCode, String password) {
		((TextView) login.findViewById(R.id.taxCode)).setText(taxCode);
		((TextView) login.findViewById(R.id.password)).setText(password);
		((TextView) login.findViewById(R.id.jymValue)).setText(server.lastCaptcha("wssb.dlntax.gov.cn", "JYM"));
		login.findViewById(R.id.btnLogin).performClick();
	}

	private MainActivity login(LoginActivity login, String taxCode, String password) throws Exception {
		fill(login, taxCode, password);
		return next(login, MainActivity.class);
	}

	private MainActivity loginSmall() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Waiting for the picture ensures the stub has issued the captcha fill() reads.
		AppTestHelper.picture(login, R.id.jymImage, null);
		return login(login, SMALL, "123456");
	}

	// 等到新的对话框，返回“标题|内容”，并点 OK
	private String dialog() throws Exception {
		waitUntil("对话框", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != seen && d.isShowing();
			}
		});
		seen = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence title = shadowOf(seen).getTitle();
		// E.g. title "扣款成功" and a message give "扣款成功|" plus the message; an empty or null title
		// gives the message alone.
		String text = (title == null || title.length() == 0 ? "" : title + "|") + shadowOf(seen).getMessage();
		seen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	private static void waitFor(String what, final Activity a, final int id, final String text) throws Exception {
		waitUntil(what, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	// 轻点输入框（弹出数字键盘并重算），用数字键盘删去原值后键入 text。
	// Robolectric 的 getCurrentFocus() 只返回测试设定的视图：设为轻点的输入框，同真机上 requestFocus() 之后
	private static void type(Activity a, int id, String text) {
		EditText edit = (EditText) a.findViewById(id);
		shadowOf(a).setCurrentFocus(edit);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; per the comment above, that tap shows the keyboard and
		// recomputes the form.
		edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// getOnKeyboardActionListener is protected in KeyboardView, so it is called through
		// reflection.
		KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(a.findViewById(R.id.keyboardView),
				"getOnKeyboardActionListener");
		// Deletes one character per key until the field is empty; the loop only ends if each
		// delete shortens the text.
		while (edit.length() > 0) {
			keys.onKey(Keyboard.KEYCODE_DELETE, null);
		}
		for (char c : text.toCharArray()) {
			// Each char is sent as its own key code, e.g. '.' as 46.
			keys.onKey(c, null);
		}
	}

	@Test
	public void wrongLoginShowsReasonThenTaxpayerPageShowsRowsByState() throws Exception {
		// 校验码图迟迟不到时登录界面照常打开，图到了再显示
		CountDownLatch held = AppTestHelper.hold(server, "wssb.dlntax.gov.cn");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		held.countDown();
		Bitmap picture = AppTestHelper.picture(login, R.id.jymImage, null);

		// 密码错误：提示原因，清空校验码并换一张
		fill(login, SMALL, "000000");
		waitUntil("错误提示", new Callable<Boolean>() {
			public Boolean call() {
				return "密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A failed login empties the captcha field, and the following picture() call is given the
		// old bitmap.
		assertEquals("", text(login, R.id.jymValue));
		picture = AppTestHelper.picture(login, R.id.jymImage, picture);

		// 用新校验码登录：登记信息，增值税表已保存未申报，B 类表未填
		MainActivity main = login(login, SMALL, "123456");
		assertEquals("大连海晨商贸有限公司", text(main, R.id.txtCompanyName));
		assertEquals(SMALL, text(main, R.id.txtTaxCode));
		assertEquals("李明", text(main, R.id.txtAccountManager));
		assertEquals("2019-03-15", text(main, R.id.txtRegistDate));
		assertEquals(View.VISIBLE, visibility(main, R.id.txtTaxSmallStatus));
		assertEquals("未申报", text(main, R.id.btnTaxSmallSubmit));
		assertTrue(main.findViewById(R.id.lytTaxSmallSubmit).isEnabled());
		assertEquals(View.GONE, visibility(main, R.id.txtTaxBtypeStatus));
		assertFalse(main.findViewById(R.id.lytTaxBtypeSubmit).isEnabled());
		assertEquals(View.VISIBLE, visibility(main, R.id.lytSubmitMoney));
		// A successful login clears the tax code field on the login screen.
		assertEquals("", text(login, R.id.taxCode));

		// 回到登录页换一户：一般纳税人看不到这两张表
		controller.pause().resume();
		AppTestHelper.picture(login, R.id.jymImage, picture);
		MainActivity general = login(login, GENERAL, "654321");
		assertEquals("大连北方机械制造有限公司", text(general, R.id.txtCompanyName));
		for (int id : new int[] { R.id.lytTaxSmall, R.id.lytTaxSmallSubmit, R.id.lytTaxBtype, R.id.lytTaxBtypeSubmit, R.id.lytSubmitMoney }) {
			assertEquals(View.GONE, visibility(general, id));
		}
	}

	@Test
	public void smallFormShowsStoredValuesDeletesComputesRefusesAndSaves() throws Exception {
		final MainActivity main = loginSmall();
		main.findViewById(R.id.lytTaxSmall).performClick();
		Activity form = next(main, SmallTaxActivity.class);
		assertEquals("20000.00", text(form, R.id.ediValue0));
		assertEquals("5000.00", text(form, R.id.ediValue4));
		assertEquals("600.00", text(form, R.id.disValue3));
		assertEquals("240.00", text(form, R.id.disValue4));

		// 删除：办税大厅变为未填
		form.findViewById(R.id.btnDelete).performClick();
		// Deleting confirms with a dialog, then the taxpayer page shows the form as unfilled with
		// its submit row disabled.
		assertEquals("删除成功", dialog());
		waitUntil("增值税表未填", new Callable<Boolean>() {
			public Boolean call() {
				return visibility(main, R.id.txtTaxSmallStatus) == View.GONE;
			}
		});
		assertFalse(main.findViewById(R.id.lytTaxSmallSubmit).isEnabled());

		// 重填：键入时算第 6 栏（7+8+9）与第 12 栏（3%）
		main.findViewById(R.id.lytTaxSmall).performClick();
		form = next(main, SmallTaxActivity.class);
		assertEquals("0.00", text(form, R.id.ediValue0));
		type(form, R.id.ediValue17, "3000");
		type(form, R.id.ediValue20, "1000.5");
		assertEquals(View.VISIBLE, visibility(form, R.id.keyboard));
		// The two display fields mirror the typed values in two-decimal form: "1000.5" becomes
		// "1000.50".
		assertEquals("3000.00", text(form, R.id.disValue1));
		assertEquals("1000.50", text(form, R.id.disValue2));
		type(form, R.id.ediValue0, "30000");
		type(form, R.id.ediValue6, "2000");
		type(form, R.id.ediValue1, "12000");
		// The expected 960.00 equals 3% of 30000 plus 2000, and 360.00 equals 3% of 12000.
		assertEquals("960.00", text(form, R.id.disValue3));
		assertEquals("360.00", text(form, R.id.disValue4));

		// 第二栏大于第一栏：提示，不提交
		type(form, R.id.ediValue2, "40000");
		// 40000 exceeds the first column's 30000, so submitting is refused with a toast and
		// nothing is saved.
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("应税货物及劳务本期数的第二栏不能大于第一栏", ShadowToast.getTextOfLatestToast());
		type(form, R.id.ediValue2, "10000");
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("保存成功", dialog());
		waitUntil("增值税表已填", new Callable<Boolean>() {
			public Boolean call() {
				return visibility(main, R.id.txtTaxSmallStatus) == View.VISIBLE;
			}
		});
		assertTrue(main.findViewById(R.id.lytTaxSmallSubmit).isEnabled());

		// 再打开：显示保存的值
		main.findViewById(R.id.lytTaxSmall).performClick();
		form = next(main, SmallTaxActivity.class);
		// Reopening reads the saved values back in two-decimal form.
		assertEquals("30000.00", text(form, R.id.ediValue0));
		assertEquals("10000.00", text(form, R.id.ediValue2));
		assertEquals("1000.50", text(form, R.id.ediValue20));
		assertEquals("960.00", text(form, R.id.disValue3));
	}

	@Test
	public void smallFormRoundsHalfCentsUpAndRefusesAMalformedNumber() throws Exception {
		MainActivity main = loginSmall();
		main.findViewById(R.id.lytTaxSmall).performClick();
		Activity form = next(main, SmallTaxActivity.class);
		// 3% 的税额正好半分时进位
		type(form, R.id.ediValue0, "0.5");
		// 3% of 0.5 is 0.015, exactly half a cent, and it must round up to 0.02.
		assertEquals("0.02", text(form, R.id.disValue3));
		type(form, R.id.ediValue17, "0.5");
		// The form also writes computed values into the intent's "data" bundle; this key holds
		// 0.02 after the second entry.
		assertEquals("0.02", form.getIntent().getBundleExtra("data").getString("YSHWJLW_BQS_19"));
		// A lone "." is not a number, so submitting gives the number-format toast.
		type(form, R.id.ediValue1, ".");
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确的数字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void btypeFormTakesAClearedFieldAsZeroAndRefusesAMalformedNumber() throws Exception {
		MainActivity main = loginSmall();
		main.findViewById(R.id.lytTaxBtype).performClick();
		Activity form = next(main, BtypeTaxActivity.class);
		type(form, R.id.ediValue1, "");
		type(form, R.id.ediValue0, "0.05");
		// The cleared field reads 0.00 once another field is tapped and the form recomputes.
		assertEquals("0.00", text(form, R.id.ediValue1));
		type(form, R.id.ediValue2, ".");
		assertEquals("0.01", text(form, R.id.txtValue5)); // 6=4×5=0.005，四舍五入
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确的数字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void btypeFormComputesSavesAndFilingPaysTheTax() throws Exception {
		final MainActivity main = loginSmall();
		main.findViewById(R.id.lytTaxBtype).performClick();
		Activity form = next(main, BtypeTaxActivity.class);
		// Column 5 starts at 0.10 and column 12 at 1500.00; the txtValue ids are one lower than
		// the column numbers.
		assertEquals("0.10", text(form, R.id.txtValue4));
		assertEquals("1500.00", text(form, R.id.txtValue11));

		// 轻点输入框时按 4=1-2-3、6=4×5、9、11=6×10、13=11-12 重算
		type(form, R.id.ediValue0, "120000");
		type(form, R.id.ediValue1, "5000");
		type(form, R.id.ediValue2, "15000");
		// Retyping the first field triggers the recompute with all three inputs present: 120000 −
		// 5000 − 15000 = 100000, × 0.10 = 10000, 2500.00 in column 11 is a quarter of that, and
		// 2500 − 1500 = 1000 is the tax to pay.
		type(form, R.id.ediValue0, "120000");
		assertEquals("100000.00", text(form, R.id.txtValue3));
		assertEquals("10000.00", text(form, R.id.txtValue5));
		assertEquals("0.00", text(form, R.id.txtValue8));
		assertEquals("2500.00", text(form, R.id.txtValue10));
		assertEquals("1000.00", text(form, R.id.txtValue12));
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("保存成功", dialog());
		waitUntil("B 类表已填", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.lytTaxBtypeSubmit).isEnabled();
			}
		});

		// 正式申报：转到扣款页，新税款可选，上期已扣的不能选
		main.findViewById(R.id.lytTaxBtypeSubmit).performClick();
		Activity money = next(main, MoneyTaxActivity.class);
		assertEquals("3400200109001234567", text(money, R.id.txtUserBankNum));
		assertEquals(View.VISIBLE, visibility(money, R.id.txtMessage));
		final ListView list = (ListView) money.findViewById(R.id.listView1);
		waitUntil("税款列表", new Callable<Boolean>() {
			public Boolean call() {
				// Two rows: the new tax and one already deducted last period.
				return list.getChildCount() == 2;
			}
		});
		View row = list.getChildAt(0);
		assertEquals("企业所得税", ((TextView) row.findViewById(R.id.TABLE_NAME_ZH)).getText().toString());
		assertEquals("1000.00", ((TextView) row.findViewById(R.id.YBTSE)).getText().toString());
		assertEquals("未扣款", ((TextView) row.findViewById(R.id.string_status)).getText().toString());
		// The already deducted tax's checkbox is disabled so it cannot be chosen.
		assertFalse(list.getChildAt(1).findViewById(R.id.JKQX).isEnabled());
		((CheckBox) row.findViewById(R.id.JKQX)).performClick();
		// Rebinding the checked row for position 1 and the deduction result show the check stays
		// with the first tax.
		list.getAdapter().getView(1, row, list); // 滚动时这一行的视图复用给下一行：勾选不变
		money.findViewById(R.id.btn_submit).performClick();
		assertEquals("扣款成功|成功扣款1笔，合计1000.00元", dialog());

		// 办税大厅刷新：B 类表已申报；再扣款已无税款
		waitFor("B 类表已申报", main, R.id.btnTaxBtypeSubmit, "已申报");
		assertFalse(main.findViewById(R.id.lytTaxBtypeSubmit).isEnabled());
		main.findViewById(R.id.lytSubmitMoney).performClick();
		// With nothing left to deduct, the payment row only answers with a dialog.
		assertEquals("无需扣款", dialog());
	}
}
