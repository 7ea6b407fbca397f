/*
 * JTree that shows a check box per node and toggles it from the mouse or the keyboard, storing
 * state in a BGCheckTreeModel. The constructor links the model back to this tree, installs
 * CheckTreeCellRenderer and adds one listener for both mouse release and Space/Enter. Each public
 * check method only casts the model and delegates to it. expand walks the model depth first and
 * expands every node that has at least one leaf child.
 */
package ru.seltevo.common.client.tree;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

public class BGUCheckTree<N extends Id & TreeNode<N>> extends JTree {

    private final class NodeSelectionListener extends MouseAdapter implements KeyListener {
	public void mouseReleased(MouseEvent e) {
	    int x = e.getX();
	    int y = e.getY();
	    // Releasing outside any row gives row -1, for which getPathForRow returns null, so the
	    // toggle is skipped; only the left button toggles.
	    int row = getRowForLocation(x, y);
	    TreePath path = getPathForRow(row);
	    if (path != null && SwingUtilities.isLeftMouseButton(e)) {
		N node = (N) path.getLastPathComponent();
		setChecked(node, !isChecked(node));
	    }
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public final void keyReleased(KeyEvent e) {
	    int keyCode = e.getKeyCode();
	    // The toggle applies to the last selected node, not to the node under the mouse.
	    if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER) {
		N node = (N) getLastSelectedPathComponent();
		if (node != null) {
		    setChecked(node, !isChecked(node));
		}
	    }

	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
    }

    public BGUCheckTree(BGCheckTreeModel<N> mod) {
	super();
	// Links the model to this tree, which BGCheckTreeModel.setData repaints.
	mod.tree = this;
	this.setCellRenderer(new CheckTreeCellRenderer<N>(mod));
	this.setModel(mod);
	NodeSelectionListener listener = new NodeSelectionListener();
	addKeyListener(listener);
	addMouseListener(listener);
    }

    public BGUCheckTree(Class<N> nodeClass) {
	this(new BGCheckTreeModel<N>(nodeClass.getName()));
    }

    public Set<Integer> getChecked() {
	return ((BGCheckTreeModel) getModel()).getChecked();
    }

    public void setChecked(int id, boolean ch) {
	((BGCheckTreeModel) getModel()).setChecked(id, ch);
    }

    public void setChecked(N node, boolean ch) {
	((BGCheckTreeModel) getModel()).setChecked(node, ch);
    }

    public void setChecked(Set<Integer> checked) {
	((BGCheckTreeModel) getModel()).setChecked(checked);
    }

    public boolean isChecked(N node) {
	return ((BGCheckTreeModel) getModel()).isChecked(node);
    }

    public void setData(N rootNode) {
	((BGTreeModel) getModel()).setData(rootNode);
    }

    public void setData(N rootNode, Set<Integer> selected) {
	((BGCheckTreeModel) getModel()).setData(rootNode, selected);
    }

    public void expand() {
	TreeModel model = this.getModel();

	// The path buffer starts with 20 slots, one per depth level counted from the root, and grows for deeper branches.
	expand(model.getRoot(), new Object[20], 0);
    }

    private void expand(Object node, Object[] path, int depth) {
	TreeModel model = getModel();

	// A deeper branch gets its own doubled copy; callers keep their shorter array, which still
	// holds every entry up to their own depth.
	if (depth >= path.length) {
	    path = Arrays.copyOf(path, path.length * 2);
	}
	path[depth] = node;

	boolean found = false;

	int size = model.getChildCount(node);
	for (int index = 0; index < size; index++) {
	    Object next = model.getChild(node, index);

	    // Only the first leaf child triggers expandPath, e.g. a node with children leaf, folder,
	    // leaf is expanded once, while the folder is still visited recursively.
	    if (model.isLeaf(next)) {
		if (found == false) {
		    found = true;

		    // TreePath's constructor taking an array and a length is protected, hence the empty
		    // anonymous subclass; it takes the first depth + 1 entries, the path to the current
		    // node.
		    expandPath(new TreePath(path, depth + 1) {
		    });
		}
	    } else {
		expand(next, path, depth + 1);
	    }
	}
    }

}
