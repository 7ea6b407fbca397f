/*
 * Declares a SOAP web service interface for managing entity specifications, their attribute
 * definitions and the items of their list attributes, and every operation may throw BGException.
 */
package ru.seltevo.oss.kernel.entity.common.service;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

@WebService
public interface EntityService
{
	List<EntitySpec> entitySpecList() throws BGException;
	EntitySpec entitySpecGet(int entitySpecId) throws BGException;
	int entitySpecUpdate(EntitySpec entitySpec) throws BGException;
	void entitySpecDelete(int entitySpecId) throws BGException;
	
	List<EntitySpecAttr> entitySpecAttrList() throws BGException;
	/**
	 * The type argument takes one of the EntitySpecAttr TYPE_ codes.
	 */
	List<EntitySpecAttr> entitySpecAttrListByType(int type) throws BGException;
	EntitySpecAttr entitySpecAttrGet(int entitySpecAttrId) throws BGException;
	int entitySpecAttrUpdate(EntitySpecAttr entitySpecAttr) throws BGException;
	
	List<EntitySpecAttrListItem> entitySpecAttrListItemList(int entitySpecAttrId) throws BGException;
	/**
	 * List items are addressed through their owning attribute id, so update and delete both take
	 * that id along with the item.
	 */
	int entitySpecAttrListItemUpdate(int entitySpecAttrId, EntitySpecAttrListItem entitySpecAttrListItem) throws BGException;
	void entitySpecAttrListItemDelete(int entitySpecAttrId, int entitySpecAttrListItemId) throws BGException;
}
