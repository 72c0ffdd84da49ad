/*
 * Console logger with a static threshold: println drops any message whose level number is below
 * LEVEL, and otherwise show prints the calling frame and a timestamped line. Both println
 * overloads capture the stack inside println, so stack[1] is the frame that called it. The Object
 * overload calls toString, so its msg must not be null.
 */
package com.pelteria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug 
{	
	public enum Level
	{
		DEBUG(1, "DEBUG"),
		INFO(2, "INFO"),
		WARNNING(3, "WARNNING"),
		ERROR(4, "ERROR"),
		OFF(5, "OFF");
		
		Level(int level, String name) {
			this.level = level;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public int getLevel() {
			return level;
		}		
		
		
		private String name;
		private int level;
	}
	
	/**
	 * At OFF (5) only messages logged at Level.OFF get through, because every other level number
	 * is smaller; main's DEBUG call is therefore dropped.
	 */
	private static Level LEVEL = Level.OFF;
	
	public static void println(Level level, String msg) {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		
		if(level.getLevel() < LEVEL.getLevel()) {
			return;
		}
		
		show(level, stack, msg);
	}
	
	public static void println(Level level, Object msg) {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		
		if(level.getLevel() < LEVEL.getLevel()) {
			return;
		}
		
		show(level, stack, msg.toString());
	}
	
	public static void main(String[] args) {
		println(Level.DEBUG, "test");
	}
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private static void show(Level level, StackTraceElement[] stack, String msg) {
		int len = stack.length;
		len = 2;
		for(int i = 1; i < len; i++) {
			System.out.println(stack[i]);
		}
		
		System.out.println(sdf.format(new Date())
				+ " ********************* ["
				+ level
				+ "] >> "
				+ msg
		);
	}
}
