package ru.seltevo.common.client;

/**
 * Marks a component whose children keep their actions to themselves: a panel searching its
 * children for an action does not look inside it.
 */
public interface GroupParent
{
}
