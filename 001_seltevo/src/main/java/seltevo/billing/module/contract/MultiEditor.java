package seltevo.billing.module.contract;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the value column of the contract parameter table: a checkbox for a flag (Boolean,
 * type 5) and a text field for a text (String, type 1). Every call goes to the editor chosen for
 * the cell being edited.
 */
public class MultiEditor
	implements TableCellEditor
{
	private DefaultCellEditor checkBoxEditor;
	private DefaultCellEditor textFieldEditor;
	private DefaultCellEditor currentEditor;

	public MultiEditor()
	{
		JCheckBox checkBox = new JCheckBox();
		checkBox.setBackground( Color.WHITE );
		checkBox.setHorizontalAlignment( JCheckBox.CENTER );
		checkBoxEditor = new DefaultCellEditor( checkBox );

		JTextField textField = new JTextField();
		textField.setBorder( new LineBorder( Color.darkGray ) );
		textFieldEditor = new DefaultCellEditor( textField );
	}

	@Override
	public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
	{
		currentEditor = value instanceof Boolean ? checkBoxEditor : textFieldEditor;
		return currentEditor.getTableCellEditorComponent( table, value, isSelected, row, column );
	}

	@Override
	public Object getCellEditorValue()
	{
		return currentEditor != null ? currentEditor.getCellEditorValue() : "";
	}

	/**
	 * A flag is switched by one click, a text opens for editing on a double click (as the two
	 * editors do on their own); the table model decides which cells are editable at all.
	 */
	@Override
	public boolean isCellEditable( EventObject event )
	{
		if( event instanceof MouseEvent && event.getSource() instanceof JTable )
		{
			JTable table = (JTable)event.getSource();
			Point point = ( (MouseEvent)event ).getPoint();
			int row = table.rowAtPoint( point );
			int column = table.columnAtPoint( point );
			if( row >= 0 && column >= 0 )
			{
				Object value = table.getValueAt( row, column );
				return ( value instanceof Boolean ? checkBoxEditor : textFieldEditor ).isCellEditable( event );
			}
		}
		return true;
	}

	@Override
	public boolean shouldSelectCell( EventObject event )
	{
		return true;
	}

	@Override
	public boolean stopCellEditing()
	{
		return currentEditor == null || currentEditor.stopCellEditing();
	}

	@Override
	public void cancelCellEditing()
	{
		if( currentEditor != null )
		{
			currentEditor.cancelCellEditing();
		}
	}

	/**
	 * The table registers itself when editing starts, after getTableCellEditorComponent chose the
	 * editor; both editors get the listener so it is never lost between cells.
	 */
	@Override
	public void addCellEditorListener( CellEditorListener listener )
	{
		checkBoxEditor.addCellEditorListener( listener );
		textFieldEditor.addCellEditorListener( listener );
	}

	@Override
	public void removeCellEditorListener( CellEditorListener listener )
	{
		checkBoxEditor.removeCellEditorListener( listener );
		textFieldEditor.removeCellEditorListener( listener );
	}
}
