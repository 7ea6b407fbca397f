/*
 * Combines two `DefaultCellEditor`s, a check box and a bordered text field, into one table cell
 * editor. Each time editing starts, the runtime type of the cell value picks the editor. Every
 * later call is forwarded to that editor. The `currentEditor` field is shared state set by
 * `getTableCellEditorComponent`, so all other methods act only after that call. Before it, or for
 * a value that is neither Boolean nor String, they fall back to neutral results.
 */
package seltevo.billing.module.contract.object.table;

import java.awt.Color;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

class MultiEditor implements TableCellEditor
{
    private DefaultCellEditor checkBoxEditor;
    private DefaultCellEditor textFieldEditor;

    /**
     * Null until a cell is prepared, and reset to null for unsupported value types.
     */
    private DefaultCellEditor currentEditor;

    public MultiEditor()
    {
        JCheckBox checkBox = new JCheckBox();

        checkBox.setBackground(Color.WHITE);
        checkBox.setAlignmentX(2.0F);
        checkBoxEditor = new DefaultCellEditor(checkBox);

        JTextField tf = new JTextField();
        tf.setBorder(new LineBorder(Color.darkGray));

        textFieldEditor = new DefaultCellEditor(tf);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        Component result = null;

        // Example: `Boolean.TRUE` selects the check box, "abc" selects the text field, and an
        // Integer leaves no editor and returns no component.
        currentEditor = null;
        if ( value instanceof Boolean )
            currentEditor = checkBoxEditor;
        else if ( value instanceof String )
            currentEditor = textFieldEditor;

        if ( currentEditor != null )
            result = currentEditor.getTableCellEditorComponent(table, value, isSelected, row, column);

        return result;
    }

    @Override
    public Object getCellEditorValue()
    {
        // The empty string is returned when no editor is active.
        Object result = "";

        if ( currentEditor != null )
            result = currentEditor.getCellEditorValue();

        return result;
    }

    public Component getComponent()
    {
        return currentEditor != null ? currentEditor.getComponent() : null;
    }

    @Override
    public boolean stopCellEditing()
    {
        // Returns false without an editor, so the table stays in editing state.
        return currentEditor != null ? currentEditor.stopCellEditing() : false;
    }

    @Override
    public void cancelCellEditing()
    {
        if ( currentEditor != null )
            currentEditor.cancelCellEditing();
    }

    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        // Always true; which cells may be edited is decided by the table model.
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
        return currentEditor != null ? currentEditor.shouldSelectCell(anEvent) : false;
    }

    @Override
    public void addCellEditorListener(CellEditorListener listener)
    {
        // Listeners go only to the active delegate. Swing's `JTable.editCellAt` prepares the
        // editor component before adding itself as listener, so it lands on the editor chosen for
        // that cell.
        if ( currentEditor != null )
            currentEditor.addCellEditorListener(listener);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener listener)
    {
        if ( currentEditor != null )
            currentEditor.removeCellEditorListener(listener);
    }

    public void setClickCountToStart(int clickCount)
    {
        // Affects only the delegate chosen for the last cell; the other keeps its own setting.
        if ( currentEditor != null )
            currentEditor.setClickCountToStart(clickCount);
    }

    public int getClickCountToStart()
    {
        // Defaults to 1 when no editor is active.
        return currentEditor != null ? currentEditor.getClickCountToStart() : 1;
    }
}
