/*
 * A JList over a DefaultListModel whose selected value is cast to the given item class.
 */
package ru.seltevo.common.client;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public class BGUList<I> extends JList {

	private Class<? extends I> itemClazz;

	public BGUList(Class<? extends I> clazz) {
		super(new DefaultListModel());
		this.itemClazz = clazz;
	}

	public I getSelectedValue() {
		return itemClazz.cast(super.getSelectedValue());
	}
	
	@Deprecated
	public void setValues(List<? extends I> items) {
		setData(items);
	}
	
	public void setData(List<? extends I> items)
	{
		((DefaultListModel)getModel()).removeAllElements();	
		for (I item : items)
			((DefaultListModel)getModel()).addElement(item);
	}
}
