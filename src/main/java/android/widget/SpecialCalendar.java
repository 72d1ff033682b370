/*
 * Gregorian helpers: a leap-year test, month lengths, and a Monday-based weekday index from 0 for
 * Monday to 6 for Sunday.
 */
package android.widget;

import java.util.Calendar;

public class SpecialCalendar {

	// 判断是否是闰年
	public boolean isLeapYear(int year) {
		// A century year is leap only when divisible by 400; any other year is leap when divisible
		// by 4.
		if (year % 100 == 0 && year % 400 == 0) {
			return true;
		} else if (year % 100 != 0 && year % 4 == 0) {
			return true;
		}
		return false;
	}

	private int daysOfMonth = 0; // 某月的天数

	// 获取每月天数
	public int getDaysOfMonth(boolean isLeapyear, int month) {
		// A month outside 1 to 12 matches no case and returns the field's previous value, 0 on a
		// fresh instance.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			daysOfMonth = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			daysOfMonth = 30;
			break;
		case 2:
			if (isLeapyear)
				daysOfMonth = 29;
			else
				daysOfMonth = 28;
		}
		return daysOfMonth;
	}

	private int dayOfWeek = 0;

	// 获取某月第一天是星期几
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, 1);
		// Calendar months are zero-based. Subtracting 2 maps Monday (2) to 0; Sunday (1) gives -1,
		// which becomes 6.
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 2;
		if (dayOfWeek < 0)
			dayOfWeek = 6;
		return dayOfWeek;
	}

	// 获取某天是星期几
	public int getWeekdayOfDay(int year, int month, int selectedDay) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, selectedDay);
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 2;
		if (dayOfWeek < 0)
			dayOfWeek = 6;
		return dayOfWeek;
	}

}
