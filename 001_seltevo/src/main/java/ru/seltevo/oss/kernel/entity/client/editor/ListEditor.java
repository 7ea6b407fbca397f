/*
 * Edits list-type attributes through a combo box. On edit the combo box is filled with the spec
 * attribute's items from EntityService and the entry whose id equals the attribute's value is
 * preselected. ok copies the chosen item's id and title into the attribute.
 */
package ru.seltevo.oss.kernel.entity.client.editor;

import seltevo.billing.common.BGException;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class ListEditor extends AttributeEditor<EntityAttrList>
{
    private BGUComboBox<IdTitle> list;

    public ListEditor(AtomicReference<? extends Entity> currentRef, BGTableModel<EntitySpecAttr> model)
    {
        // Type 3 means the base actions react only to rows of type 3.
        super(3, currentRef, model, new BorderLayout());
    }

    @Override
    protected void jbInit() {
        BGSwingUtilites.wrapBorder(this, " Редактор атрибута ");
    }

    @Override
    protected void edit(EntitySpecAttr sa) throws BGException
    {
        // The combo box is created on the first edit only and is filled on every edit
        // with items of the spec attribute being edited.
        if(list == null) {
            list = new BGUComboBox<IdTitle>(IdTitle.class);
            add(list, BorderLayout.CENTER);
        }
        // Items are fetched from the server on every edit, so they follow the spec attribute of
        // the currently selected row.
        list.setData(getContext().getPort(EntityService.class).entitySpecAttrListItemList(sa.getId()));
        if(current == null) {
            // The new attribute carries value -1, and no preselection loop runs, so the combo
            // keeps whatever selection setData left.
            current = new EntityAttrList(-1, sa.getId(), -1, "");
        } else {
            // This is a linear scan over the items; if no id equals the stored value, the
            // selection stays as setData left it.
            for(int i = 0; i < list.getItemCount(); i++) {
                if(((IdTitle)list.getItemAt(i)).getId() == current.getValue()) {
                    list.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void ok() {
        // ok reads the selected item's id and title, so a selection must exist when Ok is pressed.
        IdTitle item = list.getSelectedItem();
        current.setValue(item.getId());
        current.setTitle(item.getTitle());
    }
}
