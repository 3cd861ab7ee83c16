/*
 * Lists the filing deadline for each month of the current year, one TextView per month.
 * getDeadline places the deadline on the 15th and moves a weekend date to the following Monday,
 * and onCreate writes each result into the matching view.
 */
package cn.net.welvatro.dlnationtax.view.date;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;

import java.util.Calendar;

/**
 * 征期日历
 * 
 * 显示本年度每个月的申报期限：每月15日，遇周六、周日顺延至下周一。
 */
public class DateActivity extends Activity {
	/**
	 * Indexed by month 0 to 11, so the order must run from January to December.
	 */
	private static final int[] TEXT_IDS = { R.id.text1, R.id.text2,
			R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7,
			R.id.text8, R.id.text9, R.id.text10, R.id.text11, R.id.text12 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int month = 0; month < 12; month++) {
			Calendar deadline = getDeadline(year, month);
			TextView textView = (TextView) findViewById(TEXT_IDS[month]);
			textView.setText((month + 1) + "月\n申报期限："
					+ (deadline.get(Calendar.MONTH) + 1) + "月"
					+ deadline.get(Calendar.DAY_OF_MONTH) + "日");
		}
	}

	/**
	 * 取得某月的申报期限
	 * 
	 * @param year 年
	 * @param month 月（0-11）
	 * @return 申报期限日期
	 */
	private Calendar getDeadline(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first drops the current time of day, so the calendar holds only the chosen
		// date.
		calendar.clear();
		calendar.set(year, month, 15);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		// 周六顺延两天，周日顺延一天，均到下周一
		if (week == Calendar.SATURDAY) {
			// E.g. if the 15th is a Saturday, adding 2 gives Monday the 17th; the month cannot
			// change, since the result is at most the 17th.
			calendar.add(Calendar.DAY_OF_MONTH, 2);
		} else if (week == Calendar.SUNDAY) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar;
	}
}
