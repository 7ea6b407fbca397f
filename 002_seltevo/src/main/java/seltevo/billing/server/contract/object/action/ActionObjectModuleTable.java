/*
 * Builds a table of what each module holds for one contract object. The object supplies its
 * contract, whose modules are fetched as a map by module id. It also supplies its type, whose
 * module list decides which of those modules are asked. Each listed module that the contract also
 * has adds a module element. Each such module whose class returns an entity list adds one data row
 * per entity.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectModuleTable extends ActionBase
{

    public ActionObjectModuleTable()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object_id", -1);

        if (objectId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // The table and data elements are created before any lookup, so a missing object or type
        // still returns an empty table.
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        ObjectManager objectManager = new ObjectManager(con);
        ObjectTypeManager typeManager = new ObjectTypeManager(con);
        ModuleAndServiceManager msu = new ModuleAndServiceManager(con);

        ContractObject object = objectManager.getObject(objectId);

        if (object != null) {
            // The map is keyed by module id, so the lookups below only find modules bound to this
            // object's contract.
            Map<Integer, BGModule> moduleMap = msu.getContractModulesMap(object.getContractId());

            ObjectType type = typeManager.getType(object.getTypeId());

            if (type != null) {
                // The modules element goes directly under the root, beside the table rather than
                // inside it.
                Element modules = createElement(rootNode, "modules");

                for (Integer mid : type.getModuleList()) {

                    BGModule module = moduleMap.get(mid);

                    // A module named by the type but absent from the contract's map is skipped
                    // entirely, producing neither a module element nor rows.
                    if (module == null) {
                        continue;
                    }

                    Element moduleEl = createElement(modules, "module");

                    moduleEl.setAttribute("id", String.valueOf(mid));
                    moduleEl.setAttribute("name", module.getName());
                    moduleEl.setAttribute("pack_client", module.getBaseModule().getPackageClient());
                    moduleEl.setAttribute("title", module.getTitle());

                    // A null module class still leaves the module element in place but adds no
                    // rows.
                    ApplicationModule moduleBean = module.getBaseModule().getModuleClass();

                    if (moduleBean != null) {
                        List<ModuleEntity> entityList = moduleBean.getObjectEntities(con, module.getId(), objectId);

                        // This continue moves on to the next module id after the module element
                        // has already been added.
                        if (entityList == null) {
                            continue;
                        }

                        for (ModuleEntity entity : entityList) {

                            // Rows from every module share the single data element and are told
                            // apart by their module attribute.
                            Element row = createElement(data, "row");

                            row.setAttribute("module", module.getTitle());
                            // Name and data are joined with a colon and a space: name "Speed" with
                            // data "5" gives "Speed: 5".
                            row.setAttribute("data", entity.getName() + ": " + entity.getData());
                            row.setAttribute("period", entity.getPeriod());
                            row.setAttribute("comment", entity.getComment());
                        }
                    }
                }
            }
        }
    }
}
