// The stand-in for the bureau's sites, written for this project's tests and the start: the online filing
// site wssb.dlntax.gov.cn (/etax2006/), pages in GBK, in the markup the view.tax activities select.
// public/jsp/random.jsp draws the login captcha (session key "JYM"); MainServlet answers by TABLE_NAME:
// LOGIN (validate), INFORMATION (the taxpayer page: table[width=355] and the fw_menu_* script lines),
// SB_XGMZZS / SB_QYSDS_B (the small-scale VAT return and the B-type income tax return: shown on GET,
// TABLE_ACTION insert/update/delete on POST, checked and stored), ZSSB (正式申报 of a saved return, which
// raises the tax it owes) and KK (the deduction page, and its POST paying the chosen taxes). Each taxpayer
// keeps its password, returns and their states, and taxes; result pages carry two td[align=left] cells.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;
import cn.net.welvatro.stub.BureauServer.Session;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps its taxpayer state in memory in one instance, and the synchronized handle serves one
 * request at a time: it draws the captcha picture, or dispatches MainServlet calls by TABLE_NAME
 * once the session's NSRSBH shows a login. The query string is decoded as GBK, and form values
 * then replace query values of the same name. A return moves from unsaved to saved (forms) to
 * filed (filed), and the menu links and save buttons follow that state; the income tax return is
 * reachable only when sdsRate is set. Filing a return with a positive amount due puts a new unpaid
 * Tax at the front of taxes, and deduct pays none of the chosen taxes unless each one is unpaid
 * and its posted amount still matches.
 */
public class EtaxSite implements BureauServer.Site {

	static final String SERVLET = "/etax2006/MainServlet";
	static final String INFO = SERVLET + "?TABLE_NAME=INFORMATION&TABLE_ACTION=display";
	static final String XGM = "SB_XGMZZS", SDS_B = "SB_QYSDS_B";
	static final String XGM_ZH = "小规模纳税人增值税纳税申报表", SDS_B_ZH = "企业所得税月（季）度纳税申报表（B类）";
	/** 本期所属期与限缴日期 */
	static final String SSSQ_Q = "2026-10-01", SSSQ_Z = "2026-12-31", QXX = "2027-01-15";
	static final Charset GBK = Charset.forName("GBK");
	static final BigDecimal SL = new BigDecimal("0.25"), ZSL = new BigDecimal("0.03");

	/** 小规模申报表按行次排列的站点栏号（7 号栏已停用）及项目 */
	static final int[] XGM_NO = { 1, 2, 3, 4, 5, 6, 15, 16, 17, 8, 9, 10, 11, 18, 19, 20, 12, 13, 14 };
	static final String[] XGM_XM = { "（一）应征增值税不含税销售额", "税务机关代开的增值税专用发票不含税销售额",
		"税控器具开具的普通发票不含税销售额", "（二）销售使用过的应税固定资产不含税销售额", "其中：税控器具开具的普通发票不含税销售额",
		"（三）免税销售额", "其中：小微企业免税销售额", "未达起征点销售额", "其他免税销售额", "（四）出口免税销售额",
		"其中：税控器具开具的普通发票销售额", "本期应纳税额", "本期应纳税额减征额", "本期免税额", "其中：小微企业免税额",
		"未达起征点免税额", "应纳税额合计", "本期预缴税额", "本期应补（退）税额" };
	/** B 类申报表：栏目名及项目 */
	static final String[][] SDS_B_XM = { { "ASRZE_SRZE", "收入总额" }, { "ASRZE_BZSSR", "减：不征税收入" },
		{ "ASRZE_MSSR", "免税收入" }, { "ASRZE_YSSRE", "应税收入额" }, { "ASRZE_YSSDL", "税务机关核定的应税所得率" },
		{ "ASRZE_YNSSDE", "应纳税所得额" }, { "ACBFY_CBFYZE", "成本费用总额" }, { "ACBFY_YSSDL", "税务机关核定的应税所得率" },
		{ "ACBFY_YNSSDE", "应纳税所得额" }, { "YNSDSE_SYSL", "税率" }, { "YNSDSE_YNSDSE", "应纳所得税额" },
		{ "YBSDSE_YYJSDSE", "已预缴所得税额" }, { "YBSDSE_YBSDSE", "应补（退）所得税额" } };

