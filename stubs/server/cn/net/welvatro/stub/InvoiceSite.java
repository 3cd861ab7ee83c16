// The stand-in for the bureau's sites, written for this project's tests and the start: the service site
// wx.bureau.example (port 80), /jbfs/. fpcx/query.act?fpdm=&fphm=[&je=] looks the invoice up in a small
// table (with je, the amount must match too) and answers one line of text/plain UTF-8, which
// InvoiceListActivity shows. It also serves the pages the right menu opens in WebViewActivity:
// weixinnew/nsfw.html (hall traffic, #div_Paidui) and taxWx/_weixinInit.act?page=wxyy|wxyypz&wxopenid=
// (booking form, which a POST records for that openid, and that openid's booking vouchers). UTF-8.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvoiceSite implements BureauServer.Site {

	// 发票代码, 发票号码, 开票单位, 金额（元）
	static final String[][] INVOICES = {
		{ "121020000001", "00012345", "大连示例商贸有限公司", "1280.00" },
		{ "121020000001", "00012346", "大连示例商贸有限公司", "45.50" },
		{ "221020000002", "00067890", "大连港湾餐饮有限公司", "356.50" },
		{ "121020000003", "00000088", "大连星海科技有限公司", "9600.00" },
	};

	// 办税服务厅, 当前排队人数
	static final String[][] HALLS = {
		{ "中山区办税服务厅", "12" }, { "西岗区办税服务厅", "5" },
		{ "沙河口区办税服务厅", "8" }, { "甘井子区办税服务厅", "3" },
	};

	/** 预约记录：wxopenid -> "日期 办税服务厅" */
	private final Map<String, List<String>> bookings = new ConcurrentHashMap<String, List<String>>();

	@Override
	public Response handle(Request req) {
		if (req.path.equals("/jbfs/fpcx/query.act")) {
			return Response.text("text/plain", "UTF-8", query(req.param("fpdm"), req.param("fphm"), req.param("je")));
		}
		if (req.path.equals("/jbfs/weixinnew/nsfw.html")) {
			return hall();
		}
		if (req.path.equals("/jbfs/taxWx/_weixinInit.act") && req.param("wxopenid") != null) {
			if ("wxyy".equals(req.param("page"))) {
				return booking(req);
			}
			if ("wxyypz".equals(req.param("page"))) {
				return vouchers(req.param("wxopenid"));
			}
		}
		return null;
	}

	private static String query(String code, String number, String amount) {
		for (String[] invoice : INVOICES) {
			if (invoice[0].equals(code) && invoice[1].equals(number) && amountMatches(amount, invoice[3])) {
				return "开票单位：" + invoice[2] + "，金额：" + invoice[3] + "元";
			}
		}
		return "查无此发票信息";
	}

	private static boolean amountMatches(String amount, String real) {
		if (amount == null || amount.isEmpty()) {
			return true;
		}
		try {
			return new BigDecimal(amount).compareTo(new BigDecimal(real)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private Response hall() {
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", "纳税服务"));
		sb.append("<div id=\"div_Paidui\"><h3>大厅流量</h3><table width=\"100%\"><tr><th>办税服务厅</th><th>排队人数</th></tr>");
		for (String[] h : HALLS) {
			sb.append("<tr><td>").append(h[0]).append("</td><td>").append(h[1]).append("</td></tr>");
		}
		sb.append("</table></div></body></html>");
		return Response.html("UTF-8", sb.toString());
	}

	private Response booking(Request req) {
		String openid = req.param("wxopenid");
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", "办税预约"));
		if ("POST".equals(req.method)) {
			String hall = req.param("hall");
			String date = req.param("date");
			if (hall == null || hall.isEmpty() || date == null || date.isEmpty()) {
				sb.append("<p>请选择办税服务厅和预约日期</p>");
			} else {
				List<String> list = bookings.get(openid);
				if (list == null) {
					list = new ArrayList<String>();
					bookings.put(openid, list);
				}
				list.add(date + " " + hall);
				sb.append("<p>预约成功：").append(date).append(" ").append(hall).append("</p>");
			}
		}
		sb.append("<form method=\"post\" action=\"_weixinInit.act?page=wxyy&amp;wxopenid=").append(openid).append("\">");
		sb.append("<select name=\"hall\">");
		for (String[] h : HALLS) {
			sb.append("<option>").append(h[0]).append("</option>");
		}
		sb.append("</select><input type=\"date\" name=\"date\"><input type=\"submit\" value=\"预约\"></form></body></html>");
		return Response.html("UTF-8", sb.toString());
	}

	private Response vouchers(String openid) {
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", "预约凭证"));
		List<String> list = bookings.get(openid);
		if (list == null) {
			sb.append("<p>暂无预约记录</p>");
		} else {
			for (int i = 0; i < list.size(); i++) {
				sb.append("<p>预约凭证 ").append(i + 1).append("：").append(list.get(i)).append("</p>");
			}
		}
		sb.append("</body></html>");
		return Response.html("UTF-8", sb.toString());
	}
}
