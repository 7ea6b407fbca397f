/*
 * Tree-table variant of BGUTable with the same header menu and context lookup. It keeps no layout
 * state of its own and calls BGUTable's static load, save and reset, so both table kinds share one
 * cache keyed by module and table name.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGPanel;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.treetable.AbstractBGUTreeTable;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.TreeNode;

public class BGUTreeTable extends AbstractBGUTreeTable<ClientContext> {

	public <N extends TreeNode<N>> BGUTreeTable(BGTreeTableModel<N> model) {
		super(model);
	}

	@Override
	protected void initHeaderMenu() {
		// There is no null check here, so tableHeaderButton must be set before this runs.
		JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();
		if (popupMenu == null) {
			tableHeaderButton.setComponentPopupMenu(popupMenu = new JPopupMenu());
		}

		tableHeaderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0, tableHeaderButton.getHeight());
			}
		});

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Запомнить расположение") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same server request and cache as a flat BGUTable with this module and name.
				BGUTable.saveColumnProperties(BGUTreeTable.this);
			}
		}));

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Видимость столбцов...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new BGUTableColumnVisibility(BGUTreeTable.this, (Window) SwingUtilities.getRoot(BGUTreeTable.this));
			}
		}));

		popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Сбросить расположение") {

			@Override
			public void actionPerformed(ActionEvent e) {
				BGUTable.resetColumnProperties(BGUTreeTable.this);
			}
		}));
	}

	@Override
	protected final ClientContext innerGetContext(Container parent) {
		if (parent instanceof BGPanel) {
			return ((BGPanel) parent).getContext();
		}
		return null;
	}

	public void addNotify() {
		super.addNotify();

		// Applies the cached or server layout once the table has a parent panel to supply its
		// context.
		BGUTable.loadColumnProperties(this);
	}
}
