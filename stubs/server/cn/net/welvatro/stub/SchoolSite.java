// The stand-in for the bureau's sites, written for this project's tests and the start: the tax school
// (纳税人学堂) at 203.0.113.10:8280 and 203.0.113.20:8280, /taxsch/, in GBK. It keeps accounts, courses with
// their seats and sign-ups, and per session the captcha code and the logged-in user, and serves them in
// the markup CourseListFragment, NewsTextActivity (tab 3), CourseListAdapter, LoginActivity,
// SignUpActivity, ForgetActivity, MyCourseActivity and MyCourseListAdapter read.
package cn.net.welvatro.stub;

import cn.net.welvatro.stub.BureauServer.Request;
import cn.net.welvatro.stub.BureauServer.Response;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchoolSite implements BureauServer.Site {

	static final String ROOT = "/taxsch/";
	static final String CAPTCHA = "rand";
	static final String USER = "user";

	static class Account {
		String login, password, name, mobile, taxnum;
	}

	static class Course {
		String id, title, type, time, place, teacher, intro;
		int seats;
		/** 报名 or 预约: how one signs up; null when signing up is closed. */
		String mode;
	}

	static class Signup {
		String no, login;
		Course course;
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Course> courses = new ArrayList<Course>();
	private final List<Signup> signups = new ArrayList<Signup>();
	private int nextNo = 2026120001;
	private final SecureRandom random = new SecureRandom();

	public SchoolSite() {
		account("wangli", "123456", "王力", "13904110001", "210202000000001");
		course("101", "增值税发票管理新规解读", "增值税", "2026-12-05 09:00", "中山区办税服务厅", "张明", 30, "报名",
				"讲解增值税发票领用、开具、作废和红字发票的新规定，以及常见开票错误的处理。");
		course("102", "小型微利企业所得税优惠政策辅导", "企业所得税", "2026-12-12 14:00", "西岗区办税服务厅", "李华", 50, "预约",
				"介绍小型微利企业的判定标准、优惠计算方法和年度申报表的填报。");
		course("103", "个人所得税汇算清缴实务", "个人所得税", "2026-11-20 09:00", "沙河口区办税服务厅", "王芳", 0, null,
				"讲解综合所得汇算清缴的计算、专项附加扣除的填报和退补税办理。");
	}

	private void account(String login, String password, String name, String mobile, String taxnum) {
		Account a = new Account();
		a.login = login;
		a.password = password;
		a.name = name;
		a.mobile = mobile;
		a.taxnum = taxnum;
		accounts.put(login, a);
	}

	private void course(String id, String title, String type, String time, String place, String teacher, int seats,
			String mode, String intro) {
		Course c = new Course();
		c.id = id;
		c.title = title;
		c.type = type;
		c.time = time;
		c.place = place;
		c.teacher = teacher;
		c.seats = seats;
		c.mode = mode;
		c.intro = intro;
		courses.add(c);
	}

	@Override
	public synchronized Response handle(Request req) throws Exception {
		if (!req.path.startsWith(ROOT)) {
			return null;
		}
		String path = req.path.substring(ROOT.length());
		String method = req.param("method");
		String user = (String) req.session.get(USER);
		if (path.equals("image.jsp")) {
			return Response.png(BureauServer.drawCaptcha(req.session, CAPTCHA));
		} else if (path.equals("Certification.do")) {
			return certify(req);
		} else if (path.equals("classAction.do") && "listall".equals(method)) {
			return list();
		} else if (path.equals("classAction.do") && "view".equals(method)) {
			return view(find(req.param("classId")));
		} else if (path.equals("personAction.do") && "create".equals(method)) {
			return create(req);
		} else if (path.equals("personAction.do") && "findPassword".equals(method)) {
			return findPassword(req);
		} else if (path.startsWith("application/") && user == null) {
			// 未登录：转到登录页
			return loginPage("请先登录");
		} else if (path.equals("application/registAction.do") && "create".equals(method)) {
			return center(signUp(user, find(req.param("classId"))));
		} else if (path.equals("application/vmCprAction.do") && "mylist".equals(method)) {
			return myList(user);
		} else if (path.equals("application/vmCprAction.do") && "cancel".equals(method)) {
			return center(cancel(user, req.param("cprId")));
		}
		return null;
	}

	private Course find(String id) {
		for (Course c : courses) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static Response page(String title, String body) {
		return Response.html("GBK", Response.head("GBK", title) + body + "</body></html>");
	}

	private static Response center(String message) {
		return page("纳税人学堂", "<center>" + message + "</center>");
	}

	private static Response loginPage(String message) {
		return page("纳税人学堂登录", "<form name=\"loginForm\" method=\"post\" action=\"/taxsch/Certification.do\">"
				+ "<span id=\"message\">" + message + "</span><br>用户名 <input name=\"userLoginname\"><br>"
				+ "密码 <input type=\"password\" name=\"userPassword\"><br>验证码 <input name=\"inputrand\">"
				+ "<img src=\"/taxsch/image.jsp\"><br><input type=\"submit\" value=\"登录\"></form>");
	}

	// 登录：验证码与会话中画出的一致，用户名和密码与账户一致
	private Response certify(Request req) {
		String rand = (String) req.session.get(CAPTCHA);
		Account a = accounts.get(req.param("userLoginname"));
		if (rand == null || !rand.equals(req.param("inputrand"))) {
			return loginPage("验证码错误，请重新输入");
		}
		if (a == null || !a.password.equals(req.param("userPassword"))) {
			return loginPage("用户名或密码错误");
		}
		req.session.put(USER, a.login);
		return page("纳税人学堂", "欢迎您，" + a.name + " <a href=\"Loginout.do\">退出</a>");
	}

	// 课程列表：每门课一行，名额为 0 或报名结束时状态格是文字，否则是报名/预约链接
	private Response list() {
		StringBuilder sb = new StringBuilder("<table width=\"100%\"><tr><th>课程名称</th><th>类别</th><th>时间</th>"
				+ "<th>地点</th><th>讲师</th><th>剩余名额</th><th>操作</th></tr>");
		for (Course c : courses) {
			sb.append("<tr><td width=\"285\"><a href=\"classAction.do?method=view&amp;classId=").append(c.id)
					.append("\" target=\"_blank\">").append(c.title).append("</a></td>");
			for (String s : new String[] { c.type, c.time, c.place }) {
				sb.append("<td style=\"WORD-WRAP:break-word;\">[").append(s).append("]</td>");
			}
			sb.append("<td width=\"140\">").append(c.teacher).append("</td><td width=\"70\">").append(c.seats)
					.append("</td><td width=\"70\">");
			if (c.mode == null) {
				sb.append("报名结束");
			} else if (c.seats == 0) {
				sb.append("已满");
			} else {
				sb.append("<a href=\"#\" onclick=\"regist(2,").append(c.id).append(")\"><img src=\"images/")
						.append("预约".equals(c.mode) ? "index_24.jpg" : "index_23.jpg").append("\" border=\"0\"></a>");
			}
			sb.append("</td></tr>");
		}
		return page("课程列表", sb.append("</table>").toString());
	}

	private Response view(Course c) {
		if (c == null) {
			return page("课程介绍", "课程不存在");
		}
		return page(c.title, "<table width=\"90%\" align=\"center\"><tr><td width=\"90\">课程名称</td><td>" + c.title
				+ "</td></tr><tr><td width=\"90\">课程类别</td><td>" + c.type + "</td></tr><tr><td width=\"90\">上课时间</td><td>"
				+ c.time + "</td></tr><tr><td width=\"90\">上课地点</td><td>" + c.place
				+ "</td></tr><tr><td width=\"90\">讲师</td><td>" + c.teacher + "</td></tr><tr><td width=\"90\">课程简介</td><td>"
				+ c.intro + "</td></tr></table>");
	}

	private String signUp(String user, Course c) {
		if (c == null) {
			return "课程不存在";
		}
		for (Signup s : signups) {
			if (s.course == c && s.login.equals(user)) {
				return "您已" + c.mode + "该课程，请勿重复" + c.mode;
			}
		}
		if (c.mode == null) {
			return "该课程报名已结束";
		}
		if (c.seats == 0) {
			return "该课程名额已满";
		}
		Signup s = new Signup();
		s.no = String.valueOf(nextNo++);
		s.login = user;
		s.course = c;
		signups.add(s);
		c.seats--;
		return c.mode + "成功，编号 " + s.no;
	}

	// 我的课程：第一行是表头，每门课 1 个 width=150、2 个 width=120、2 个 width=100、1 个 align=center 的格
	private Response myList(String user) {
		StringBuilder sb = new StringBuilder("<table width=\"100%\"><tr><td width=\"150\">课程名称</td>"
				+ "<td width=\"120\">上课时间</td><td width=\"120\">上课地点</td><td width=\"100\">状态</td>"
				+ "<td width=\"100\">编号</td><td align=\"center\">操作</td></tr>");
		for (Signup s : signups) {
			if (s.login.equals(user)) {
				sb.append("<tr><td width=\"150\">").append(s.course.title).append("</td><td width=\"120\">")
						.append(s.course.time).append("</td><td width=\"120\">").append(s.course.place)
						.append("</td><td width=\"100\">已").append(s.course.mode).append("</td><td width=\"100\">")
						.append(s.no).append("</td><td align=\"center\"><a href=\"vmCprAction.do?method=cancel&amp;cprId=")
						.append(s.no).append("\">取消</a></td></tr>");
			}
		}
		return page("我的课程", sb.append("</table>").toString());
	}

	private String cancel(String user, String no) {
		for (Signup s : signups) {
			if (s.no.equals(no) && s.login.equals(user)) {
				signups.remove(s);
				s.course.seats++;
				return "已取消" + s.course.title;
			}
		}
		return "没有找到该报名记录";
	}

	// 注册：用户名为字母或数字且未被占用，必填项不空，两次密码一致
	private Response create(Request req) {
		String login = req.param("personLogin");
		String message = null;
		if (login == null || !login.matches("[A-Za-z0-9]{1,50}")) {
			message = "用户名只能为字母或数字";
		} else if (accounts.containsKey(login)) {
			message = "该用户名已被注册";
		} else if (!req.param("personPassword").equals(req.param("personPassworda"))) {
			message = "两次输入的密码不一致";
		}
		for (String name : new String[] { "personPassword", "personName", "personMobile", "personTaxnum" }) {
			if (message == null && (req.param(name) == null || req.param(name).isEmpty())) {
				message = "请填写全部必填项";
			}
		}
		if (message != null) {
			return page("用户注册", "<span id=\"message\">" + message + "</span>");
		}
		account(login, req.param("personPassword"), req.param("personName"), req.param("personMobile"),
				req.param("personTaxnum"));
		return center("注册成功，请登录");
	}

	// 找回密码：三项都对上时把密码重置为 6 位随机数字
	private Response findPassword(Request req) {
		Account a = accounts.get(req.param("personLogin"));
		String message;
		if (a == null || !a.mobile.equals(req.param("personMobile")) || !a.taxnum.equals(req.param("personTaxnum"))) {
			message = "用户名、手机号码与纳税人识别号不符";
		} else {
			a.password = String.valueOf(100000 + random.nextInt(900000));
			message = "密码重置成功，新密码已发送至您的手机";
		}
		return Response.text("text/plain", "GBK", "dataStore=[\"" + message + "\"]");
	}
}
