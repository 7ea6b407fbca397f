/*
 * Base panel for parameter editors: stores the target object id and requires subclasses to save
 * their data, returning a success flag.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.common.BGPanel;

public abstract class ParameterEditor extends BGPanel
{
    protected String objectID;

    public void setObjectID(String value)
    {
        objectID = value;
    }

    public abstract boolean updateData();
}
