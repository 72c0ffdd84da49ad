package com.pelteria.device.sds.jkukey.conn;

import com.pelteria.device.sds.jkukey.local.JUKeyLib;
import com.pelteria.util.ByteUtil;
import com.pelteria.util.Debug;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Java U Key Connection
 * 
 *
 */
public class JUKeyConn extends UKeyConn {
	
	private static class JCtx {
		private String devPath;
		private Pointer handle;
		
		public String getDevPath() {
			return devPath;
		}
		public Pointer getHandle() {
			return handle;
		}
		public void setDevPath(String devPath) {
			this.devPath = devPath;
		}
		public void setHandle(Pointer handle) {
			this.handle = handle;
		}	
		
	}
	
	private JCtx ctx;

	void setCtx(JCtx ctx) {
		this.ctx = ctx;
	}

	JCtx getCtx() {
		return this.ctx;
	}

	JUKeyConn() {
	}
	
	@Override
	protected int sendCmd(ByteArrayOutputStream cmd, ByteArrayOutputStream out) throws Exception {
		Pointer handle = this.getCtx().getHandle();
		IntByReference dwResponsLength = new IntByReference(1024);
		byte[] data = new byte[1024];
		int sw = JUKeyLib.INSTANCE.SendApdu(handle, cmd.toByteArray(), cmd.toByteArray().length, data, dwResponsLength, 120);
		if(sw == 0x9000)
			out.write(data, 0, dwResponsLength.getValue()); 
		return sw;
	}

	@Override
	protected List<UKeyConn> enumToken(Object obj) {
		List<UKeyConn> list = new ArrayList<UKeyConn>();
	    JUKeyLib.DevInfoListStructure.ByReference pDevInfoList = new JUKeyLib.DevInfoListStructure.ByReference();
		pDevInfoList.devInfos = new JUKeyLib.DevInfoStructure.ByValue[10];
	    byte[] cDevicePathList = new byte[4096];
        if (!JUKeyLib.INSTANCE.EnumDeviceExt2(ioType.getId(), 1, 10367, 0x93, cDevicePathList)) {
			Debug.println(Debug.Level.ERROR, "EnumDevice fail!");
		    return list;
        }
        String[] devPath = (new String(cDevicePathList)).replace('\u0000', ' ').replace(" ", "").trim().split(":");
        for (int i = 0; i < devPath.length; i++) {
        	JUKeyConn uk = new JUKeyConn();
        	JCtx ctx = new JCtx();
        	ctx.setDevPath(devPath[i]);
        	uk.setCtx(ctx);
        	list.add(uk);
        }
        return list;
	}
	
	@Override
	protected boolean openToken() {
        PointerByReference phDevice = new PointerByReference(new Pointer(0));
        //Path encode is JVM Default
        if (!JUKeyLib.INSTANCE.OpenDeviceExt2(ioType.getId(), ByteUtil.catbytes(this.getCtx().getDevPath().getBytes(), new byte[1]), phDevice)) {
			Debug.println(Debug.Level.ERROR, "OpenDevice fail!");
        	return false;
        }       
        this.getCtx().setHandle(phDevice.getValue());
        return true;
	}
	
	@Override
	protected boolean closeToken() {
		if (this.getCtx().getHandle() != null)
			JUKeyLib.INSTANCE.CloseDevice(this.getCtx().getHandle());
        return true;
	}

}
