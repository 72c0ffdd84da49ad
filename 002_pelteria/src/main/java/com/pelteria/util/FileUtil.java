package com.pelteria.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil
{
	public static void main(String[] args)
    {
    }
	
	/**
	 * 文件数据读取
	 * @param filename 文件名
	 * @return 文件数据
	 * @throws IOException 打开或读取失败
	 */
	public static byte[] read(String filename) throws IOException
    {
    	byte[] buf = null;
    	
        // 3, 输入流在 try 结束时关闭, 读取失败时也关闭
        try (FileInputStream in = new FileInputStream( filename ))
        {
            // 获取文件长度
            int len = in.available();
            // The buffer is sized once from available().
            buf = new byte[len];
            
            // 2, 读取文件数据
            for( int n = 0; n < len; ) {
            	n += in.read(buf, n, len - n); 
            } 
        }

        return buf;
    } 
	
	/**
	 * 文件数据写入
	 * @param filename 文件名
	 * @param data 数据
	 * @throws IOException 创建或写入失败
	 */
	public static void write(String filename, byte[] data) throws IOException
    {        
        // Replaces any existing content of the file.
        // 3, 输出流在 try 结束时关闭, 写入失败时也关闭
        try (FileOutputStream out = new FileOutputStream(filename))
        {
            // 2, 写入数据
            out.write(data);
        }
    }
}
