// The stand-in for the bureau's sites, written for this project's tests and the start: the laws site
// 203.0.113.10:8080, serving the two law list pages that news tab 1 joins and their articles, in UTF-8,
// in the markup NewsListFragment and NewsTextActivity select.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

public class LawSite implements BureauServer.Site {

	static final String LIST1 = "/guoshui/append/0000000/1345343653088/1345343842588";
	static final String LIST2 = "/guoshui/append/0000000/1345344257510/1345344349619";

	// 列表页（不含 .html）, 文章编号, 日期, 标题, 文号, 正文（段落以换行分隔）
	static final String[][] LAWS = {
		{ LIST1, "1345350011201", "2026-11-20", "国家税务总局关于增值税发票管理若干事项的公告", "国家税务总局公告2026年第15号",
			"为进一步规范增值税发票管理，优化纳税服务，现将有关事项公告如下：\n"
			+ "一、纳税人应当按照规定开具、使用、取得发票，不得虚开发票。\n"
			+ "二、纳税人丢失已开具发票的，可凭加盖销售方发票专用章的相应发票记账联复印件作为记账凭证。\n"
			+ "三、本公告自2027年1月1日起施行。" },
		{ LIST1, "1345350011187", "2026-10-31", "关于小型微利企业所得税优惠政策有关问题的通知", "财税〔2026〕28号",
			"各省、自治区、直辖市财政厅（局）、税务局：\n"
			+ "为支持小型微利企业发展，现就小型微利企业所得税优惠政策有关问题通知如下：\n"
			+ "对年应纳税所得额不超过300万元的小型微利企业，减按25%计入应纳税所得额，按20%的税率缴纳企业所得税。\n"
			+ "本通知执行期限为2027年1月1日至2027年12月31日。" },
		{ LIST1, "1345350011154", "2026-09-12", "关于进一步加强出口退税管理的通知", "税总发〔2026〕41号",
			"各地税务机关要加强出口退（免）税审核，完善出口企业分类管理，对高风险企业加强实地核查。\n"
			+ "对骗取出口退税的，依法追缴已退税款并予以处罚。" },
		{ LIST2, "1345350022093", "2026-08-25", "税务登记管理办法", "国家税务总局令第36号",
			"第一章 总则\n"
			+ "第一条 为了规范税务登记管理，加强税源监控，根据《中华人民共和国税收征收管理法》及其实施细则，制定本办法。\n"
			+ "第二条 企业，企业在外地设立的分支机构和从事生产、经营的场所，个体工商户和从事生产、经营的事业单位，均应当按照本办法的规定办理税务登记。" },
		{ LIST2, "1345350022071", "2026-07-08", "纳税服务投诉管理办法", "国家税务总局公告2026年第9号",
			"第一条 为保护纳税人合法权益，规范纳税服务投诉管理工作，制定本办法。\n"
			+ "第二条 纳税人对税务机关及其工作人员在履行纳税服务职责过程中未提供规范、文明的纳税服务行为，可以进行投诉。" },
	};

	@Override
	public Response handle(Request req) {
		for (String list : new String[] { LIST1, LIST2 }) {
			if (req.path.equals(list + ".html")) {
				return list(list);
			}
		}
		for (String[] a : LAWS) {
			if (req.path.equals(a[0] + "/" + a[1] + ".html")) {
				return article(a);
			}
		}
		return null;
	}

	private Response list(String list) {
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", list.equals(LIST1) ? "税收法规" : "税收规章"));
		sb.append("<table width=\"100%\">");
		String dir = list.substring(list.lastIndexOf('/') + 1);
		for (String[] a : LAWS) {
			if (a[0].equals(list)) {
				sb.append("<tr><td class=\"td1\"><a href=\"").append(dir).append('/').append(a[1])
						.append(".html\" target=\"_blank\">").append(a[3]).append("</a></td><td class=\"td2\">")
						.append(a[2]).append("</td></tr>");
			}
		}
		sb.append("</table></body></html>");
		return Response.html("UTF-8", sb.toString());
	}

	private Response article(String[] a) {
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", a[3]));
		sb.append("<table width=\"100%\"><tr><td align=\"center\"><span style=\"font-size: medium\"><strong>").append(a[3])
				.append("</strong></span></td></tr><tr><td align=\"center\" class=\"font_xx\">").append(a[4])
				.append("</td></tr><tr><td><div id=\"Zoom2\">");
		for (String p : a[5].split("\n")) {
			sb.append("<p>").append(p).append("</p>");
		}
		sb.append("</div></td></tr></table></body></html>");
		return Response.html("UTF-8", sb.toString());
	}
}