	/** 一户纳税人 */
	static class Taxpayer {
		String password;
		/** 登记信息 9 项（识别号、名称、法定代表人、经营范围、状态、税收管理员、登记注册类型、主管税务机关、登记日期） */
		String[] info;
		/** 其后的标题与内容，如 {"小规模", "增值税小规模纳税人"} */
		String[][] extra;
		String bank, account;
		/** 企业所得税核定应税所得率（按收入总额核定），非核定征收为 null */
		BigDecimal sdsRate;
		/** B 类：本年已预缴所得税额 */
		BigDecimal yyjse = BigDecimal.ZERO;
		/** 小规模：本年以前各期累计（HWLW_BNLJ_n / FW_BNLJ_n） */
		final Map<String, String> bnlj = new HashMap<String, String>();
		/** 已保存的申报表：表名 -> 栏目值 */
		final Map<String, Map<String, String>> forms = new HashMap<String, Map<String, String>>();
		/** 已正式申报的表名 */
		final Set<String> filed = new HashSet<String>();
		/** 应缴税款，新的在前 */
		final List<Tax> taxes = new ArrayList<Tax>();

		boolean small() {
			return extra[0][0].equals("小规模");
		}
	}

	/** 一笔税款（凭证） */
	static class Tax {
		String pzxh, zsxmDm, nameZh, sssqQ, sssqZ, qxx;
		BigDecimal ybtse;
		boolean paid;

		Tax(String pzxh, String zsxmDm, String nameZh, String sssqQ, String sssqZ, String qxx, String ybtse, boolean paid) {
			this.pzxh = pzxh;
			this.zsxmDm = zsxmDm;
			this.nameZh = nameZh;
			this.sssqQ = sssqQ;
			this.sssqZ = sssqZ;
			this.qxx = qxx;
			this.ybtse = new BigDecimal(ybtse);
			this.paid = paid;
		}
	}

	final Map<String, Taxpayer> taxpayers = new HashMap<String, Taxpayer>();
	private int pzxhSeq = 1;

	public EtaxSite() {
		// 小规模纳税人，企业所得税核定征收（报 B 类表）；本期增值税申报表已保存未申报，上期税款已扣
		Taxpayer a = add("123456", "210203000012345", "大连海晨商贸有限公司", "王海晨", "日用百货、五金交电零售", "正常", "李明",
				"有限责任公司", "大连市西岗区国家税务局", "2019-03-15");
		a.extra = new String[][] { { "小规模", "增值税小规模纳税人" }, { "核定征收", "企业所得税按收入总额核定应税所得率" } };
		a.bank = "中国工商银行大连西岗支行";
		a.account = "3400200109001234567";
		a.sdsRate = new BigDecimal("0.10");
		a.yyjse = new BigDecimal("1500.00");
		String[] prior = { "HWLW_BNLJ_1", "60000.00", "FW_BNLJ_1", "24000.00", "HWLW_BNLJ_10", "1800.00", "FW_BNLJ_10", "720.00",
			"HWLW_BNLJ_12", "1800.00", "FW_BNLJ_12", "720.00", "HWLW_BNLJ_14", "1800.00", "FW_BNLJ_14", "720.00" };
		for (int i = 0; i < prior.length; i += 2) {
			a.bnlj.put(prior[i], prior[i + 1]);
		}
		Map<String, String> saved = new HashMap<String, String>();
		String[] values = { "YSHWJLW_BQS_1", "20000.00", "YSFW_BQS_1", "8000.00", "YSHWJLW_BQS_3", "5000.00",
			"YSHWJLW_BNLJ_1", "80000.00", "YSFW_BNLJ_1", "32000.00", "YSHWJLW_BQS_10", "600.00", "YSFW_BQS_10", "240.00",
			"YSHWJLW_BQS_12", "600.00", "YSFW_BQS_12", "240.00", "YSHWJLW_BQS_14", "600.00", "YSFW_BQS_14", "240.00" };
		for (int i = 0; i < values.length; i += 2) {
			saved.put(values[i], values[i + 1]);
		}
		a.forms.put(XGM, saved);
		a.taxes.add(new Tax("10026070001", "10101", "增值税", "2026-07-01", "2026-09-30", "2026-10-15", "1020.00", true));
		// 一般纳税人，企业所得税查账征收
		Taxpayer b = add("654321", "210211000067890", "大连北方机械制造有限公司", "赵北方", "通用机械设备制造、销售", "正常", "孙丽",
				"股份有限公司", "大连市甘井子区国家税务局", "2008-06-20");
		b.extra = new String[][] { { "一般纳税人", "增值税一般纳税人" } };
		b.bank = "中国建设银行大连甘井子支行";
		b.account = "21201500100052012345";
	}

