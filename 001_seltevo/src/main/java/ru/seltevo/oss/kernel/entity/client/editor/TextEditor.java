/*
 * Edits text-type attributes (type 1) in a single text field. edit shows the attribute's value,
 * creating an empty attribute if the entity has none, and ok writes the field text back into it.
 */
package ru.seltevo.oss.kernel.entity.client.editor;

import seltevo.billing.module.common.BGTextField;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

public class TextEditor extends AttributeEditor<EntityAttrText> 
{
    private BGTextField text;

    public TextEditor(AtomicReference<? extends Entity> currentRef, BGTableModel<EntitySpecAttr> model)
    {
        super(1, currentRef, model, new BorderLayout());
    }

    @Override
    protected void jbInit() {
        BGSwingUtilites.wrapBorder(this, " Редактор атрибута ");
        text = new BGTextField();
        add(text, BorderLayout.CENTER);
    }

    @Override
    protected void edit(EntitySpecAttr sa)
    {
        if(current == null) {
            // The new attribute has id -1 and an empty value, so the field shows blank text.
            current = new EntityAttrText(-1, sa.getId(), "");
        }
        text.setText(current.getValue());
    }

    @Override
    protected void ok() {
        // The stored object is only changed here; the base ok action then puts it into the
        // entity's map.
        current.setValue(text.getText());
    }
}
