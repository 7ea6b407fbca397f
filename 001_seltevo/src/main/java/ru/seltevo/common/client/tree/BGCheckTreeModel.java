/*
 * Keeps a set of checked node ids next to a BGTreeModel and tells tree listeners when that set
 * changes. Check state is keyed by getId(), so nodes with equal ids share one state. The
 * single-node setters change the set first and fire a nodes-changed event on the node's path only
 * when something really changed. The bulk setters replace the whole set and fire a structure
 * change from the root. setData also repaints the tree field, so the model must be attached to a
 * tree first, as BGUCheckTree's constructor does.
 */
package ru.seltevo.common.client.tree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

public class BGCheckTreeModel<N extends Id & TreeNode<N>> extends BGTreeModel<N> {

    // регулирует зависимость дочерних узлов от родительского
    // если true, то при выборе (снятиии) родителя, все дочерние узлы будут автоматически выбраны (сняты)
    // по умолчанию false, узлы выбираются независимо друг от друга
    private boolean dependChildren = false;

    /**
     * Ids of checked nodes; bulk setters copy into this set rather than keep the caller's set.
     */
    private Set<Integer> checked = new HashSet<>();

    public BGCheckTreeModel(String name) {
        super(name);
    }

    public BGCheckTreeModel(String name, Class<N> nodeClass) {
        super(name, nodeClass);
    }

    public boolean isChecked(N node) {
        return checked.contains(node.getId());
    }

    /**
     * Returns true only if the set changed, e.g. checking an id already present returns false, and
     * then no event is fired.
     */
    private boolean setChecked0(int id, boolean checked) {
        if (checked) {
            return this.checked.add(id);
        } else {
            return this.checked.remove(id);
        }
    }

    /**
     * Walks the whole subtree depth first once called, whatever dependChildren says; the result is
     * true if any descendant's state changed.
     */
    private boolean setChecked0(List<N> nodeList, boolean ch) {
        boolean retval = false;
        for (N node : nodeList) {
            if (setChecked0(node.getId(), ch)) {
                retval = true;
            }
            if (!isLeaf(node)) {
                retval |= setChecked0(node.getChildren(), ch);
            }
        }
        return retval;
    }

    public void setChecked(N node, boolean ch) {
        boolean changed = false;
        changed = setChecked0(node.getId(), ch);
        if (dependChildren && !isLeaf(node)) {
            changed |= setChecked0(node.getChildren(), ch);
        }
        if (changed) {
            Object[] path = findPath(node, this.root);
            if (path.length > 0) {
                fireTreeNodesChanged(this, path, null, null);
            }
        }
    }

    public void setChecked(int id, boolean ch) {
        boolean changed = false;
        N[] path = findPath(id, this.root);
        if (path.length > 0) {
            changed = setChecked0(id, ch);
            if (dependChildren && !isLeaf(path[path.length - 1])) {
                changed |= setChecked0(path[path.length - 1].getChildren(), ch);
            }
            if (changed) {
                fireTreeNodesChanged(this, path, null, null);
            }
        }
    }

    public void setChecked(Set<Integer> checked) {
        this.checked.clear();
        this.checked.addAll(checked);
        fireTreeStructureChanged(this, new Object[] { root }, null, null);
    }

    public void setData(N rootNode, Set<Integer> checked) {
        this.root = rootNode;
        this.checked.clear();
        this.checked.addAll(checked);
        fireTreeStructureChanged(this, new Object[] { rootNode }, null, null);
        tree.repaint();
        tree.invalidate();
    }

    /**
     * Returns the model's own set, so edits made through it change check state without firing any
     * event.
     */
    public Set<Integer> getChecked() {
        return this.checked;
    }

    @Override
    public Icon getIcon(N value) {
        return super.getIcon(value);
    }
}
