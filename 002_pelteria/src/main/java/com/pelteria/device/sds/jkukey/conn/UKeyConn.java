/*
 * Builds an APDU as CLA, INS, P1, P2, then either a length byte with data or a lone Le byte, and
 * passes it to a transport subclass through sendCmd. It then maps the status word that comes back.
 * For CLA 0xB4 the length byte and data are padded and 3DES-encrypted under transKey, and the
 * reply is decrypted with the same key, so setTransKey must be called first. Subclasses supply
 * enumeration, opening, closing and the raw exchange.
 */
package com.pelteria.device.sds.jkukey.conn;

import com.pelteria.device.sds.jkukey.Apdu;
import com.pelteria.device.sds.jkukey.DES3Utils;
import com.pelteria.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class UKeyConn {
	protected enum UKeyType {
		MSC(0), HID(1), CCID(2);

		private int id;

		UKeyType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	};

	protected UKeyType ioType = UKeyType.MSC;
	protected Object object;
	protected byte[] transKey;

	public byte[] getTransKey() {
		return this.transKey;
	}

	public void setTransKey(byte[] key) {
		this.transKey = key;
	}

	abstract protected List<UKeyConn> enumToken(Object object);

	abstract protected boolean openToken();

	abstract protected boolean closeToken();

	abstract protected int sendCmd(ByteArrayOutputStream stmcd,
			ByteArrayOutputStream stmrep) throws Exception;

	public int procApdu(Apdu apdu) throws Exception {
		int sw = 0;
		byte[] dat = null;
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int lc = (apdu.getLc() & 0xff);
		int le = (apdu.getLe() & 0xff);
		int cla = (apdu.getCls() & 0xff);
		cmd.write(apdu.getCls());
		cmd.write(apdu.getIns());
		cmd.write(apdu.getP1());
		cmd.write(apdu.getP2());

		if (lc != 0) {
			if (cla == 0xB4) { // 用传输密钥加密数据
				if (this.getTransKey() == null) {
					throw new Exception("not set transfer key");
				}
				dat = ByteUtil.catbytes(new byte[] { apdu.getLc() },
						apdu.getData());
				if (dat.length % 8 != 0) {
					// Pads the length byte plus data to a multiple of 8 with 0x80 and then zeros.
					// For example, Lc 5 gives 6 bytes and len 2, so 0x80 and one zero byte make 8;
					// with Lc 7 the payload is already 8 bytes and is left alone.
					int len = (lc / 8 + 1) * 8 - dat.length;
					dat = ByteUtil.catbytes(dat, new byte[] { (byte) 0x80 });
					dat = ByteUtil.catbytes(dat, new byte[len - 1]);
				}
				dat = DES3Utils.encrypt(this.getTransKey(), dat);
				cmd.write(dat.length);
				cmd.write(dat);
			} else {
				cmd.write(apdu.getLc());
				try {
					cmd.write(apdu.getData());
				} catch (IOException e) {
				}
			}
		} else {
			// With no data, Le is sent only when it is nonzero.
			if (le != 0) {
				cmd.write(apdu.getLe());
			}
		}

		sw = this.sendCmd(cmd, out);

		if (sw == 0x9000) {
			if (apdu.getLe() != 0) {
				dat = out.toByteArray();
				if (cla == 0xB4) {

					if (this.getTransKey() == null) {
						throw new Exception("not set transfer key");
					}

					// The response comes back as the request goes: 3DES(transfer key, length||data||80 00..).
					// The first decrypted byte says how many of the following bytes to keep.
					dat = DES3Utils.decrypt(this.getTransKey(), dat);
					dat = ByteUtil.subbytes(dat, 1, dat[0] & 0xFF);

					apdu.setRecData(dat);
				} else {
					apdu.setRecData(dat);
				}

			}
			// Status 0x9000 becomes 0; any other status is returned unchanged and no response is
			// stored.
			sw = 0x0;
		}
		return sw;
	}
}