	private Taxpayer add(String password, String... info) {
		Taxpayer tp = new Taxpayer();
		tp.password = password;
		tp.info = info;
		taxpayers.put(info[0], tp);
		return tp;
	}

	@Override
	public synchronized Response handle(Request req) throws Exception {
		if (req.path.equals("/etax2006/public/jsp/random.jsp")) {
			return Response.png(BureauServer.drawCaptcha(req.session, "JYM"));
		}
		if (!req.path.equals(SERVLET)) {
			return null;
		}
		// 查询串按 GBK 解码（登录后取信息页时应用以 GBK 编码），表单按其 Content-Type 的字符集
		Map<String, List<String>> p = BureauServer.parseParams(req.rawQuery, GBK);
		p.putAll(req.form);
		String table = first(p, "TABLE_NAME"), action = first(p, "TABLE_ACTION");
		if ("LOGIN".equals(table) && "validate".equals(action)) {
			return login(req.session, p);
		}
		Taxpayer tp = taxpayers.get(req.session.get("NSRSBH"));
		if (tp == null) {
			return result("登录结果：未登录", "失败原因：请先登录", null);
		}
		if ("INFORMATION".equals(table)) {
			return information(tp);
		}
		if (XGM.equals(table) || SDS_B.equals(table) && tp.sdsRate != null) {
			return "POST".equals(req.method) ? save(tp, table, action, p) : XGM.equals(table) ? xgmPage(tp) : sdsBPage(tp);
		}
		if ("ZSSB".equals(table)) {
			return file(tp, first(p, "BBDM"));
		}
		if ("KK".equals(table)) {
			return "commit".equals(action) ? deduct(tp, p) : deductionList(tp);
		}
		return null;
	}

	private Response login(Session session, Map<String, List<String>> p) {
		// 校验码只能用一次
		String code = (String) session.attributes.remove("JYM");
		if (code == null || !code.equals(first(p, "JYM"))) {
			return result("登录结果：登录失败", "失败原因：校验码错误", null);
		}
		Taxpayer tp = taxpayers.get(first(p, "NSRSBH"));
		if (tp == null) {
			return result("登录结果：登录失败", "失败原因：纳税人识别号不存在", null);
		}
		if (!tp.password.equals(first(p, "PASSWORD"))) {
			return result("登录结果：登录失败", "失败原因：密码错误", null);
		}
		session.put("NSRSBH", tp.info[0]);
		return page("我的办税大厅", "<p>" + tp.info[1] + "，欢迎使用网上办税服务厅。</p>");
	}

	/** 申报表状态对应的菜单地址动作：未保存 initial，已保存 edit，已正式申报 display */
	private static String state(Taxpayer tp, String table) {
		return !tp.forms.containsKey(table) ? "initial" : tp.filed.contains(table) ? "display" : "edit";
	}

