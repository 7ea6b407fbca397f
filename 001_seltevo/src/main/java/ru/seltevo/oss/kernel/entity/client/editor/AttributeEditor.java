/*
 * Base Swing panel for editing one attribute of an entity that is shared through an
 * AtomicReference. The "edit" action looks up the entity's attribute for the selected
 * spec-attribute row and has the subclass load it into its widgets, then opens the editor. The
 * "ok" action has the subclass copy widget values into current, stores current back into the
 * entity's attribute map and closes. Both actions do nothing unless the selected row's type equals
 * this editor's type, and ok relies on current having been set by a prior edit.
 */
package ru.seltevo.oss.kernel.entity.client.editor;

import seltevo.billing.common.BGException;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

abstract class AttributeEditor<E extends EntityAttr> extends BGUPanel
{
    /**
     * Attribute type code handled by this editor; rows of any other type are ignored by both
     * actions.
     */
    private final int type;
    private final BGTableModel<EntitySpecAttr> model;
    private AtomicReference<? extends Entity> currentRef;
    protected E current;

    public AttributeEditor(int type, AtomicReference<? extends Entity> currentRef, BGTableModel<EntitySpecAttr> model, LayoutManager layoutManager)
    {
        super(layoutManager);
        this.type = type;
        this.currentRef = currentRef;
        this.model = model;
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "edit", "Редактировать атрибут") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                EntitySpecAttr sa = model.getSelectedRow();
                if(sa != null && sa.getType() == type) {
                    // The map may have no entry for this spec attribute id, leaving current null
                    // so that the subclass's edit creates a new attribute; the cast assumes
                    // entries of this type are of class E.
                    current = (E) currentRef.get().getEntityAttributes().get(sa.getId());
                    edit(sa);
                    performActionOpen();
                }
            }
        };

        new DefaultAction( "ok", "Ok") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                EntitySpecAttr sa = model.getSelectedRow();
                if(sa != null && sa.getType() == type) {
                    ok();
                    // Stored after ok() so that the map gets the updated object under the spec
                    // attribute id, either replacing the existing entry or adding a new one.
                    currentRef.get().getEntityAttributes().put(sa.getId(), current);
                    performActionClose();
                }
            }
        };
    }

    protected abstract void edit(EntitySpecAttr sa) throws BGException;
    protected abstract void ok();
}
