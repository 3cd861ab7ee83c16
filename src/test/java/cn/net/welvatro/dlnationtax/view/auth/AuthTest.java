/*
 * Drives the identity authentication screens through the right-hand menu of NewsGroupActivity.
 * Each test starts a BureauServer and grants READ_PHONE_STATE, and it sets the device id so that
 * scanned codes are bound to IMEI. The tests use a DefaultFileService on the same application to
 * seed and inspect pass.txt and taxCode.txt directly. The helper next builds whatever screen was
 * launched last. await first polls until a background read has launched a screen, then builds it.
 * QR handling runs end to end: scan renders text into a PNG that CaptureActivity reads, and read
 * decodes a displayed bitmap with ZXing.
 */
package cn.net.welvatro.dlnationtax.view.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.service.impl.DefaultFileService;
import cn.net.welvatro.dlnationtax.business.service.impl.NationTaxService;
import cn.net.welvatro.dlnationtax.view.activity.ChangePasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.CreatePasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.PasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.ReadmeActivity;
import cn.net.welvatro.dlnationtax.view.activity.ShowQRActivity;
import cn.net.welvatro.dlnationtax.view.news.NewsGroupActivity;
import cn.net.welvatro.stub.BureauServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zxing.activity.CaptureActivity;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 右侧菜单的办税身份认证：首次使用、扫描授权码、以后使用、业务流程、密码修改、数据重置
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	private static final String IMEI = "860123456789012";
	private static final String TAX = "210200123456789";
	private static final String NAME = "大连某某贸易有限公司";
	private static final String PHONE = "13800000000";
	/**
	 * The entry expected in storage for a scanned three-field code: the three fields plus the
	 * device id, each ending in CRLF.
	 */
	private static final String CODE_A = TAX + "\r\n" + NAME + "\r\n" + PHONE + "\r\n" + IMEI + "\r\n";
	private static final String CODE_B = "210200987654321\r\n大连某某科技有限公司\r\n13900000000\r\n" + IMEI + "\r\n";

	private BureauServer server;
	private Application app;
	private DefaultFileService files;
	/**
	 * Only used to produce the text put into QR images and to split decoded text back into fields.
	 */
	private NationTaxService codes = new NationTaxService();

	@Before
	public void setUp() throws Exception {
		server = AppTestHelper.startServer();
		app = RuntimeEnvironment.getApplication();
		// targetSdk 19：安装时即授予读手机状态的权限
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		files = new DefaultFileService(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstUseThenScan() throws Exception {
		ListView menu = menu();
		// 业务流程：只有说明，没有“继续”
		click(menu, 1);
		assertEquals(View.GONE, next(ReadmeActivity.class).findViewById(R.id.btn_continue).getVisibility());
		// 首次使用：欢迎 → 业务流程（继续）→ 设置密码
		click(menu, 0);
		PasswordActivity welcome = next(PasswordActivity.class);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.body_welcome).getVisibility());
		// Reached from the welcome screen, ReadmeActivity shows its continue button, which leads
		// on to CreatePasswordActivity.
		welcome.findViewById(R.id.btn_submit_welcome).performClick();
		next(ReadmeActivity.class).findViewById(R.id.btn_continue).performClick();
		CreatePasswordActivity create = next(CreatePasswordActivity.class);
		TextView password = (TextView) create.findViewById(R.id.password);
		TextView confirm = (TextView) create.findViewById(R.id.confirmPassword);
		// Submitting with empty fields reports the error as the field's hint, not as a toast, so
		// the hint text is what gets asserted.
		create.findViewById(R.id.btn_submit).performClick();
		assertEquals("密码不能为空", password.getHint().toString());
		password.setText("123456");
		confirm.setText("654321");
		create.findViewById(R.id.btn_submit).performClick();
		assertEquals("校验密码必须与密码保持一致", confirm.getHint().toString());
		confirm.setText("123456");
		create.findViewById(R.id.btn_submit).performClick();
		// The list screen is launched only after a background read of the codes, so it must be
		// polled for rather than taken at once.
		AuthListActivity list = await(AuthListActivity.class);
		assertTrue(files.verifyPassword("123456"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.textView2).getVisibility());
		// Right after the password is created, textView2 is shown and memo stays hidden, unlike
		// the stored-codes case in laterUse where memo is visible.
		assertEquals(View.GONE, list.findViewById(R.id.memo).getVisibility());

		// 不是授权信息的码、已带 SIM 码的码都不收
		scan(list, "aGVsbG8=");
		assertEquals("无效授权信息", ShadowToast.getTextOfLatestToast());
		// This code already carries a fourth field, so it is rejected with a different message
		// than the invalid one.
		scan(list, codes.encode(new String[] { TAX, NAME, PHONE, "sim-0001" }));
		assertEquals("一级授权用户不能再次授权", ShadowToast.getTextOfLatestToast());
		ListView authList = (ListView) list.findViewById(R.id.authList);
		// Neither rejected scan added a row.
		assertEquals(0, authList.getCount());
		// 收下的码绑定本机加密保存，同一税号替换旧的
		scan(list, codes.encode(new String[] { TAX, "大连旧名称有限公司", PHONE }));
		// The first accepted scan opens ShowQRActivity; taking that launch now keeps the second
		// scan's next() from picking up this earlier one.
		next(ShowQRActivity.class);
		scan(list, codes.encode(new String[] { TAX, NAME, PHONE }));
		ShowQRActivity show = next(ShowQRActivity.class);
		// Both scans used the same tax number, so the list still has one row, and storage holds
		// only the second scan's name with the device id appended.
		assertEquals(1, authList.getCount());
		assertArrayEquals(new String[] { CODE_A }, files.readCodes("123456"));
		// The raw file does not contain the tax number as text, so the entry was written
		// encrypted.
		assertFalse(new String(Files.readAllBytes(app.getFileStreamPath("taxCode.txt").toPath())).contains(TAX));
		// 出示的二维码里是带本机 SIM 码的授权信息
		Bitmap qr = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
		// The shown QR decodes to four fields, with IMEI appended as the fourth.
		assertArrayEquals(new String[] { TAX, NAME, PHONE, IMEI }, codes.decode(read(qr)));
	}

	@Test
	public void laterUse() throws Exception {
		// Seeding a password and codes through the service skips the first-use screens, so menu
		// row 0 opens the login body instead of the welcome body.
		files.writePassword("123456");
		files.writeCodes("123456", new String[] { CODE_A, CODE_B });
		click(menu(), 0);
		PasswordActivity login = next(PasswordActivity.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.body).getVisibility());
		TextView password = (TextView) login.findViewById(R.id.password);
		password.setText("111111");
		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("密码输入错误", password.getHint().toString());
		password.setText("123456");
		login.findViewById(R.id.btn_submit).performClick();
		// A correct password again leads through a background read of the codes before
		// AuthListActivity is launched.
		AuthListActivity list = await(AuthListActivity.class);
		ListView authList = (ListView) list.findViewById(R.id.authList);
		assertEquals(2, authList.getCount());
		// 首次使用的提示点一下就不再出现
		View memo = list.findViewById(R.id.memo);
		assertEquals(View.VISIBLE, memo.getVisibility());
		memo.performClick();
		assertEquals(View.GONE, memo.getVisibility());
		assertFalse(files.isNewUser());

		// 点一行出示它的二维码
		shadowOf(Looper.getMainLooper()).idle();
		View row = authList.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same x, 50 ms apart, make a tap; the launched intent carries that
		// row's stored entry in the extra "code".
		touch(row, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(row, t, t + 50, MotionEvent.ACTION_UP, 100);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowQRActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(CODE_A, intent.getStringExtra("code"));
		// 向左滑出“删除”，确认后删去这一条并保存其余的
		t = SystemClock.uptimeMillis();
		// x goes from 300 to 100 within 20 ms, a 200 px move to the left, which reveals btn_delete
		// in the row.
		touch(row, t, t, MotionEvent.ACTION_DOWN, 300);
		touch(row, t, t + 10, MotionEvent.ACTION_MOVE, 200);
		touch(row, t, t + 20, MotionEvent.ACTION_UP, 100);
		View delete = row.findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		confirm("确认进行删除操作吗？");
		assertEquals(1, authList.getCount());
		// After confirming, CODE_A is gone and CODE_B is saved again, still readable with the
		// unchanged password.
		assertArrayEquals(new String[] { CODE_B }, files.readCodes("123456"));
	}

	@Test
	public void changePasswordThenReset() throws Exception {
		files.writePassword("123456");
		files.writeCodes("123456", new String[] { CODE_A });
		ListView menu = menu();
		// With a password stored, menu row 2 opens ChangePasswordActivity.
		click(menu, 2);
		ChangePasswordActivity change = next(ChangePasswordActivity.class);
		TextView old = (TextView) change.findViewById(R.id.oldPassword);
		TextView password = (TextView) change.findViewById(R.id.newPassword);
		TextView confirm = (TextView) change.findViewById(R.id.confirmPassword);
		old.setText("111111");
		change.findViewById(R.id.btn_submit).performClick();
		// The old password is checked first; the new-password fields are validated only once it
		// matches.
		assertEquals("密码错误", old.getHint().toString());
		old.setText("123456");
		change.findViewById(R.id.btn_submit).performClick();
		assertEquals("密码不能为空", password.getHint().toString());
		password.setText("654321");
		confirm.setText("111111");
		change.findViewById(R.id.btn_submit).performClick();
		assertEquals("校验密码必须与密码保持一致", confirm.getHint().toString());
		confirm.setText("654321");
		change.findViewById(R.id.btn_submit).performClick();
		// On success the screen finishes, and both the password and the stored codes move to
		// 654321.
		assertTrue(change.isFinishing());
		assertTrue(files.verifyPassword("654321"));
		assertArrayEquals(new String[] { CODE_A }, files.readCodes("654321"));

		// 数据重置：确认后删去密码和授权信息，菜单不再有密码项
		click(menu, 3);
		confirm("确认进行初始化操作吗？");
		assertFalse(app.getFileStreamPath("pass.txt").exists());
		assertFalse(app.getFileStreamPath("taxCode.txt").exists());
		assertEquals("网络申报", menu.getItemAtPosition(2));
	}

	/** 启动主界面，返回右侧菜单的列表 */
	private ListView menu() {
		// Builds a fresh main screen on each call; the right menu is the ListFragment in
		// menu_right_frame.
		NewsGroupActivity main = Robolectric.buildActivity(NewsGroupActivity.class).setup().get();
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_right_frame)).getListView();
	}

	private static void click(ListView menu, int position) {
		// No row view is passed; the listener receives the position as both position and id.
		menu.performItemClick(null, position, position);
	}

	/** 取下一个启动的界面并建立它 */
	private <T extends Activity> T next(Class<T> cls) {
		// Consumes the launch; the caller must have triggered one, or intent is null and
		// getComponent throws.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 等后台读完授权信息、启动下一个界面 */
	private <T extends Activity> T await(Class<T> cls) throws Exception {
		AppTestHelper.waitUntil("启动" + cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so next() can then consume the same launch.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		return next(cls);
	}

	/** 二维码图片作摄像头画面，点“扫描”，把扫描界面的结果交回列表 */
	private void scan(AuthListActivity list, String text) throws Exception {
		// scan.png in the external files directory serves as the camera frame; the QR is rendered
		// at 400 px.
		FileOutputStream os = new FileOutputStream(new File(app.getExternalFilesDir(null), "scan.png"));
		EncodingHandler.createQRCode(text, 400).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		list.findViewById(R.id.btn_setting).performClick();
		// btn_setting starts the capture screen for a result; that screen is built from the same
		// request, and its result code and intent are fed back so the list handles them as it
		// would after a real scan.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		shadowOf(list).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static String read(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// getPixels fills ARGB ints row by row with stride w, which is the layout
		// RGBLuminanceSource expects.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}

	private static void touch(View row, long down, long time, int action, float x) {
		// y is fixed at 30 and metaState at 0; only the action, the event time and x vary.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, 30, 0);
		row.dispatchTouchEvent(event);
		event.recycle();
	}

	/** 对话框问的是 message，点“确定” */
	private static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the positive button before the caller asserts on files or
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
