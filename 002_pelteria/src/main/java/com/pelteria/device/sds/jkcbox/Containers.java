/*
 * Decodes and re-encodes a container table made of a count byte, a record-size byte, one existence
 * flag per container, then that many fixed-size Container records. Flags live in a 256-byte
 * buffer, enough for any count one byte can hold. encode writes back exactly the count that was
 * read.
 */
package com.pelteria.device.sds.jkcbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 容器表
 * 
 */
public class Containers {

	private int maxCount;
	private int containerSize;
	private byte[] existsFlag = new byte[256];
	private List<Container> list = new ArrayList<Container>();

	public Containers(byte[] bytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// On an empty array both bytes read as -1, so allocating buf throws
		// NegativeArraySizeException.
		maxCount = in.read();
		containerSize = in.read();
		byte[] buf = new byte[containerSize];
		try {
			in.read(existsFlag, 0, maxCount);
			for (int i = 0; i < maxCount; i++) {
				// buf is reused for every record, which works because each Container copies its
				// fields out of the array.
				in.read(buf);
				list.add(new Container(buf));
			}
		} catch (IOException e) {
		}
	}

	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * i must be below 256, the size of the flag buffer.
	 */
	public void setExistsFlag(int i, boolean flag) {
		existsFlag[i] = (byte) (flag ? 1 : 0);
	}

	public Container get(int index) {
		return list.get(index);
	}

	public boolean[] getExistsFlag() {
		// Only the first maxCount flags are reported, and any nonzero byte counts as present.
		boolean[] tmp = new boolean[maxCount];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (existsFlag[i] != 0);
		}
		return tmp;
	}

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(maxCount);
		out.write(containerSize);

		try {
			out.write(existsFlag, 0, maxCount);
			for (int i = 0; i < maxCount; i++) {
				// Each record is written with Container.encode's own 74-byte layout, whatever
				// containerSize says.
				out.write(list.get(i).encode());
			}
		} catch (IOException e) {
		}

		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "Containers [maxCount=" + maxCount + ", containerSize="
				+ containerSize + ", existsFlag="
				+ Arrays.toString(getExistsFlag()) + ", list=" + list + "]";
	}
}
