/*
 * Keeps a directory's code/title items in memory and answers lookups by code or by title with
 * linear scans. init takes the transfer object of the active DB info, empties the list and calls
 * the subclass's loadDir to fill it. getDoc and getString post a request through that object and
 * return the reply as a DOM document or as a string. Renaming at this level changes only the local
 * item.
 */
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public abstract class DefaultDirectory implements Directory {
    private String name = "";
    protected List<DirectoryItem> items = new ArrayList<DirectoryItem>();

    /**
     * Replaced on every init; null when no DB info is active, in which case getDoc and getString
     * return null.
     */
    private TransferData TD;

    public void init(int mid) {
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TD = dbInfo == null ? null : dbInfo.getTransferData();
        
        // Clearing before loadDir keeps a repeated init from appending a second copy of the items.
        items.clear();
        loadDir(mid);
    }

    public String getValue(int code) {
        String result = null;
        DirectoryItem di = getItem(code);
        if (di != null) result = di.getTitle();
        return result;
    }

    public void renameValue(int code, String newName) {
        DirectoryItem di = getItem(code);
        if (di != null) di.setTitle(newName);
    }

    /** Возвращает ссылку на список, используемый в справочнике. */
    public List<DirectoryItem> getItems() {
        return items;
    }

    /**
     * Returns the first item with the code, or null when none matches.
     */
    protected DirectoryItem getItem(int code) {
        DirectoryItem result = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DirectoryItem di = items.get(i);
            if (di.getCode() == code) {
                result = di;
                break;
            }
        }
        return result;
    }

    /**
     * Removes at most the first match and reports whether it existed, which lets subclasses skip
     * server calls for unknown codes.
     */
    protected boolean deleteByCode(int code) {
        boolean result = false;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DirectoryItem di = items.get(i);
            if (di.getCode() == code) {
                items.remove(i);
                result = true;
                break;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    /** The name shows the directory in a combo (ServiceModuleDirectories). */
    @Override
    public String toString() {
        return name;
    }

    protected abstract void loadDir(int mid);

    protected Document getDoc(Request req) {
        Document doc = null;
        try {
            TD.postData(req);
            doc = TD.getDocument();
        } catch (Exception e) {
        }
        return doc;
    }

    protected String getString(Request req) {
        String doc = null;
        try {
            TD.postData(req);
            doc = TD.getString();
        } catch (Exception e) {
        }
        return doc;
    }

    /**
     * Returns the code of the first item with an equal title, or -1; e.g. items (3,"A") and
     * (5,"B") with value "B" give 5.
     */
    public int getCode(String value) {
        int result = -1;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DirectoryItem di = items.get(i);
            if (di.getTitle().equals(value)) {
                result = di.getCode();
                break;
            }
        }
        return result;
    }
}
