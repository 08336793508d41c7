/*
 * Static helpers that turn raw strings, numbers and dates into display text. They cover ages and
 * day counts, Chinese-format dates, distances in metres or kilometres, usage counts, full-width
 * punctuation and relative times. Most methods parse their input with Integer.parseInt or
 * SimpleDateFormat and build the result with DecimalFormat, and none keep state between calls.
 */
package com.taldario.framework.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class StrUtil {

	/**
	 * Whitespace-only text counts as empty, so "   " returns true.
	 */
	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * 根据生日算年龄
	 * 
	 * @param ageDate
	 *            生日，格式"yyyy"
	 */
	public static String getDateTOAge(String ageDate) {
		String year = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy");
		Date mydate = null;
		Date nowDdate = new Date();
		try {
			// Parsing only a year gives January 1 of that year. The day count adds 1, and dividing
			// by 365 rounds with DecimalFormat's half-even rule, e.g. 3650 days gives "10". A
			// parse failure returns "".
			mydate = myFormatter.parse(ageDate);

			long day = (nowDdate.getTime() - mydate.getTime())
					/ (24 * 60 * 60 * 1000) + 1;
			DecimalFormat df = new DecimalFormat("#");
			year = df.format(day / 365.0f);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return year;
	}
	/**
	 * 根据生日算年龄
	 * @param ageDate
	 * @return
	 */
	public static String getDateTOAge(Date ageDate) {
		String year = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy");
		Date nowDdate = new Date();
			// Unlike the string overload, no extra day is added before dividing by 365.
			long day = (nowDdate.getTime() - ageDate.getTime())/ (24 * 60 * 60 * 1000) ;
			DecimalFormat df = new DecimalFormat("#");
			year = df.format(day / 365.0f);
		return year;
	}

	/**
	 * 把年、月、日转换为 "xxxx年xx月xx日"
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月0-11
	 * @param date
	 *            日1-31
	 * @return
	 */
	public static String getDateChinese(int year, int month, int date) {
		// Calendar is lenient by default, so an out-of-range month rolls over, e.g. month 12
		// becomes January of the next year. (2020, 0, 5) gives 2020年01月05日.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date);
		String strDate = sdf.format(cal.getTime());
		return strDate;
	}

	/**
	 * 把"xxxx-xx-xx"样式的时间转换为 "xxxx年xx月xx日"
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateChinese(String date) {
		String strDate = "";
		// Dots become dashes first, so "2020.1.5" is read like "2020-1-5". Any input that does not
		// split into exactly three parts returns "".
		if (date.contains(".")) {
			date = date.replace(".", "-");
		}
		if (date.contains("-")) {
			String[] sdate = date.split("-");
			if (sdate.length == 3) {
				// 文本中的月份为1-12，Calendar的月份从0开始
				strDate = getDateChinese(Integer.parseInt(sdate[0]),
						Integer.parseInt(sdate[1]) - 1, Integer.parseInt(sdate[2]));
			}
		}
		return strDate;
	}

	/**
	 * 把以米为单位的距离转换为显示文字，超过999米时以公里显示
	 * 
	 * @param distance
	 * @return
	 */
	public static String getDistance(String distance) {
		String disStr = distance;
		DecimalFormat df = new DecimalFormat(".#");
		if (distance.contains(".")) {
			// The fraction is cut off rather than rounded. For example, "1234.7" becomes 1234,
			// then 1.234 is formatted with one decimal as 1.2公里, while "850.3" gives 850米.
			disStr = disStr.substring(0, disStr.indexOf("."));
		}
		if (Integer.parseInt(disStr) > 999) {
			double db = Integer.parseInt(disStr);
			disStr = df.format(db / 1000) + "公里";

		}else {
			disStr += "米";
		}
		return disStr;
	}
	
	/**
	 * 将数值转换为使用多少人使用
	 * 
	 * @param useNbr
	 * @return
	 */
	public static String getUseNbr(String useNbr) {
		String useStr = useNbr;
		DecimalFormat df = new DecimalFormat(".#");
		if (useNbr.contains(".")) {
			useStr = useStr.substring(0, useStr.indexOf("."));
		}
		// Above 9999 the count is shown in units of ten thousand with one decimal, e.g. 15000
		// gives 1.5万人使用. Otherwise the integer part is kept, as in 320人使用.
		if (Integer.parseInt(useStr) > 9999) {
			double db = Integer.parseInt(useStr);
			useStr = df.format(db / 10000) + "万人使用";

		}else {
			useStr += "人使用";
		}
		return useStr;
	}
/**
 * 半角转全角，并去除空格
 * @param str
 * @return
 */
	public static String bqChange(String str){
			// Digits and the colon, comma and semicolon are swapped for their full-width forms,
			// and plain spaces are removed. None of these characters has a special meaning as a
			// regex pattern.
			return str.replaceAll("0" , "０").replaceAll("1" , "１").replaceAll("2" , "２")
					  .replaceAll("3" , "３").replaceAll("4" , "４").replaceAll("5" , "５")
					  .replaceAll("6" , "６").replaceAll("7" , "７").replaceAll("8" , "８")
					  .replaceAll("9" , "９").replaceAll(":" , "：").replaceAll("," , "，")
					  .replaceAll(";" , "；").replaceAll(" " , "");
			
	}
	/**
	 * Returns the whole days left until cdate. Any time still ahead but under one day counts as 1,
	 * and a past date gives 0. For example, 36 hours ahead gives 1 and 3.5 days gives 3.
	 */
	public static int getSurplusDay(Date cdate) {
		int i = 0;
		try {
			Date d1 = new Date();
			Long days = (cdate.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000); 
			if (days < 1) {
				Long min = cdate.getTime() - d1.getTime();
				if (min > 1) {
					i = 1;
					}
			}else {
				i = days.intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return i;
	}
	/**
	 * 格式化日期去时间差
	 */
	public static String getCompareTime(Object cdate) {
		// The argument must print as a millisecond timestamp, which is parsed with Long.parseLong
		// and compared with now.
		return getCompareTime(new Date(), new Date(Long.parseLong(cdate.toString())));
	}
	/**
	 * 格式化日期去时间差
	 */
	public static String getCompareTime(Date d1, Date d2) {
		String retStr = "";
		SimpleDateFormat df = new SimpleDateFormat("dd");
		DateFormat dft = new SimpleDateFormat("HH");
		DateFormat dfm = new SimpleDateFormat("mm");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd"); 
		try {
	
			int d1h = Integer.parseInt(dft.format(d1));
			int d1m = Integer.parseInt(dfm.format(d1));
			int d2h = Integer.parseInt(dft.format(d2));
			int d2m = Integer.parseInt(dfm.format(d2));
			// d1 is taken as now and d2 as the earlier time. Under a day gives minutes or whole
			// hours, under 30 days gives days, up to 365 days gives days/30 months, and beyond
			// that the date itself. For example, 45 days gives 1月前 and 400 days gives yyyy/MM/dd.
			Long days = (d1.getTime() - d2.getTime()) / (24 * 60 * 60 * 1000); 
			if (days < 1) {
				Long min = Math.abs((d1.getTime() - d2.getTime()) / (60 * 1000));
				
				if (min < 60) {
					retStr = min + " 分钟前";
				}else {
					retStr =  min/60 + " 小时前";
				}
			}else {
				if (days < 30) {
					retStr = days + "天前";
				}else {
					if (days <= 365) {
						retStr = days/30 + "月前";
					}else {
						if (days > 365) {
							retStr = formatter.format(d2); 
						}
					
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return retStr;
	}

	/**
	 * 计算子串出现次数
	 * 
	 * @param sourceText
	 *            原字符串
	 * @param searchText
	 *            被比较字符串
	 * @return 被比较串在原串中出现的次数
	 */
	public static int countStr(String sourceText, String searchText) {
		if (sourceText == null || searchText == null
				|| sourceText.length() < 1 || searchText.length() < 1) {
			return 0;
		}
		// The leading space makes a match at the very start split off a non-empty first piece. The
		// -1 limit keeps the trailing empty piece when the text ends with a match. For example,
		// "aba" and "a" split into [" ", "b", ""], which counts 2.
		sourceText = " " + sourceText;
		int searchCount = 0;

		if (sourceText.endsWith(searchText)) {
			// Pattern.quote makes the search text literal, and matches never overlap, so "aaa"
			// with "aa" counts 1.
			searchCount = sourceText.split(Pattern.quote(searchText), -1).length - 1;
		} else {
			searchCount = sourceText.split(Pattern.quote(searchText)).length - 1;
		}

		return searchCount;
	}

	/**
	 * 判断日是否加0
	 * 
	 * @param date
	 *            日
	 * @return 加0时是2个字符
	 */
	public static String formatDate(int date) {
		String newDate = String.valueOf(date);
		// Pads days 0 to 9 to two characters, e.g. 7 gives "07", and leaves 10 and above
		// unchanged.
		if (date < 10) {
			newDate = "0" + date;
		}
		return newDate;
	}
}