	private Response information(Taxpayer tp) {
		String[] titles = { "纳税人识别号", "纳税人名称", "法定代表人", "经营范围", "纳税人状态", "税收管理员", "登记注册类型", "主管税务机关", "登记日期" };
		StringBuilder sb = new StringBuilder("<table width=\"355\" border=\"0\"><tbody>\n");
		for (int i = 0; i < titles.length; i++) {
			sb.append("<tr><td bgcolor=\"CED7D6\">").append(titles[i]).append("</td><td bgcolor=\"E3ECEB\">　")
					.append(tp.info[i]).append("</td></tr>\n");
		}
		for (String[] e : tp.extra) {
			sb.append("<tr><td bgcolor=\"CED7D6\">").append(e[0]).append("</td><td bgcolor=\"E3ECEB\">　").append(e[1]).append("</td></tr>\n");
		}
		sb.append("</tbody></table>\n<script type=\"text/javascript\">\n");
		if (tp.small()) {
			sb.append("var fw_menu_5 = new Menu('增值税');\n");
			menu(sb, 5, SERVLET + "?TABLE_NAME=" + XGM + "&TABLE_ACTION=" + state(tp, XGM), XGM_ZH);
			menu(sb, 5, SERVLET + "?TABLE_NAME=ZSSB&BBDM=" + XGM, "正式申报");
		}
		sb.append("var fw_menu_6 = new Menu('税款缴纳');\n");
		menu(sb, 6, SERVLET + "?TABLE_NAME=KK&TABLE_ACTION=list", "扣款");
		if (tp.sdsRate != null) {
			sb.append("var fw_menu_9 = new Menu('企业所得税');\n");
			menu(sb, 9, SERVLET + "?TABLE_NAME=" + SDS_B + "&TABLE_ACTION=" + state(tp, SDS_B), SDS_B_ZH);
			menu(sb, 9, SERVLET + "?TABLE_NAME=ZSSB&BBDM=" + SDS_B, "正式申报");
		}
		sb.append("</script>\n");
		return page("纳税人基本信息", sb.toString());
	}

	private static void menu(StringBuilder sb, int n, String url, String text) {
		sb.append("fw_menu_").append(n).append(".addMenuItem('").append(url).append("','").append(text).append("');\n");
	}

	/** 申报表页的公共隐藏项 */
	private static void hiddenHead(StringBuilder sb, Taxpayer tp, String table) {
		sb.append("<form name=\"form1\" method=\"post\" action=\"").append(SERVLET).append("\">\n");
		hidden(sb, "TABLE_NAME", table);
		hidden(sb, "NSRSBH", tp.info[0]);
		hidden(sb, "SSSQ_Q", SSSQ_Q);
		hidden(sb, "SSSQ_Z", SSSQ_Z);
	}

