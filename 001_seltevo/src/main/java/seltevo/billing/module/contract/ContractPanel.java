/*
 * Abstract base for contract editor panels. init copies the frame, contract id and setup from a
 * ContractEditor, and updateData sends one change to the server and then reloads the panel through
 * setData.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Базовая панель редактора договора.
 */
public abstract class ContractPanel extends BGPanel {
    
    /**
     * ID договора.
     */
    protected int cid = -1;

    /**
     * Редактор договора.
     */
    protected ContractEditor editor = null;

    /**
     * Takes module from the id attribute of moduleDoc only when moduleDoc is already set, and
     * otherwise leaves the inherited value in place.
     */
    public void init(ContractEditor editor) {
        this.editor = editor;
        super.parentFrame = editor.getParentFrame();
        this.cid = editor.getContractID();
        this.setup = editor.getSetup();
        
        if (moduleDoc != null) {
            super.module = moduleDoc.getDocumentElement().getAttribute("id");
        }
    }
    
    /**
     * Осуществляет отправку запроса к серверу для сохранения изменений,
     * затем устанавливает текущие данные.
     */
    protected void updateData(String action, String value) {
        // Both the contract id and the attribute "id" carry cid. setData is called whatever
        // checkStatus reports, so the panel is reloaded even when the save is rejected.
        Request request = new Request();
        request.setModule(module);
        request.setAction(action);
        request.setContractID(cid);
        request.setAttribute("id", String.valueOf(cid));
        request.setAttribute("value", value);

        ClientUtils.checkStatus(this, getDocument(request));

        setData();
    }
    
	public void setContractId(int value) {
		cid = value;
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void setParameter(Object parameter) {
	    
	}
}
