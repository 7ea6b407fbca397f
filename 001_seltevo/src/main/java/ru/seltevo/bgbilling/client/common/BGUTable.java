/*
 * Swing table that keeps each table's column widths, order and hidden flags per module, stored on
 * the admin server through "BGTable" requests and cached in static maps shared by every instance
 * in the client. When the table is added to a container, loadColumnProperties applies the cached
 * layout or fetches it once. The header button's menu saves the current layout, opens the column
 * visibility dialog, or resets the layout. The context comes only from a BGPanel parent, and the
 * key is the context's module joined to the table name, so tables with the same name in one module
 * share a layout.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.AbstractTreeTableModel;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.table.AbstractBGTableModel;
import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.client.table.BasicBGTableModel;

/**
 *         Расширение JTable, поддерживающее сохранение порядка и шириины колонок при переходе с одной таблицы на другую внутри одного модуля.
 */
public class BGUTable extends AbstractBGUTable<ClientContext> {

	/**
	 * Cache keyed by module + table name with no separator. An absent key means the server has not
	 * been asked yet. An empty array means it was asked or reset and there is nothing to apply.
	 * Entries here are only replaced, never removed.
	 */
	private static Map<String, int[]> tableWidths = new HashMap<>();
	/**
	 * View order as model indices: element i is the model index of the column shown at position i,
	 * the same list saveColumnProperties sends.
	 */
	private static Map<String, int[]> tablePositions = new HashMap<>();
	/**
	 * Hidden flag per model index; may be cached as null when the server gave none.
	 */
	private static Map<String, boolean[]> tableVisibility = new HashMap<>();

	public BGUTable(TableModel model) {
		super(check(model));
	}

	// не используем дерево
	private static TableModel check(TableModel dm) {
		// This runs as the argument to super, so a tree model fails before the superclass
		// constructor sees it.
		if (dm instanceof AbstractTreeTableModel) {
			throw new IllegalArgumentException();
		}
		return dm;
	}

