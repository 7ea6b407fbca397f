package ru.seltevo.common.model;

import java.util.List;

/**
 * A node of a tree shown by the tree and tree-table components.
 */
public interface TreeNode<N extends TreeNode<N>>
{
	/**
	 * Child nodes in display order.
	 */
	public List<N> getChildren();
}
