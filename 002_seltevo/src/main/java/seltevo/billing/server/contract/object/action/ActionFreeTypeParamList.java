/*
 * Lists the parameters not yet assigned to an object type. It builds a set of the ids bound to the
 * type, then walks every parameter and emits only those outside the set.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список свободных параметров для типа объекта.
 */
public class ActionFreeTypeParamList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int type = getIntParameter("type", -1);

        // The type must be positive, and there is no default.
        if ( type <= 0 )
            throw new BGIllegalArgumentException();

        // A set keeps the membership test constant-time. Duplicate bindings collapse into one
        // entry.
        Set<Integer> typeParamSet = new HashSet<Integer>();
        TypeParamManager typeParamManager = new TypeParamManager(con);
        for ( TypeParam typeParam : typeParamManager.getTypeParamList(type) )
            typeParamSet.add(typeParam.getParamId());

        ParamManager paramManager = new ParamManager(con);

        // <list>
        Element list = createElement(rootNode, "list");
        // For example, with parameters 1, 2 and 3 where the type already has 2, the list contains
        // 1 and 3.
        for ( ObjectParam param : paramManager.getParamList() )
        {
            if ( typeParamSet.contains(param.getId()) ) continue;
            addListItem(list, param.getId(), param.getTitle());
        }
    }
}