	private Response xgmPage(Taxpayer tp) {
		Map<String, String> v = tp.forms.containsKey(XGM) ? tp.forms.get(XGM) : new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		hiddenHead(sb, tp, XGM);
		for (int n : XGM_NO) {
			hidden(sb, "HWLW_BNLJ_" + n, or(tp.bnlj.get("HWLW_BNLJ_" + n)));
			hidden(sb, "FW_BNLJ_" + n, or(tp.bnlj.get("FW_BNLJ_" + n)));
		}
		sb.append("<table class=\"SBB\"><tbody>\n<tr><td>项目</td><td>栏次</td><td>应税货物及劳务本期数</td><td>本年累计</td>"
				+ "<td>应税服务本期数</td><td>本年累计</td></tr>\n");
		for (int i = 0; i < XGM_NO.length; i++) {
			sb.append("<tr><td>").append(XGM_XM[i]).append("</td><td>").append(i + 1).append("</td>");
			for (String c : new String[] { "YSHWJLW_BQS_", "YSHWJLW_BNLJ_", "YSFW_BQS_", "YSFW_BNLJ_" }) {
				sb.append("<td><input type=\"text\" name=\"").append(c).append(XGM_NO[i]).append("\" value=\"")
						.append(or(v.get(c + XGM_NO[i]))).append("\"></td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</tbody></table>\n");
		if ("initial".equals(state(tp, XGM))) {
			sb.append("<div align=\"center\"><a href=\"javascript:checkdata_commit()\">保存</a></div>\n");
		} else if ("edit".equals(state(tp, XGM))) {
			sb.append("<div align=\"center\"><a href=\"javascript:checkdata_commit1()\">保存</a></div>\n");
		}
		return page(XGM_ZH, sb.append("</form>").toString());
	}

	private Response sdsBPage(Taxpayer tp) {
		Map<String, String> v = tp.forms.containsKey(SDS_B) ? tp.forms.get(SDS_B) : new HashMap<String, String>();
		// 核定项目总取税务机关的核定
		v = new HashMap<String, String>(v);
		v.put("ASRZE_YSSDL", tp.sdsRate.toString());
		v.put("ACBFY_YSSDL", tp.sdsRate.toString());
		v.put("YNSDSE_SYSL", SL.toString());
		v.put("YBSDSE_YYJSDSE", tp.yyjse.toString());
		StringBuilder sb = new StringBuilder();
		hiddenHead(sb, tp, SDS_B);
		sb.append("<table class=\"SBB\"><tbody>\n");
		for (int i = 0; i < SDS_B_XM.length; i++) {
			String name = SDS_B_XM[i][0];
			sb.append("<tr><td>").append(SDS_B_XM[i][1]).append("</td><td>").append(i + 1).append("</td><td><input type=\"text\" name=\"")
					.append(name).append("\" value=\"").append(or(v.get(name))).append('"');
			if (i == 0) {
				// 核定方式 21：按收入总额核定应纳税所得额；参数：方式, 应税所得率, 核定应纳所得税额
				sb.append(" onblur=\"cal4();cal6();cal11(21,").append(tp.sdsRate).append(",0.00);cal13();check13();\"");
			} else if (i > 2) {
				sb.append(" readonly");
			}
			sb.append("></td></tr>\n");
		}
		sb.append("</tbody></table>\n");
		if ("initial".equals(state(tp, SDS_B))) {
			sb.append("<div class=\"mypop\"><a href=\"javascript:checkdata1();\">保存</a></div>\n");
		} else if ("edit".equals(state(tp, SDS_B))) {
			sb.append("<div class=\"mypop\"><a href=\"javascript:checkdata_u();\">保存</a></div>\n");
		}
		return page(SDS_B_ZH, sb.append("</form>").toString());
	}

	/** 申报表的保存、修改、删除 */
	private Response save(Taxpayer tp, String table, String action, Map<String, List<String>> p) {
		String zh = XGM.equals(table) ? XGM_ZH : SDS_B_ZH;
		String error = null;
		boolean saved = tp.forms.containsKey(table);
		if (!tp.info[0].equals(first(p, "NSRSBH")) || !SSSQ_Q.equals(first(p, "SSSQ_Q")) || !SSSQ_Z.equals(first(p, "SSSQ_Z"))) {
			error = "申报表的纳税人或所属期不符";
		} else if (tp.filed.contains(table)) {
			error = "本期申报表已正式申报，不能修改";
		} else if ("delete".equals(action)) {
			if (!saved) {
				error = "本期没有已保存的申报表";
			} else {
				tp.forms.remove(table);
				return result("删除结果：删除成功", "说明：" + zh + "已删除", INFO);
			}
		} else if ("insert".equals(action) && saved) {
			error = "本期申报表已存在";
		} else if ("update".equals(action) && !saved) {
			error = "本期申报表尚未保存";
		} else if (!"insert".equals(action) && !"update".equals(action)) {
			error = "不能识别的操作";
		} else {
			error = XGM.equals(table) ? checkXgm(tp, p) : checkSdsB(tp, p);
		}
		if (error != null) {
			return result("保存结果：保存失败", "失败原因：" + error, INFO);
		}
		Map<String, String> v = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : p.entrySet()) {
			v.put(e.getKey(), e.getValue().get(0));
		}
		tp.forms.put(table, v);
		return result("保存结果：保存成功", "说明：" + zh + "已保存，请核对后正式申报", INFO);
	}

	/** 小规模申报表的表内关系：本年累计、第 12 栏（3%）、第 19 栏 */
	private String checkXgm(Taxpayer tp, Map<String, List<String>> p) {
		for (String c : new String[] { "YSHWJLW", "YSFW" }) {
			String prior = c.equals("YSHWJLW") ? "HWLW_BNLJ_" : "FW_BNLJ_";
			BigDecimal sales = num(first(p, c + "_BQS_1"));
			if (num(first(p, c + "_BQS_2")).add(num(first(p, c + "_BQS_3"))).compareTo(sales) > 0) {
				return "第二栏与第三栏之和不能大于第一栏";
			}
			if (num(first(p, c + "_BNLJ_1")).compareTo(num(tp.bnlj.get(prior + "1")).add(sales)) != 0) {
				return "第一栏本年累计与本期数不符";
			}
			BigDecimal ynse = sales.add(num(first(p, c + "_BQS_4"))).multiply(ZSL).setScale(2, RoundingMode.HALF_UP).max(BigDecimal.ZERO);
			if (num(first(p, c + "_BQS_10")).compareTo(ynse) != 0) {
				return "本期应纳税额计算有误";
			}
			BigDecimal ybt = ynse.subtract(num(first(p, c + "_BQS_11"))).subtract(num(first(p, c + "_BQS_13"))).max(BigDecimal.ZERO);
			if (num(first(p, c + "_BQS_14")).compareTo(ybt) != 0) {
				return "本期应补（退）税额计算有误";
			}
		}
		return null;
	}

	/** B 类表：核定项目与计算（4=1-2-3，6=4×5，11=6×10，13=11-12 不小于 0） */
	private String checkSdsB(Taxpayer tp, Map<String, List<String>> p) {
		if (num(first(p, "ASRZE_YSSDL")).compareTo(tp.sdsRate) != 0 || num(first(p, "YNSDSE_SYSL")).compareTo(SL) != 0
				|| num(first(p, "YBSDSE_YYJSDSE")).compareTo(tp.yyjse) != 0) {
			return "核定项目与税务机关核定不符";
		}
		BigDecimal b4 = num(first(p, "ASRZE_SRZE")).subtract(num(first(p, "ASRZE_BZSSR"))).subtract(num(first(p, "ASRZE_MSSR")));
		BigDecimal b6 = b4.multiply(tp.sdsRate).setScale(2, RoundingMode.HALF_UP);
		BigDecimal b11 = b6.multiply(SL).setScale(2, RoundingMode.HALF_UP);
		BigDecimal b13 = b11.subtract(tp.yyjse).max(BigDecimal.ZERO);
		if (num(first(p, "ASRZE_YSSRE")).compareTo(b4) != 0 || num(first(p, "ASRZE_YNSSDE")).compareTo(b6) != 0
				|| num(first(p, "YNSDSE_YNSDSE")).compareTo(b11) != 0 || num(first(p, "YBSDSE_YBSDSE")).compareTo(b13) != 0) {
			return "应纳所得税额计算有误";
		}
		return null;
	}

	/** 正式申报：已保存的申报表转为已申报，产生应缴税款，转到扣款页 */
	private Response file(Taxpayer tp, String table) {
		Map<String, String> v = tp.forms.get(table);
		if (v == null || tp.filed.contains(table)) {
			return result("申报结果：申报失败", "失败原因：没有需要正式申报的申报表", INFO);
		}
		tp.filed.add(table);
		boolean xgm = XGM.equals(table);
		BigDecimal due = xgm ? num(v.get("YSHWJLW_BQS_14")).add(num(v.get("YSFW_BQS_14"))) : num(v.get("YBSDSE_YBSDSE"));
		if (due.signum() <= 0) {
			return result("申报结果：申报成功", "说明：本期没有应缴税款", INFO);
		}
		tp.taxes.add(0, new Tax(String.format("1002612%04d", pzxhSeq++), xgm ? "10101" : "10104", xgm ? "增值税" : "企业所得税",
				SSSQ_Q, SSSQ_Z, QXX, due.toString(), false));
		return deductionPage(tp);
	}

	private Response deductionList(Taxpayer tp) {
		for (Tax t : tp.taxes) {
			if (!t.paid) {
				return deductionPage(tp);
			}
		}
		return result("扣款结果：无需扣款", "说明：没有需要扣款的税款", INFO);
	}

	/** 扣款页：账户信息（table#sbxxTbl）、表单隐藏项、税款行（tbody#kkTby，已扣款的不能选） */
	private Response deductionPage(Taxpayer tp) {
		StringBuilder sb = new StringBuilder("<form name=\"kkform\" method=\"post\" action=\"").append(SERVLET).append("\">\n");
		hidden(sb, "TABLE_NAME", "KK");
		hidden(sb, "TABLE_ACTION", "commit");
		hidden(sb, "NSRSBH", tp.info[0]);
		sb.append("<table id=\"sbxxTbl\"><tbody>\n<tr><td colspan=\"4\">扣款账户信息</td></tr>\n<tr><td>").append(tp.info[0])
				.append("</td><td>").append(tp.info[1]).append("</td><td>").append(tp.bank).append("</td><td>").append(tp.account)
				.append("</td></tr>\n<tr><td colspan=\"4\">请勾选需要扣款的税款，扣款前请确认账户余额充足</td></tr>\n</tbody></table>\n");
		sb.append("<table class=\"SBB\"><thead><tr><th>选择</th><th>征收项目</th><th>所属期起</th><th>所属期止</th><th>限缴日期</th>"
				+ "<th>状态</th><th>应补（退）税额</th><th>申报类型</th></tr></thead><tbody id=\"kkTby\">\n");
		for (Tax t : tp.taxes) {
			sb.append("<tr><td><input type=\"checkbox\" name=\"JKQX\" value=\"").append(t.pzxh).append('"')
					.append(t.paid ? " disabled" : "").append("></td><td>").append(t.nameZh);
			hidden(sb, "TABLE_NAME_ZH", t.nameZh);
			hidden(sb, "PZXH", t.pzxh);
			hidden(sb, "YZPZXH", t.pzxh);
			hidden(sb, "ZSXM_DM", t.zsxmDm);
			hidden(sb, "CGBZ", t.paid ? "Y" : "N");
			sb.append("</td><td>").append(t.sssqQ);
			hidden(sb, "SSSQ_Q", t.sssqQ);
			sb.append("</td><td>").append(t.sssqZ);
			hidden(sb, "SSSQ_Z", t.sssqZ);
			sb.append("</td><td>").append(t.qxx);
			hidden(sb, "qxx", t.qxx);
			sb.append("</td><td>").append(t.paid ? "已扣款" : "未扣款").append("</td><td>").append(t.ybtse);
			hidden(sb, "YBTSE", t.ybtse.toString());
			hidden(sb, "SJSE", t.paid ? t.ybtse.toString() : "0.00");
			sb.append("</td><td>正常申报</td></tr>\n");
		}
		sb.append("</tbody></table>\n</form>");
		return page("税款缴纳", sb.toString());
	}

	/** 扣款：JKQX 为选中行的凭证序号，各行的 PZXH、YBTSE 按行重复 */
	private Response deduct(Taxpayer tp, Map<String, List<String>> p) {
		List<String> chosen = list(p, "JKQX"), pzxh = list(p, "PZXH"), ybtse = list(p, "YBTSE");
		if (!tp.info[0].equals(first(p, "NSRSBH")) || chosen.isEmpty()) {
			return result("扣款结果：扣款失败", "失败原因：请选择需要扣款的税款", INFO);
		}
		List<Tax> pay = new ArrayList<Tax>();
		BigDecimal sum = BigDecimal.ZERO;
		for (String c : chosen) {
			Tax tax = null;
			for (Tax t : tp.taxes) {
				if (t.pzxh.equals(c)) {
					tax = t;
				}
			}
			int i = pzxh.indexOf(c);
			if (tax == null || tax.paid || i < 0 || i >= ybtse.size() || num(ybtse.get(i)).compareTo(tax.ybtse) != 0) {
				return result("扣款结果：扣款失败", "失败原因：税款信息已变化，请重新查询", INFO);
			}
			pay.add(tax);
			sum = sum.add(tax.ybtse);
		}
		for (Tax t : pay) {
			t.paid = true;
		}
		return result("扣款结果：扣款成功", "说明：成功扣款" + pay.size() + "笔，合计" + sum + "元", INFO);
	}

	/** 结果页：两个 td[align=left]（“标题：内容”），back 不空时带返回链接 */
	private static Response result(String first, String second, String back) {
		StringBuilder sb = new StringBuilder("<table width=\"400\" border=\"0\"><tbody>\n<tr><td align=\"left\">").append(first)
				.append("</td></tr>\n<tr><td align=\"left\">").append(second).append("</td></tr>\n");
		if (back != null) {
			sb.append("<tr height=\"30\"><td align=\"center\"><a href=\"").append(back.replace("&", "&amp;")).append("\">返回</a></td></tr>\n");
		}
		return page("返回结果", sb.append("</tbody></table>").toString());
	}

	private static Response page(String title, String body) {
		return Response.html("GBK", Response.head("GBK", title) + "\n" + body + "\n</body></html>");
	}

	private static void hidden(StringBuilder sb, String name, String value) {
		sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(value).append("\">");
	}

	private static String first(Map<String, List<String>> p, String name) {
		List<String> v = p.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	private static List<String> list(Map<String, List<String>> p, String name) {
		return p.containsKey(name) ? p.get(name) : Collections.<String>emptyList();
	}

	private static String or(String value) {
		return value == null ? "0.00" : value;
	}

	private static BigDecimal num(String s) {
		return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
	}
}
