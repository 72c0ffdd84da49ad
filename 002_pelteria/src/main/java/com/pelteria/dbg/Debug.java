package com.pelteria.dbg;

/**
 * 调试开关: 系统属性 debug 列出打开的模块, 以逗号分隔, 例如 -Ddebug=all 或 -Ddebug=soft
 */
public class Debug {

	public static boolean isOn(String name) {
		String on = System.getProperty("debug");
		return on != null && ("," + on.replace(" ", "").toLowerCase() + ",").contains("," + name.toLowerCase() + ",");
	}
}
