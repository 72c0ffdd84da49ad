/*
 * Resolves the canonical path of the working directory once at class load, then builds the cfg and
 * res folder paths under it, each ending in a separator.
 */
package com.pelteria.wsocket.common.utils;

import java.io.File;
import java.io.IOException;

public class DirUtil {

    private static String baseDir;
    
    static {
        File file = new File(".");
        try {
            // If resolution fails, baseDir stays null and the getters return paths that start with
            // "null".
            baseDir = file.getCanonicalPath();
        } catch (IOException e) {
            System.out.println("获取根路径失败");
            e.printStackTrace();
        }
    }
    public static String getRoot() {
        return baseDir;
    }
    
    public static String getCfg() {
        return baseDir + File.separator + "cfg" + File.separator;
    }
    public static String getRes() {
        return baseDir + File.separator + "res" + File.separator;
    }
}
