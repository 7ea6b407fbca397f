/*
 * Abstract Swing panel for viewing and editing the items of directories picked from a combo box. A
 * subclass fills the combo through addDirs, which setData calls; picking an entry stores it as the
 * current directory and reloads the item list from it. editItem (also run by a double click) and
 * newItem show a hidden editor and set a mode flag, and the editor's action renames or adds
 * through the directory, then reloads the list. The search row walks the list from a remembered
 * position that "Find" resets and "Find more" continues.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.plaf.ListUI;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public abstract class ServiceModuleDirectories extends ServiceConfigTabbedPanel {
	/**
	 * Set only by the combo listener; until then loadDirData leaves the list empty.
	 */
	private Directory _selectedDir;
	// 0 - new item, 1 - edit selected item
	private int editMode = -1;

	JComboBox directoriesCombo = new JComboBox();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * Hidden until newItem or editItem shows it; its action goes to editorAction.
	 */
	BGControlPanelStringInput editor = new BGControlPanelStringInput();
	BGTitleBorder bGTitleBorder1 = new BGTitleBorder();
	BGTitleBorder bGTitleBorder2 = new BGTitleBorder();
	JPanel jPanel1 = new JPanel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	/**
	 * Holds DirectoryItem objects only, since every reader casts its values to DirectoryItem.
	 */
	JList dir = new JList();
	JPanel jPanel2 = new JPanel();
	BGTitleBorder bGTitleBorder3 = new BGTitleBorder();
	JTextField findText_TF = new JTextField();
	JButton findButton = new JButton();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JButton findMore = new JButton();

	public ServiceModuleDirectories() {
		try {
			// A layout failure is printed and construction continues with the listeners below.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		directoriesCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_selectedDir = (Directory) directoriesCombo.getSelectedItem();
				loadDirData();
			}
		});

		dir.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A single click only selects; a double click opens the selected item in the
				// editor.
				if (e.getClickCount() == 2) {
					editItem();
				}
			}
		});

		editor.setVisible(false);
		editor.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editorAction(e);
			}
		});

		ClientUtils.addShowCodeListener(dir);
	}

	private void jbInit() throws Exception {
		setLayout(gridBagLayout1);
		bGTitleBorder1.setTitle(" Редактор ");
		editor.setBorder(bGTitleBorder1);
		bGTitleBorder2.setTitle(" Текущий справочник ");
		jPanel1.setLayout(gridBagLayout2);
		jPanel1.setBorder(bGTitleBorder2);
		bGTitleBorder3.setTitle(" Поиск ");
		jPanel2.setBorder(bGTitleBorder3);
		jPanel2.setLayout(gridBagLayout3);
		// The small minimum width lets the field shrink when the panel is narrow.
		findText_TF.setMinimumSize(new Dimension(4, 24));
		findText_TF.setPreferredSize(new Dimension(63, 24));
		findButton.setText("Найти");
		findButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// start before the first item so that index 0 is searched too
				currentFindPos = -1;
				find();
			}
		});
		findMore.setText("Найти далее");
		findMore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				find();
			}
		});

		jPanel1.add(directoriesCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(editor, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Rows run combo (0), search (1), list (2), editor (3); only the list has vertical weight,
		// so it takes the spare height.
		add(jScrollPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		jScrollPane1.getViewport().add(dir, null);
		jPanel2.add(findText_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		jPanel2.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		jPanel2.add(findMore, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
	}

	@Override
	public void deleteItem() {
		DirectoryItem di = (DirectoryItem) dir.getSelectedValue();
		if (di != null) {
			// The item is removed by its code, not its title.
			if (JOptionPane.showConfirmDialog(this, "Удалить элемент?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Removal is keyed by code; reloading afterwards replaces the list data, so the
				// deleted row disappears.
				_selectedDir.removeValue(di.getCode());
				loadDirData();
			}
		}
	}

	@Override
	public void editItem() {
		DirectoryItem di = (DirectoryItem) dir.getSelectedValue();
		if (di != null) {
			// Mode 1 makes editorAction rename the selected item instead of adding a new one.
			editMode = 1;
			editor.setValue(di.getTitle());
			editor.setVisible(true);
		}
	}

	@Override
	public void newItem() {
		editMode = 0;
		editor.setVisible(true);
	}

	@Override
	public void setData() {
		addDirs(directoriesCombo);
	}

	private void loadDirData() {
		if (_selectedDir != null) {
			// The list gets an array taken at this moment, so later changes to the directory show
			// only after the next call.
			dir.setListData(_selectedDir.getItems().toArray());
		}
	}

	private void editorAction(ActionEvent e) {
		String text = editor.getValue();
		DirectoryItem di = (DirectoryItem) dir.getSelectedValue();
		// A rename needs both mode 1 and a selection at the moment of the action; mode 0 adds the
		// text whatever is selected.
		if (di != null && editMode == 1) {
			_selectedDir.renameValue(di.getCode(), text);
		} else if (editMode == 0) {
			_selectedDir.addValue(text);
		}
		loadDirData();
	}

	/**
	 * Entries added here must be Directory instances, because the combo listener casts the
	 * selection to Directory.
	 */
	protected abstract void addDirs(JComboBox combo);

	/**
	 * Index of the last item examined by find; -1 means the next search starts at index 0.
	 */
	private int currentFindPos = -1;

	public void find() {
		int size = dir.getModel().getSize();
		// Matching is a case-insensitive substring test on the trimmed text; an empty query or
		// empty list does nothing.
		String findStr = findText_TF.getText().trim().toLowerCase();
		DirectoryItem item = null;
		ListUI ui = dir.getUI();
		if (findStr.length() > 0 && size > 0) {
			String s;
			// For titles "Alpha", "Beta", "Alphabet" and query "alp": Find starts at 0 and stops
			// there; Find more resumes at 1, skips "Beta" and stops at 2; another Find more scans
			// nothing and leaves the selection unchanged.
			for (int i = currentFindPos + 1; i < size; i++) {
				// The position advances before the test, so after a match the next call resumes
				// just past it.
				currentFindPos = i;
				item = (DirectoryItem) dir.getModel().getElementAt(i);
				s = item.getTitle().toLowerCase();
				if (s.indexOf(findStr) >= 0) {
					dir.setSelectedIndex(i);
					// The cell's bounds from the list UI are scrolled into view so the match is
					// visible.
					dir.scrollRectToVisible(ui.getCellBounds(dir, i, i));
					return;
				}
			}
		}
	}
}
