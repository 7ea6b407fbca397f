/*
 * Holds one user_dispatch_reference row. Its id is the value that user_dispatch.type points to,
 * and className names the UserDispatch subclass DispatchManager instantiates for that type.
 */
package seltevo.billing.server.mail.bean;

public class DispatchReference {
	private int ID;
	private int moduleID;
	private String module;
	private String title;
	/**
	 * Class name handed to Utils.newInstance by DispatchManager when it builds a dispatch.
	 */
	private String className;
	private String webAction;

	public int getID() {
		return ID;
	}
	public void setID(int ID) {
		this.ID = ID;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void setWebAction(String webAction) {
		this.webAction = webAction;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getTitle() {
		return title;
	}
	public int getModuleID() {
		return moduleID;
	}
	public String getClassName() {
		return className;
	}
	public String getWebAction() {
		return webAction;
	}
	public String getModule() {
		return module;
	}
}
