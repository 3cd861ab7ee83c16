// The stand-in for the bureau's sites, written for this project's tests and the start: the service rules
// site 203.0.113.10 (port 80), /bszn/. leftframe.jsp?id=2120 answers the rules tree (#lefttree) in the
// markup ServiceRuleListFragment walks by child node index; ywsxAction.do answers a POST of ywsxid with
// that item's page (#Zoom2), which ServiceRuleItemActivity shows. UTF-8.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

import java.util.Arrays;
import java.util.List;

public class RuleSite implements BureauServer.Site {

	/** 规范树的编号 */
	static final String TREE = "2120";

	/** 近期更新的二级条目：名称后带一个"新"图标 */
	static final List<String> UPDATED = Arrays.asList("变更登记", "发票领用");

	// 一级条目, 二级条目, 事项编号, 业务名称, 规范编码, 政策依据, 业务描述, 报送资料（以换行分隔）, 表证单书, 即办标识, 办理时限
	static final String[][] ITEMS = {
		{ "税务登记", "设立登记", "212001001", "单位纳税人设立登记", "2120-0101-001",
			"《中华人民共和国税收征收管理法》第十五条",
			"从事生产、经营的单位纳税人自领取营业执照之日起三十日内，向主管税务机关申报办理税务登记。",
			"营业执照副本原件及复印件\n组织机构代码证书副本原件及复印件\n法定代表人居民身份证复印件", "税务登记表（适用单位纳税人）",
			"是", "即时办结" },
		{ "税务登记", "设立登记", "212001002", "个体经营纳税人设立登记", "2120-0101-002",
			"《税务登记管理办法》第八条",
			"个体工商户自领取营业执照之日起三十日内，向主管税务机关申报办理税务登记。",
			"营业执照副本原件及复印件\n业主居民身份证原件及复印件\n经营场所证明", "税务登记表（适用个体经营）",
			"是", "即时办结" },
		{ "税务登记", "变更登记", "212001003", "变更税务登记", "2120-0102-001",
			"《税务登记管理办法》第十八条",
			"纳税人税务登记内容发生变化的，自变更之日起三十日内向原税务登记机关申报办理变更税务登记。",
			"变更登记的有关证明文件\n税务登记证件", "变更税务登记表",
			"是", "即时办结" },
		{ "发票办理", "发票领用", "212002001", "发票票种核定", "2120-0201-001",
			"《中华人民共和国发票管理办法》第十五条",
			"需要领用发票的纳税人，持税务登记证件、经办人身份证明向主管税务机关办理发票票种核定。",
			"经办人身份证明\n发票专用章印模", "纳税人领用发票票种核定表",
			"是", "即时办结" },
		{ "发票办理", "发票领用", "212002002", "增值税专用发票最高开票限额审批", "2120-0201-002",
			"《国务院对确需保留的行政审批项目设定行政许可的决定》",
			"增值税一般纳税人申请专用发票最高开票限额，由主管税务机关审批。",
			"税务行政许可申请表\n增值税专用发票最高开票限额申请单", "增值税专用发票最高开票限额申请单",
			"否", "二十个工作日" },
		{ "发票办理", "发票代开", "212002003", "代开增值税普通发票", "2120-0202-001",
			"《中华人民共和国发票管理办法》第十六条",
			"已办理税务登记的小规模纳税人及其他临时需要开具发票的单位和个人，可向主管税务机关申请代开发票。",
			"代开发票申请表\n经办人身份证明\n付款方对所购货物或服务的确认证明", "代开增值税发票缴纳税款申报单",
			"是", "即时办结" },
		{ "申报纳税", "纳税申报", "212003001", "增值税一般纳税人申报", "2120-0301-001",
			"《中华人民共和国增值税暂行条例》第二十三条",
			"增值税一般纳税人应在纳税期满之日起十五日内申报纳税。",
			"增值税纳税申报表（一般纳税人适用）及其附列资料", "增值税纳税申报表（一般纳税人适用）",
			"是", "即时办结" },
		{ "申报纳税", "纳税申报", "212003002", "企业所得税月（季）度预缴申报", "2120-0301-002",
			"《中华人民共和国企业所得税法》第五十四条",
			"企业所得税分月或者分季预缴，企业应当自月份或者季度终了之日起十五日内报送预缴纳税申报表。",
			"企业所得税月（季）度预缴纳税申报表", "企业所得税月（季）度预缴纳税申报表（A类）",
			"是", "即时办结" },
	};