	@Override
	protected void initHeaderMenu() {
		// Without a header button no menu items are added.
		if (tableHeaderButton == null)
			return;
		
		JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();
		// An existing popup is reused, so the items are appended to whatever it already holds.
		if (popupMenu == null) {
			tableHeaderButton.setComponentPopupMenu(popupMenu = new JPopupMenu());

		}

		tableHeaderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A plain click on the button opens the same popup just below it.
				tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0, tableHeaderButton.getHeight());
			}
		});

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Запомнить расположение") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Replaces the cached entry too, so other tables with the same key apply it on
				// their next addNotify.
				saveColumnProperties(BGUTable.this);
			}
		}));

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Видимость столбцов...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The root must be a Window or the cast throws.
				new BGUTableColumnVisibility(BGUTable.this, (Window) SwingUtilities.getRoot(BGUTable.this));
			}
		}));

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Сбросить расположение") {

			@Override
			public void actionPerformed(ActionEvent e) {
				resetColumnProperties(BGUTable.this);
			}
		}));
	}

	@Override
	protected final ClientContext innerGetContext(Container parent) {
		// Any other parent gives no context.
		if (parent instanceof BGPanel) {
			return ((BGPanel) parent).getContext();
		}
		return null;
	}

	public void addNotify() {
		super.addNotify();

		// Loaded after super.addNotify, once the table sits in its container, since the context is
		// looked up from the parent.
		loadColumnProperties(this);
	}

	static void loadColumnProperties(AbstractBGUTable<? extends ClientContext> table) {
		try {
			ClientContext ctx = table.getContext();
			String module = ctx.module;
			String tableId = table.getName();

			int[] widths = tableWidths.get(module + tableId);
			int[] positions = tablePositions.get(module + tableId);
			boolean[] hiddens = tableVisibility.get(module + tableId);

			// An empty cached array ends the load here: nothing is applied and the server is not
			// asked again.
			if (widths != null && widths.length <= 0)
				return;

			if (widths == null) {
				Request request = new Request();
				request.setAction("BGTable");
				request.setModule("admin");
				request.setAttribute("table", tableId);
				request.setAttribute("table_module", module);
				try {
					Document document = TransferManager.getDocument(request, table);
					// No reply at all (a failed request) caches nothing, so the layout is asked
					// for again. Only a response with status "ok" is read. Otherwise the arrays
					// stay null, and widths are then cached as empty.
					if (document == null)
						return;
					if ("ok".equals(document.getDocumentElement().getAttribute("status"))) {
						Element param = XMLUtils.getElement(document, "table_param");
						if (param != null) {
							// Each attribute is parsed separately; an empty list leaves that array
							// null, so widths may be set while positions stay unset.
							List<Integer> parsed = Utils.stringToIntegerList(param.getAttribute("width"));
							if (parsed.size() > 0) {
								widths = new int[parsed.size()];
								int i = 0;
								for (Integer par : parsed) {
									widths[i++] = par;
								}
							}

							parsed = Utils.stringToIntegerList(param.getAttribute("positions"));
							if (parsed.size() > 0) {
								positions = new int[parsed.size()];
								int i = 0;
								for (Integer par : parsed) {
									positions[i++] = par;
								}
							}

							parsed = Utils.stringToIntegerList(param.getAttribute("hiddens"));
							if (parsed.size() > 0) {
								hiddens = new boolean[parsed.size()];
								int i = 0;
								for (Integer par : parsed) {
									// Any non-zero value counts as hidden.
									hiddens[i++] = (par != 0);
								}
							}
						}
					}
				} catch (Exception e) {
					// A failed transfer or parse caches nothing, so the next addNotify asks again.
					e.printStackTrace();
					return;
				}

			}

			// Widths are stored by model index but applied by view position; this lines up because
			// it runs before the reordering below. Extra entries or extra columns are skipped.
			if (widths != null) {
				int i = 0;

				Enumeration<TableColumn> columnList = table.getColumnModel().getColumns();

				while (columnList.hasMoreElements() && i < widths.length) {
					TableColumn column = columnList.nextElement();
					column.setPreferredWidth(widths[i++]);
				}
			}

			if (hiddens != null) {
				int i = 0;

				Enumeration<TableColumn> columnList = table.getColumnModel().getColumns();

				while (columnList.hasMoreElements() && i < hiddens.length) {
					TableColumn column = columnList.nextElement();
					if (hiddens[i++]) {
						// Pinning min, preferred and max width to zero hides the column but keeps
						// it in the column model; saveColumnProperties reads width 0 as hidden.
						column.setMinWidth(0);
						column.setPreferredWidth(0);
						column.setMaxWidth(0);
					}
				}
			}

			if (positions != null) {
				// positions must be a permutation of 0..n-1 with n no greater than the column
				// count.
				int[] temp = new int[positions.length];

				for (int i = 0; i < positions.length; i++) {
					// temp inverts positions: temp[model index] = target view position.
					temp[positions[i]] = i;
				}

				Vector<Integer> vect = new Vector<Integer>();

				for (int i = 0; i < temp.length; i++) {
					vect.add(temp[i]);
				}

				// vect holds the target position of the column now at each view index. The column
				// at i is moved to its target and vect is shifted the same way, with i held, until
				// the entry at i is at most i. Example: positions [2,0,1] gives vect [1,2,0];
				// moves (0,1), (0,2), (0,1) leave vect [0,1,2] and view order model 2, 0, 1.
				for (int i = 0; i < positions.length;) {
					if (vect.get(i) > i) {
						int newPos = vect.get(i).intValue();
						table.getColumnModel().moveColumn(i, newPos);
						vect.insertElementAt(vect.remove(i), newPos);

					} else
						i++;
				}
			}

			// Caching an empty array stops later loads of this key from asking the server.
			if (widths == null) {
				widths = new int[0];
			}

			tableWidths.put(module + tableId, widths);

			if (positions == null) {
				positions = new int[0];
			}

			tablePositions.put(module + tableId, positions);
			tableVisibility.put(module + tableId, hiddens);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void saveColumnProperties(AbstractBGUTable<? extends ClientContext> table) {
		ClientContext ctx = table.getContext();
		String module = ctx.module;
		String tableId = table.getName();
		AbstractBGTableModel bgModel = null;

		if (table.getModel() instanceof AbstractBGTableModel)
			bgModel = (AbstractBGTableModel) table.getModel();

		TableColumnModel columnModel = table.getColumnModel();
		List<Integer> posList = new ArrayList<>();
		// Arrays are sized by the column count but indexed by model index, so model indices must
		// run 0..count-1.
		boolean[] hiddens = new boolean[columnModel.getColumnCount()];
		int[] widthValues = new int[columnModel.getColumnCount()];
		int[] positionValues = new int[columnModel.getColumnCount()];
		int i = 0;

		Enumeration<TableColumn> columnList = columnModel.getColumns();

		while (columnList.hasMoreElements()) {
			TableColumn column = columnList.nextElement();

			int pos = column.getModelIndex();
			int width = column.getWidth();

			// For a zero-width column the model's preferred width is saved instead of 0.
			if (width == 0 && bgModel != null)
				width = bgModel.getColumnPrefferedWidth(column.getModelIndex());

			widthValues[column.getModelIndex()] = width;
			posList.add(column.getModelIndex());
			positionValues[i] = pos;
			// A column counts as hidden when its actual width is 0 or less, unless the model caps
			// its max width at 0.
			hiddens[pos] = (bgModel == null || bgModel.getColumnMaxWidth(column.getModelIndex()) != 0) && column.getWidth() <= 0;

			i++;
		}

		List<Integer> widthList = new ArrayList<Integer>();

		for (Integer w : widthValues) {
			widthList.add(w);
		}

		String widths = Utils.listToString(widthList);
		String positions = Utils.listToString(posList);
		StringBuffer vis = new StringBuffer();

		// Flags are sent as 1/0 joined by commas, e.g. [false,true,false] becomes "0,1,0".
		if (hiddens.length > 0)
			vis.append(hiddens[0] != false ? "1" : "0");

		for (i = 1; i < hiddens.length; i++) {
			vis.append(hiddens[i] != false ? ",1" : ",0");
		}

		// передача свойств на сервер
		Request request = new Request();
		request.setAction("BGTable");
		request.setModule("admin");
		request.setAttribute("table", tableId);
		request.setAttribute("table_module", module);
		request.setAttribute("width", widths);
		request.setAttribute("positions", positions);
		request.setAttribute("hiddens", vis.toString());
		// The reply is not checked; the cache below is updated whatever the server answered.
		TransferManager.getDocument(request, table);

		tableWidths.put(module + tableId, widthValues);
		tablePositions.put(module + tableId, positionValues);
		tableVisibility.put(module + tableId, hiddens);
	}

	static void resetColumnProperties(AbstractBGUTable<? extends ClientContext> table) {
		ClientContext ctx = table.getContext();
		String module = ctx.module;
		String tableId = table.getName();

		Request request = new Request();
		request.setAction("BGTable");
		request.setModule("admin");
		request.setAttribute("table", tableId);
		request.setAttribute("table_module", module);
		request.setAttribute("reset", "1");

		TransferManager.getDocument(request, table);

		// The empty widths entry makes the next loadColumnProperties return at once, applying no
		// stored layout.
		tableWidths.put(module + tableId, new int[0]);
		tablePositions.remove(module + tableId);
		tableVisibility.remove(module + tableId);

		// Each pass walks the view columns and moves the column at view index i to the index equal
		// to its model index when that is larger. The walk runs getColumnCount()-1 times.
		for (int j = 1; j < table.getColumnModel().getColumnCount(); j++) {
			Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
			int i = 0;

			while (columns.hasMoreElements()) {
				TableColumn column = columns.nextElement();
				int pos = column.getModelIndex();

				if (pos > i)
					table.getColumnModel().moveColumn(i, pos);

				i++;
			}
		}

		table.resetColumnsWidths();
	}

	public String[] getSort() {
		List<String> sort = new ArrayList<>();

		// getRowSorter() must be non-null here.
		List<? extends RowSorter.SortKey> sortList = getRowSorter().getSortKeys();
		if (sortList != null) {
			// The model must be a BasicBGTableModel or the cast throws.
			BasicBGTableModel<?> model = (BasicBGTableModel<?>) this.getModel();

			for (RowSorter.SortKey sortKey : sortList) {
				if (sortKey.getSortOrder() != SortOrder.UNSORTED) {
					// Each active key becomes identifier:ordinal of SortOrder, e.g. a descending
					// sort on "name" gives "name:1" and an ascending one "name:0"; UNSORTED keys
					// are dropped.
					sort.add(model.getIdentifier(sortKey.getColumn()).concat(":")
							.concat(String.valueOf(sortKey.getSortOrder().ordinal())));
				}
			}
		}

		return sort.toArray(new String[0]);
	}
}
