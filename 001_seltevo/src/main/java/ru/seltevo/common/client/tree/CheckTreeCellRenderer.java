/*
 * Paints each tree row as a check box followed by the label from a DefaultTreeCellRenderer,
 * reading check state and icon from the shared BGCheckTreeModel. One panel instance is set up
 * again and returned for every row, so each call must reset the box and the icon for that row.
 */
package ru.seltevo.common.client.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

class CheckTreeCellRenderer<N extends Id & TreeNode<N>> extends JPanel implements TreeCellRenderer {

    private final BGCheckTreeModel<N> model;
    private final DefaultTreeCellRenderer renderer;
    private final JCheckBox checkBox;

    public CheckTreeCellRenderer(BGCheckTreeModel<N> mod) {
	super(new FlowLayout(FlowLayout.LEFT, 0, 0));
	this.model = mod;
	this.renderer = new DefaultTreeCellRenderer();
	this.checkBox = new JCheckBox();
	Color bColor = UIManager.getColor("Tree.textBackground");
	this.setBackground(bColor);
	checkBox.setBackground(bColor);
	this.setOpaque(false);
	this.add(checkBox);
	this.add(renderer);

	checkBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object obj, boolean selected, boolean expanded, boolean leaf, int row,
	    boolean hasFocus) {
	renderer.getTreeCellRendererComponent(tree, obj, selected, expanded, leaf, row, hasFocus);
	// Non-TreeNode values still get the delegate's label but an unchecked box, since the box would
	// otherwise keep the previous row's state.
	if (obj instanceof TreeNode) {
	    Icon icon = model.getIcon((N) obj);
	    if (icon != null) {
		renderer.setIcon(icon);
	    }
	    checkBox.setSelected(model.isChecked((N) obj));
	} else {
	    this.checkBox.setSelected(false);
	}

	// Laying out again is needed because label widths differ between rows and the same panel is
	// reused.
	this.invalidate();
	this.validate();
	return this;
    }
}