	@Override
	public Response handle(Request req) {
		if (req.path.equals("/bszn/leftframe.jsp") && TREE.equals(req.param("id"))) {
			return Response.html("UTF-8", tree());
		}
		if (req.path.equals("/bszn/ywsxAction.do") && "POST".equals(req.method)) {
			return Response.html("UTF-8", item(req.param("ywsxid")));
		}
		return null;
	}

	/**
	 * 规范树：一级条目 li 为 名称、换行、二级列表；二级条目 li 为 名称、（"新"图标）、事项列表；
	 * 事项 li 带 id，内为链接。
	 */
	private String tree() {
		StringBuilder sb = new StringBuilder(Response.head("UTF-8", "纳税服务规范"));
		sb.append("<div id=\"lefttree\">\n<ul>\n");
		String top = null, second = null;
		for (String[] it : ITEMS) {
			if (!it[0].equals(top)) {
				if (top != null) {
					sb.append("</ul></li>\n</ul>\n</li>\n");
				}
				top = it[0];
				second = null;
				sb.append("<li><a href=\"#\">").append(top).append("</a>\n<ul>\n");
			}
			if (!it[1].equals(second)) {
				if (second != null) {
					sb.append("</ul></li>\n");
				}
				second = it[1];
				sb.append("<li><a href=\"#\">").append(second).append("</a>");
				if (UPDATED.contains(second)) {
					sb.append("<img src=\"images/new.gif\">");
				}
				sb.append("<ul>\n");
			}
			sb.append("<li id=\"").append(it[2]).append("\"><a href=\"javascript:showYwsx('").append(it[2])
					.append("')\">").append(it[3]).append("</a></li>\n");
		}
		sb.append("</ul></li>\n</ul>\n</li>\n</ul>\n</div></body></html>");
		return sb.toString();
	}

	/** 事项页：#Zoom2 内为各栏目；未知编号的页面没有 #Zoom2 */
	private String item(String id) {
		for (String[] it : ITEMS) {
			if (it[2].equals(id)) {
				StringBuilder sb = new StringBuilder(Response.head("UTF-8", it[3]));
				sb.append("<div class=\"title\">").append(it[3]).append("</div>");
				sb.append("<div id=\"Zoom2\"><table width=\"100%\">");
				row(sb, "业务名称", it[3]);
				row(sb, "纳税服务规范编码", it[4]);
				row(sb, "政策依据", it[5]);
				row(sb, "业务描述", it[6]);
				row(sb, "报送资料", it[7].replace("\n", "<br>"));
				row(sb, "表证单书式样及范本", "<a href=\"upload/" + it[4] + ".doc\">" + it[8] + "</a>");
				row(sb, "即办标识", it[9]);
				row(sb, "业务办理时限（基本规范）", it[10]);
				row(sb, "服务渠道", "办税服务厅、网上办税服务厅");
				row(sb, "服务方式", "窗口受理、网上受理");
				row(sb, "监督及服务评价电话", "12366");
				sb.append("</table></div></body></html>");
				return sb.toString();
			}
		}
		return Response.head("UTF-8", "纳税服务规范") + "<p>&nbsp;未找到该业务事项。</p></body></html>";
	}

	private static void row(StringBuilder sb, String label, String value) {
		sb.append("<tr><td width=\"30%\">&nbsp;").append(label).append("：</td><td>&nbsp;").append(value)
				.append("</td></tr>");
	}
}
