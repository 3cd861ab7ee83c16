/*
 * Hosts ServiceRuleListFragment in a bare FragmentActivity against the stub server and checks the
 * rule tree: the rows shown, single-group expansion with its indicator drawables, the tree ending
 * early when an item loses its link, and the item page online and offline. open() swaps the
 * fragment in and waits for rows, rows() reads the visible rows' texts, and click() and
 * indicator() locate a row by that text. They therefore only reach rows currently laid out, and
 * only the first row with a given name.
 */
package cn.net.welvatro.dlnationtax.view.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.AppTestHelper;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.stub.BureauServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * 纳税服务规范：规范树与事项页
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ServiceRuleTest {
	private BureauServer server;
	private FragmentActivity activity;
	/**
	 * Reassigned by each open(), so after reopening the helpers read the new fragment's list.
	 */
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		server = AppTestHelper.startServer();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		open();
	}

	// 打开纳税服务规范页，等到规范树显示出来
	private void open() throws Exception {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new ServiceRuleListFragment()).commit();
		// Running the pending transaction at once makes the fragment's view exist before
		// findViewById looks up the list.
		activity.getSupportFragmentManager().executePendingTransactions();
		list = (ExpandableListView) activity.findViewById(R.id.list1);
		AppTestHelper.waitUntil("规范树", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// 屏幕上各行的文字
	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i)));
		}
		return texts;
	}

	private static String text(View row) {
		// Item rows are themselves the TextView with id child; group rows hold a TextView with id
		// group inside a larger layout.
		TextView t = (TextView) (row.getId() == R.id.child ? row : row.findViewById(R.id.group));
		return t.getText().toString();
	}

	// 点一行：组行自己处理点击，事项行由列表处理
	private void click(String name) {
		// If name is not on screen, indexOf gives -1, getChildAt(-1) returns null, and the next
		// line throws.
		View row = list.getChildAt(rows().indexOf(name));
		if (row.getId() == R.id.child) {
			// Item rows go through performItemClick with their flat position and id, as a real
			// list tap would; idling afterwards lets expansion and relayout finish before rows()
			// is read again.
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			row.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int indicator(String group) {
		ImageButton b = (ImageButton) list.getChildAt(rows().indexOf(group)).findViewById(R.id.indicator);
		// getCreatedFromResId reports which drawable resource the indicator was created from, so
		// tests can compare against R.drawable ids.
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void treeShowsGroupsAndItemsOfBothShapes() {
		// Eight rows in tree order, mixing top groups, sub groups and items; the first group shows
		// the empty indicator.
		assertEquals(Arrays.asList("税务登记", "设立登记", "变更登记", "发票办理", "发票领用", "发票代开", "申报纳税", "纳税申报"),
				rows());
		assertEquals(R.drawable.ird_item_empty, indicator("税务登记"));
		// 设立登记：名称后直接是事项列表；变更登记：中间隔着"新"图标
		click("设立登记");
		// Expanding inserts the two items between the group and the next sub group, so positions 1
		// to 4 hold them.
		assertEquals(Arrays.asList("设立登记", "单位纳税人设立登记", "个体经营纳税人设立登记", "变更登记"), rows().subList(1, 5));
		click("变更登记");
		assertEquals(Arrays.asList("变更登记", "变更税务登记", "发票办理"), rows().subList(2, 5));
	}

	@Test
	public void expandingOneGroupCollapsesTheOthers() {
		click("发票领用");
		assertTrue(rows().contains("发票票种核定"));
		assertEquals(R.drawable.open_tree, indicator("发票领用"));
		click("纳税申报");
		assertFalse(rows().contains("发票票种核定"));
		assertTrue(rows().contains("增值税一般纳税人申报"));
		assertEquals(R.drawable.close_tree, indicator("发票领用"));
		assertEquals(R.drawable.open_tree, indicator("纳税申报"));
		// 再点一次收起
		click("纳税申报");
		assertFalse(rows().contains("增值税一般纳税人申报"));
	}

	@Test
	public void anItemWithoutItsLinkEndsTheTreeBeforeItsGroup() throws Exception {
		// The new handler wraps the original site: it fetches the real page, then a regex drops
		// the anchor around item 212002003 and keeps only its text through $1; the escaped
		// parentheses match the literal call in the href.
		final BureauServer.Site site = server.site("203.0.113.10");
		server.register("203.0.113.10", new BureauServer.Site() {
			public BureauServer.Response handle(BureauServer.Request req) throws Exception {
				String html = new String(site.handle(req).body, "UTF-8");
				return BureauServer.Response.html("UTF-8",
						html.replaceAll("<a href=\"javascript:showYwsx\\('212002003'\\)\">(.*?)</a>", "$1"));
			}
		});
		// Reopening reloads the tree through the altered page; the rows then stop after the fifth
		// name.
		open();
		assertEquals(Arrays.asList("税务登记", "设立登记", "变更登记", "发票办理", "发票领用"), rows());
	}

	@Test
	public void tappingAnItemShowsItsPage() throws Exception {
		click("设立登记");
		click("单位纳税人设立登记");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceRuleItemActivity.class.getName(), intent.getComponent().getClassName());
		// The item screen is built from the recorded intent because Robolectric only records
		// started activities.
		ServiceRuleItemActivity item = Robolectric.buildActivity(ServiceRuleItemActivity.class, intent).setup().get();
		assertEquals("单位纳税人设立登记", ((TextView) item.findViewById(R.id.title)).getText().toString());
		final WebView web = (WebView) item.findViewById(R.id.webView1);
		AppTestHelper.waitUntil("事项页", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		// The page is checked for blue span labels followed by a colon, values inside td cells, no
		// &nbsp; left, and the attachment as an absolute link.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		for (String label : new String[] { "业务名称", "政策依据", "业务办理时限（基本规范）", "监督及服务评价电话" }) {
			assertTrue(label, html.contains("<span style=\"color:#0066cc;\">" + label + "</span>："));
		}
		assertTrue(html.contains("<td>单位纳税人设立登记</td>"));
		assertTrue(html.contains("<td>《中华人民共和国税收征收管理法》第十五条</td>"));
		assertFalse(html.contains("&nbsp;"));
		assertTrue(html.contains("<a href=\"http://203.0.113.10/bszn/upload/2120-0101-001.doc\">税务登记表（适用单位纳税人）</a>"));
	}

	@Test
	public void itemScreenWithoutNetworkSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, and the toast must already be there
		// right after setup, without any wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(activity, ServiceRuleItemActivity.class)
				.putExtra("id", "212001003").putExtra("name", "变更税务登记");
		Robolectric.buildActivity(ServiceRuleItemActivity.class, intent).setup();
		assertEquals("网络不给力!", ShadowToast.getTextOfLatestToast());
	}
}
