package com.pelteria.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil
{
	public static void main(String[] args)
    {
    }
	
	/**
	 * 文件数据读取
	 * @param filename 文件名
	 * @return 文件数据
	 */
	public static byte[] read(String filename)
    {
    	// Stays null if opening or reading throws.
    	byte[] buf = null;
    	
        try
        {
            FileInputStream in = new FileInputStream( filename );
            
            // 获取文件长度
            int len = in.available();
            // The buffer is sized once from available().
            buf = new byte[len];
            
            // 2, 读取文件数据
            for( int n = 0; n < len; ) {
            	n += in.read(buf, n, len - n); 
            } 
                    	      
            // 3, 关闭输入流
            in.close();
        }
        catch (Exception e)
        {
        }

        return buf;
    } 
	
	/**
	 * 文件数据写入
	 * @param filename 文件名
	 * @param data 数据
	 */
	public static void write(String filename, byte[] data)
    {        
        try
        {
            // Replaces any existing content of the file.
            FileOutputStream out = new FileOutputStream(filename);
            
            // 2, 写入数据
            out.write(data);
                    	      
            // 3, 关闭输出流
            out.close(); 
        }
        catch (Exception e){}
    }
}
