/*
 * Adds nothing to IdTitle, and EntityService lists, updates and deletes these per attribute id.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.common.model.IdTitle;

public class EntitySpecAttrListItem extends IdTitle
{
}
