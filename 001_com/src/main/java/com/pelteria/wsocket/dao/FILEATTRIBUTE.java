/*
 * JNA mapping of a native file attribute record: a 32-byte name buffer, then size, read rights and
 * write rights as native longs. getFieldOrder fixes the memory layout, and the ByReference and
 * ByValue subclasses choose pointer or by-value passing.
 */
package com.pelteria.wsocket.dao;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class FILEATTRIBUTE extends Structure
{
    /** C type : CHAR[32] */
    public byte[]FileName= new byte[32] ;
    /** C type : ULONG */
    public NativeLong FileSize ;
    /** C type : ULONG */
    public NativeLong ReadRights ;
    /** C type : ULONG */
    public NativeLong WriteRights ;
    
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("FileName","FileSize","ReadRights","WriteRights");
    }

    public static class ByReference extends FILEATTRIBUTE implements Structure.ByReference {
        
    };
    public static class ByValue extends FILEATTRIBUTE implements Structure.ByValue {
        
    };
}
