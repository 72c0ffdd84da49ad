/*
 * Formats a date as text with the given SimpleDateFormat pattern, building a new formatter on each
 * call.
 */
package com.pelteria.ukeytool.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String dateToStr(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
