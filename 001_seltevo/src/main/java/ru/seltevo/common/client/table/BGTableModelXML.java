/*
 * Fills a table model with rows read from XML, either from a DOM node through XPath or from a
 * streaming event reader. Each row is a list holding one value per column, in column order,
 * produced by that column's getValue on the row element. Earlier rows are dropped and the table is
 * told the data changed.
 */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.events.StartElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * Модель заполняется из XML: из экземпляра W3C Node или при потоковом чтении.
 */
public class BGTableModelXML extends AbstractBGTableModelXML {
    private static final long serialVersionUID = 3676441796064881130L;

    List<List<Object>> rows = new ArrayList<List<Object>>();

    public BGTableModelXML(Node moduleDoc, ResourceBundle resourceBundle, String identifier) {
        super(moduleDoc, resourceBundle, identifier);
    }

    public BGTableModelXML(Node moduleDoc, String baseName, String identifier) {
        super(moduleDoc, baseName, identifier);
    }

    public void setData(Node res) {
        // The selected elements are therefore those at /data/table/data/row under res.
        setData(res, "/data/table");
	}
	
    public void setData(Node res, String rowsXpath) {
		rows.clear();
        int columnCount = columns.size();
        // "/data/row" is appended to the given path here, while the streaming setData uses
        // rowsXpath as it stands.
        for (Element e : XMLUtils.selectElements(res, rowsXpath + "/data/row")) {
            List<Object> row = new ArrayList<Object>(columnCount);
			for (int i = 0; i < columnCount; i++) {
                Col col = columns.get(i);
                row.add(col.getValue(e));
			}
            rows.add(row);
		}
		fireTableDataChanged();
	}

    public void setData(XMLUtils.BGXMLEventReader reader, String rowsXpath) {
        rows.clear();
        int columnCount = columns.size();
        // Each start element the reader yields for rowsXpath becomes one row.
        for (StartElement e : reader.iterable(rowsXpath)) {
            List<Object> row = new ArrayList<Object>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                Col col = columns.get(i);
                row.add(col.getValue(e));
            }
            rows.add(row);
        }
        fireTableDataChanged();
    }

    @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
        // Values are computed once when the rows are read, so this is a plain lookup by row and
        // then column.
        return rows.get(rowIndex).get(columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		List<Object> row = rows.get(rowIndex);
		if (row == null)
            rows.set(rowIndex, row = new ArrayList<Object>());
		row.set(columnIndex, value);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}
}
