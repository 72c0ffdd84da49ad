package com.pelteria.ukeytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelteria.ukeytool.bean.ContainerBean;
import com.pelteria.ukeytool.bean.MsgKaV;
import com.pelteria.ukeytool.common.exception.ServiceException;
import com.pelteria.ukeytool.common.util.DateUtil;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.page.adapter.X509CrlTableAdapter;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The small rules the screens rest on. */
public class RulesTest {

	@Test
	public void blank() {
		assertTrue(StrUtils.isBlank(null));
		assertTrue(StrUtils.isBlank(""));
		assertTrue(StrUtils.isBlank(" \t"));
		assertFalse(StrUtils.isBlank(" a "));
	}

	@Test
	public void dateText() {
		assertEquals("2024年03月05日 07:08:09", DateUtil.dateToStr(
				new GregorianCalendar(2024, 2, 5, 7, 8, 9).getTime(), "yyyy年MM月dd日 HH:mm:ss"));
	}

	@Test
	public void certTable() {
		X509CrlTableAdapter t = new X509CrlTableAdapter(new String[] { "字段", "值" });
		assertEquals(0, t.getRowCount());
		t.setData(Arrays.asList(new MsgKaV("版本", "3"), new MsgKaV("序列号", "ff")));
		assertEquals(2, t.getRowCount());
		assertEquals(2, t.getColumnCount());
		assertEquals("值", t.getColumnName(1));
		assertEquals("序列号", t.getValueAt(1, 0));
		assertEquals("ff", t.getValueAt(1, 1));
		assertFalse(t.isCellEditable(0, 1));
	}

	@Test
	public void beans() {
		ContainerBean c = new ContainerBean("DEV", "应用:A", "容器:C");
		assertEquals("DEV", c.getDevName());
		assertEquals("应用:A", c.getAppName());
		assertEquals("容器:C", c.toString());
		assertEquals("x", new ServiceException("x").getMessage());
		assertTrue(RuntimeException.class.isInstance(new ServiceException("x")));
	}
}
