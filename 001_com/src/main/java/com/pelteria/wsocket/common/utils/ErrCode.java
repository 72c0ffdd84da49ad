/*
 * Defines service error codes above a shared base value and maps each of the three non-base codes
 * to a Chinese message.
 */
package com.pelteria.wsocket.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ErrCode {
    
    public static final int SOR_ERR_BASE             = 0x0B000000;	/*错误码基础值*/
    public static final int SOR_ERR_UnknowErr        = 0x0B000001;//异常错误
    public static final int SVS_ERR_NotSupportYetErr = 0x0B000002;//不支持的服务
    public static final int SVS_ERR_IndataErr        = 0x0B000201;//输入参数错误
	
	
    private static Map<Integer, String> map = new HashMap<Integer, String>();
    static {
    	map.put(SOR_ERR_UnknowErr, "异常错误");
    	map.put(SVS_ERR_NotSupportYetErr, "不支持的服务");
    	map.put(SVS_ERR_IndataErr, "输入参数错误");
    	
    }
    
    public static String getErrMsg(int errCode) {
        String errMsg = map.get(errCode);
        // Any code not in the map, including SOR_ERR_BASE itself, gets the generic "未知错误" message,
        // so the method never returns null.
        if (errMsg == null) {
            return "未知错误";
        }else {
            return errMsg;
        }
    }
}
