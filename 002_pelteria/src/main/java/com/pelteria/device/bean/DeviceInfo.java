/*
 * Parses a fixed 100-byte device description block and renders it as a text table. decode walks
 * the input with one running offset. It reads three zero-terminated text slots of 40, 16 and 16
 * bytes, then seven 4-byte integers through Bytes.bytes2int, ending at offset 100. toString only
 * reads the decoded fields, so it shows nulls and zeros until decode has run.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IStructure;
import com.pelteria.util.Bytes;

public class DeviceInfo implements IStructure{
    
    private String isssuerName;    // 密码设备生产厂商名称
    private String deviceName;     // 密码设备型号
    private String deviceSerial;   // 密码设备序列号
    /**
     * Decoded from the four bytes after the serial slot; toString prints it as "v" plus eight hex
     * digits.
     */
    private int deviceVersion;
    private int standardVersion;   // 密码设备标准版本
    /**
     * Filled from two consecutive 4-byte words at offsets 80 and 84.
     */
    private int[] ayslgAbility = new int[2];  // 非对称算法能力， 如 数字签名算法、密钥协商算法、加密算法。 
    private int symAlgAbility;  // 对称算法能力
    private int hashAlgAbility; // 杂凑算法能力
    /**
     * toString divides it by 1024 with integer division.
     */
    private int bufferSize;    // 缓冲区大小(用户内存空间)
    
    public String getIssuserName() {
        return isssuerName;
    }
    
    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public int getStandardVersion() {
        return standardVersion;
    }

    @Override
    public void decode(byte[] deviceData) {
        int n, offset;
        byte[] buf = null;
        offset = 0;
        // n stops at the first zero byte, or at 40 when the slot has none, so a name filling all
        // 40 bytes is kept whole; the scan throws ArrayIndexOutOfBoundsException if the input ends
        // inside the slot.
        for(n=0; n<40; n++){
            if( deviceData[offset+n] == 0)
                break;
        }
        buf = new byte[n];
        System.arraycopy(deviceData, offset, buf, 0, buf.length);
        // The offset advances by the full slot width whatever n was: "ABC" followed by a zero
        // gives n = 3 and a 3-character name, yet the next field still starts at 40.
        offset += 40;
        // new String(byte[]) decodes with the platform default charset, so non-ASCII names can
        // read differently on different hosts.
        isssuerName = new String(buf);
        
        // Same scan for the 16-byte model slot at offset 40; the serial slot follows at 56.
        for(n=0; n<16; n++){
            if( deviceData[offset+n] == 0)
                break;
        }
        buf = new byte[n];
        System.arraycopy(deviceData, offset, buf, 0, buf.length);
        offset += 16;
        deviceName = new String(buf);
        
        for(n=0; n<16; n++){
            if( deviceData[offset+n] == 0)
                break;
        }
        buf = new byte[n];
        System.arraycopy(deviceData, offset, buf, 0, buf.length);
        offset += 16;
        deviceSerial = new String(buf);        
        
        // After the text slots the offset is 72; the seven integers sit at 72, 76, 80, 84, 88, 92
        // and 96.
        deviceVersion = Bytes.bytes2int(deviceData, offset); 
        offset += 4;
        standardVersion = Bytes.bytes2int(deviceData, offset);  
        offset += 4;

        ayslgAbility[0] = Bytes.bytes2int(deviceData, offset); 
        offset += 4;
        ayslgAbility[1] = Bytes.bytes2int(deviceData, offset); 
        offset += 4;
        
        symAlgAbility = Bytes.bytes2int(deviceData, offset);  
        offset += 4;
        hashAlgAbility = Bytes.bytes2int(deviceData, offset); 
        offset += 4;
        
        bufferSize = Bytes.bytes2int(deviceData, offset);
        offset += 4;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("    |    project          |   value  ").append(nl);
        buf.append("   _|_____________________|______________________________________________________").append(nl);
        buf.append("   1| Manufacturers       | ").append(isssuerName).append(nl);
        buf.append("   2| Device model        | ").append(deviceName).append(nl);
        buf.append("   3| Serial number       | ").append(deviceSerial).append(nl);
        // Versions print as "v" plus eight zero-padded hex digits, so 0x10 shows as v00000010.
        buf.append("   4| Device version      | ").append("v"+toHexString(deviceVersion)).append(nl);
        buf.append("   5| Standard version    | ").append("v"+toHexString(standardVersion)).append(nl);
        buf.append("   6| Public key algorithm| ").append(toHexString(ayslgAbility[0])+" | "+toHexString(ayslgAbility[1])).append(nl);
        buf.append("   7| Symmetric algorithm | ").append(toHexString(symAlgAbility)).append(nl);
        buf.append("   8| Hash algorithm      | ").append(toHexString(hashAlgAbility)).append(nl);
        // Integer division truncates: a bufferSize of 1536 shows as 1KB, and anything under 1024
        // shows as 0KB.
        buf.append("   9| User memory space   | ").append(bufferSize/1024+"KB").append(nl);
        return buf.toString();
    }

    /**
     * Integer.toHexString gives lowercase digits of the unsigned 32-bit value, so negative numbers
     * already have eight digits and only smaller values are left-padded, e.g. 0x100 becomes
     * 00000100.
     */
    private String toHexString(int n){
        String str = Integer.toHexString(n);
        while(str.length() < 8){
            str = "0"+str;
        }
        return str;
    }
    
    @Override
    public int size() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return null;
    }
}
