/*
 * Web service endpoint for entity specifications, their attributes and attribute list items, with
 * each method delegating to a store and returning its result. Specifications are read and written
 * through getDirectory from AbstractService, keyed by the module id mid. List items use
 * getDirectory keyed by the entitySpecId argument. Spec attributes go through a new
 * EntitySpecAttrDao built on the service connection for each call. Update methods return the
 * object's id read after the store's update call.
 */
package ru.seltevo.oss.kernel.entity.server.service;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;

/**
 * The annotation binds this class to the EntityService interface as the web service endpoint
 * contract.
 */
@WebService(endpointInterface = "ru.seltevo.oss.kernel.entity.common.service.EntityService")

public class EntityServiceImpl extends AbstractService implements EntityService {
    /**
     * A public no-argument constructor lets the web service runtime create the endpoint instance
     * itself.
     */
    public EntityServiceImpl() {
    }

    @Override
    public EntitySpec entitySpecGet(int id) throws BGException {
        return getDirectory(EntitySpec.class, mid, false).get(id);
    }

    @Override
    public List<EntitySpec> entitySpecList() throws BGException {
        return getDirectory(EntitySpec.class, mid, false).list();
    }

    @Override
    public int entitySpecUpdate(EntitySpec e) throws BGException {
        getDirectory(EntitySpec.class, mid, false).update(e);
        // The id is read only after update, so it reflects whatever value the directory left on
        // the object.
        return e.getId();
    }

    @Override
    public void entitySpecDelete(int id) throws BGException {
        getDirectory(EntitySpec.class, mid, false).delete(id);
    }

    @Override
    public EntitySpecAttr entitySpecAttrGet(int id) throws BGException {
        return new EntitySpecAttrDao(con).get(id);
    }

    @Override
    public List<EntitySpecAttr> entitySpecAttrList() throws BGException {
        return new EntitySpecAttrDao(con).list();
    }

    @Override
    public List<EntitySpecAttr> entitySpecAttrListByType(int type) throws BGException {
        return new EntitySpecAttrDao(con).listByType(type);
    }

    @Override
    public int entitySpecAttrUpdate(EntitySpecAttr e) throws BGException {
        new EntitySpecAttrDao(con).update(e);
        return e.getId();
    }

    @Override
    public List<EntitySpecAttrListItem> entitySpecAttrListItemList(int entitySpecId) throws BGException {
        // List items are scoped per specification: entitySpecId takes the place of mid as the
        // directory key and the flag is true rather than false.
        return getDirectory(EntitySpecAttrListItem.class, entitySpecId, true).list();
    }

    @Override
    public int entitySpecAttrListItemUpdate(int entitySpecId, EntitySpecAttrListItem item) throws BGException {
        getDirectory(EntitySpecAttrListItem.class, entitySpecId, true).update(item);
        return item.getId();
    }

    @Override
    public void entitySpecAttrListItemDelete(int entitySpecId, int id) throws BGException {
        getDirectory(EntitySpecAttrListItem.class, entitySpecId, true).delete(id);
    }
}
