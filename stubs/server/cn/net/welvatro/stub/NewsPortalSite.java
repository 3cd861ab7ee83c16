// The stand-in for the bureau's sites, written for this project's tests and the start: the news portal
// www.news-portal.example, serving the notices list (news tab 0), the work-news list (once tab 2) and
// their articles, in GBK, in the markup NewsListFragment and NewsTextActivity select.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

public class NewsPortalSite implements BureauServer.Site {

	static final String NOTICES = "/n1057/n4173/n4813727/n4813742/";
	static final String NEWS = "/n1057/n4173/n36662/n36677/";

	// 栏目目录, 文章编号, 日期, 标题, 正文（段落以换行分隔）
	static final String[][] ARTICLES = {
		{ NOTICES, "c4821907", "2026-12-01", "关于办理2026年度个人所得税综合所得汇算清缴有关事项的通告",
			"为便于纳税人办理2026年度个人所得税综合所得汇算清缴，现将有关事项通告如下。\n"
			+ "一、汇算清缴时间为2027年3月1日至6月30日。纳税人可通过网上办税系统自行办理，也可到就近办税服务厅办理。\n"
			+ "二、纳税人应当如实申报收入、专项附加扣除等信息，并对所报信息的真实性、准确性、完整性负责。\n"
			+ "三、办理中遇到问题的，可拨打纳税服务热线咨询。\n特此通告。" },
		{ NOTICES, "c4819355", "2026-11-24", "关于调整办税服务厅冬季工作时间的公告",
			"根据工作安排，自2026年12月1日起，各办税服务厅冬季工作时间调整为：上午8:30至11:30，下午13:00至16:30。\n"
			+ "周六上午继续提供延时服务，办理发票领购、申报纳税等业务。\n特此公告。" },
		{ NOTICES, "c4815210", "2026-11-15", "关于开展2026年度纳税信用评价工作的通知",
			"各有关纳税人：\n按照纳税信用管理办法的规定，本局将于2026年12月开展年度纳税信用评价工作。\n"
			+ "评价结果分为A、B、M、C、D五级，将通过网上办税系统向纳税人提供自我查询服务。\n"
			+ "纳税人对评价结果有异议的，可在规定期限内提出复评申请。" },
		{ NOTICES, "c4810486", "2026-11-03", "关于网上申报系统升级期间暂停服务的通告",
			"因网上申报系统升级，2026年11月8日0时至11月9日18时暂停网上申报、网上缴税服务。\n"
			+ "申报期限不受影响，请广大纳税人合理安排办税时间，由此带来的不便敬请谅解。" },
		{ NEWS, "c4820731", "2026-11-28", "市局召开2026年第四季度税收工作会议",
			"11月27日，市局召开第四季度税收工作会议，总结前三季度工作，部署年末组织收入和纳税服务各项任务。\n"
			+ "会议要求，各单位要坚持依法征税，落实各项税收优惠政策，持续优化办税流程。" },
		{ NEWS, "c4817002", "2026-11-18", "税务干部走访重点企业宣传减税降费政策",
			"近日，各区局组织税务干部深入重点企业，面对面宣讲小型微利企业所得税优惠、增值税留抵退税等政策，"
			+ "现场解答企业财务人员提出的问题，帮助企业用足用好各项政策。" },
		{ NEWS, "c4812958", "2026-11-05", "纳税人学堂开设发票管理专题课程",
			"为帮助新办企业掌握发票领用、开具和保管要求，纳税人学堂本月开设发票管理专题课程，纳税人可通过网上学堂报名参加。" },
	};

	@Override
	public Response handle(Request req) {
		for (String dir : new String[] { NOTICES, NEWS }) {
			if (req.path.equals(dir + "index.html")) {
				return list(dir);
			}
		}
		for (String[] a : ARTICLES) {
			if (req.path.equals(a[0] + a[1] + "/content.html")) {
				return article(a);
			}
		}
		return null;
	}

	private Response list(String dir) {
		StringBuilder sb = new StringBuilder(Response.head("GBK", dir.equals(NOTICES) ? "通知公告" : "工作动态"));
		sb.append("<table width=\"98%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		for (String[] a : ARTICLES) {
			if (a[0].equals(dir)) {
				sb.append("<tr><td width=\"3%\">·</td><td width=\"79%\"><a href=\"").append(a[1])
						.append("/content.html\" target=\"_blank\">").append(a[3]).append("</a></td><td width=\"18%\">[")
						.append(a[2]).append("]</td></tr>");
			}
		}
		sb.append("</table></body></html>");
		return Response.html("GBK", sb.toString());
	}

	private Response article(String[] a) {
		StringBuilder sb = new StringBuilder(Response.head("GBK", a[3]));
		sb.append("<table width=\"100%\"><tr><td class=\"blue16_35b\" align=\"center\">").append(a[3])
				.append("</td></tr><tr><td align=\"center\">发布日期：").append(a[2])
				.append("</td></tr><tr><td class=\"black14_22\">");
		for (String p : a[4].split("\n")) {
			sb.append("<p>").append(p).append("</p>");
		}
		sb.append("</td></tr></table></body></html>");
		return Response.html("GBK", sb.toString());
	}
}
