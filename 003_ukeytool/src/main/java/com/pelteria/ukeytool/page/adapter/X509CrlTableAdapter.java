/*
 * Swing table model over key/value rows, with a fixed set of column headers given at construction;
 * setData swaps in a whole new list and fires a full data change, so the table re-reads its row
 * count and every cell.
 */
package com.pelteria.ukeytool.page.adapter;

import com.pelteria.ukeytool.bean.MsgKaV;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of key/value rows: column 0 the key, column 1 the value.
 */
public class X509CrlTableAdapter extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private String[] columnNames;

	/**
	 * Starts empty, so a table shown before setData has zero rows instead of failing on a null
	 * list.
	 */
	private List<MsgKaV> data = new ArrayList<MsgKaV>();

	public X509CrlTableAdapter(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public void setData(List<MsgKaV> data) {
		// Holds the caller's list itself; later changes to that list reach the table only after
		// another data-change event.
		this.data = data;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		MsgKaV kv = data.get(row);
		// Any column other than 0 yields the value.
		return column == 0 ? kv.getKey() : kv.getVal();
	}
}
