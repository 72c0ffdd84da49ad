package com.pelteria.wsocket.dao;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * SKF对称加解密算法参数
 *
 */
public class BLOCKCIPHERPARAM extends Structure
{
    /** C type : BYTE[32] */
    public byte[]IV= new byte[32] ;
    /** C type : ULONG */
    public NativeLong IVLen ;
    /** C type : ULONG */
    public NativeLong PaddingType ;
    /** C type : ULONG */
    public NativeLong FeedBitLen ;
    
    /**
     * JNA lays fields out in this order, so it must match the C struct, and each name must equal
     * its Java field name exactly.
     */
    protected List<String> getFieldOrder(){
        return Arrays.asList("IV","IVLen","PaddingType","FeedBitLen");
    }

    /**
     * Use this type where a native call takes the struct by value, as SKF_DecryptInit and
     * SKF_EncryptInit do.
     */
    public static class ByValue extends BLOCKCIPHERPARAM implements Structure.ByValue {
        
    };
}
