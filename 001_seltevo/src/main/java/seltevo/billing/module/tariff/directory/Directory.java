/*
 * Contract for a named, editable list of integer codes with titles: loading for a mid, lookup both
 * ways, and add, remove or rename.
 */
package seltevo.billing.module.tariff.directory;

import java.util.List;

public interface Directory {
    public void init(int mid);

    public String getValue(int code);

    public int addValue(String value);

    public void removeValue(int code);

    public void renameValue(int code, String newName);

    public List<DirectoryItem> getItems();

    public void setName(String name);

    public String getName();

    public int getCode(String value);
}
