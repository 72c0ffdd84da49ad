/*
 * Static JSON conversion through one shared Gson instance, which Gson allows to be used from many
 * threads.
 */
package com.pelteria.wsocket.common.utils;

import com.google.gson.Gson;

public class GsonUtil {

	private static final Gson gson = new Gson();

	public static String GsonString(Object object) {
		return gson.toJson(object);
	}

	public static <T> T GsonToBean(String gsonString, Class<T> cls) {
		return gson.fromJson(gsonString, cls);
	}
}
