/*
 * Directory entry that keeps its code in the inherited id field and its title in title; toString
 * returns the title for display in lists.
 */
package seltevo.billing.module.tariff.directory;

import ru.seltevo.common.model.IdTitle;

public class DirectoryItem extends IdTitle {

    public DirectoryItem() {
    }

    public DirectoryItem(int code, String title) {
        super();
        this.id = code;
        this.title = title;
    }

    public void setCode(int value) {
        id = value;
    }

    public int getCode() {
        return id;
    }

    public Object getObject() {
        return this;
    }

    public String toString() {
        return title;
    }
}
