/*
 * Abstract base for one contract's mail dispatch. DispatchManager fills the plain fields from a
 * user_dispatch row and attaches the reference. It then calls takeParams to parse the stored
 * params string into paramsPairs, which subclasses read and change through getParam, setParam and
 * dropParam. serialiseParams writes the map back before saving. Subclasses implement send, can
 * call needSend to check the contract balance, and mail through sendMessage, which records
 * delivery failures in sendFailed and error.
 */
package seltevo.billing.server.mail.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public abstract class UserDispatch {
	/**
	 * Stored in the status column; DispatchManager.lockDispatches writes 0 directly.
	 */
	public static final int STATUS_LOCKED=0;
	public static final int STATUS_ACTIVE=1;
	private int					ID;
	private int					contractID;
	private String				mailList;
	private int					dispatchType;
	private String				title;
	private String				params;
	private int					status;
	protected TaskBase			task;
	protected DispatchReference	dispatchReference;

	/**
	 * Parsed form of params; the two are kept in step only by takeParams and serialiseParams.
	 */
	protected Map<String,String> paramsPairs=new HashMap<String,String>();

	public int getID() {
		return ID;
	}
	public void setID(int ID) {
		this.ID = ID;
	}
	public void setContractID(int contractID) {
		this.contractID = contractID;
	}
	public void setMailList(String mailList) {
		this.mailList = mailList;
	}
	public void setDispatchType(int dispatchType) {
		this.dispatchType = dispatchType;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getContractID() {
		return contractID;
	}
	public String getMailList() {
		return mailList;
	}
	public int getDispatchType() {
		return dispatchType;
	}
	public String getTitle() {
		return title;
	}
	public String getParams() {
		return params;
	}
	public int getStatus() {
		return status;
	}
	public TaskBase getTask() {
		return task;
	}
	public void setDispatchReference(DispatchReference value) {
		dispatchReference=value;
	}
	public void setTask(TaskBase task) {
		this.task=task;
	}

	/**
	 * Returns defaultValue when the key is absent; a key mapped to null also yields the default.
	 */
	protected String getParam(String name, String defaultValue) {
		String result=null;
		result=paramsPairs.get(name);
		if (result==null) {
			result=defaultValue;
		}
		return result;
	}

	protected void setParam(String name, String value) {
		paramsPairs.put(name, value);
	}

	protected void dropParam(String name) {
		paramsPairs.remove(name);
	}

	// params format: key%v%value%p%key%v%value...
	public void takeParams() {
		// params must be set before this call. Example: a%v%1%p%b%v%2 gives a=1 and b=2. A piece
		// that does not split into exactly two parts is skipped, such as a%v% or one without %v%.
		// Entries are added to the existing map without clearing it.
		Pattern pt=Pattern.compile("%p%");
		Pattern pt_v=Pattern.compile("%v%");
		String[] pairs=pt.split(params);
		for (int i=0; i<pairs.length; i++) {
			String[] pair_value=pt_v.split(pairs[i]);
			if (pair_value!=null && pair_value.length==2) {
				paramsPairs.put(pair_value[0], pair_value[1]);
			}
		}
	}

	/**
	 * Joins entries as key%v%value separated by %p%, in HashMap iteration order. Keys or values
	 * containing %p% or %v% would not parse back the same way.
	 */
	public void serialiseParams() {
		StringBuffer result=new StringBuffer();
		for (String key : paramsPairs.keySet()) {
			String value=paramsPairs.get(key);
			if (result.length()!=0) {
				result.append("%p%");
			}
			result.append(key);
			result.append("%v%");
			result.append(value);
		}
		params=result.toString();
	}

	/**
	 * Adds title and status attributes plus one trimmed mail child per address. The list is split
	 * on CR and LF, so blank lines yield no element.
	 */
	public void addInfo(Element elem) {
		elem.setAttribute("title", getTitle());
		StringTokenizer st=new StringTokenizer(getMailList(), "\n\r");
		while (st.hasMoreTokens()) {
			Element mail=XMLUtils.newElement(elem, "mail");
			mail.setAttribute("value", st.nextToken().trim());
		}
		elem.setAttribute("status", String.valueOf(getStatus()));
	}

	/**
	 * Returns true only when the contract exists and its balance rest at the given time is zero or
	 * more. A missing contract or any exception gives false, and the slave connection is closed in
	 * finally on every path.
	 */
	protected boolean needSend(Logger log, Setup setup, Calendar time) {
		boolean result=false;
		Connection conSlave=setup.getDBSlaveConnectionFromPool();
		try {
			int cid=getContractID();
			ContractManager cm=new ContractManager(conSlave);
			Contract contract=cm.getContractByID(cid);
			if (contract==null) {
				log.error(new StringBuilder("Contract with cid=")
					.append(cid).append(" not found!").toString());
			}
			else {
				result=contract.getBalanceRest(conSlave, time)>=0;
			}
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		finally {
			ServerUtils.closeConnection(conSlave);
		}
		return result;
	}

	public abstract void send(Logger log, Setup setup, Calendar time);

	/**
	 * Differs from the Multipart overload only in the content type and the MailMsg method called;
	 * both route MessagingException to processSendException.
	 */
	public void sendMessage(MailMsg msg, String content) {
		try {
			msg.sendMessageAndHandleEx(getMailList(), getTitle(), content, "text/html");
		} catch (MessagingException e) {
			processSendException(msg, e);
		}
	}

	public void sendMessage(MailMsg msg, Multipart content) {
		try {
			msg.sendMessageAndHandle(getMailList(), getTitle(), content);
		} catch (MessagingException e) {
			processSendException(msg, e);
		}
	}

	protected boolean sendFailed = false;
	private String error;

	/**
	 * Only SendFailedException is recorded. It sets sendFailed and builds error from the mailer's
	 * result text, the contract id, and the invalid and valid-but-unsent addresses. Other
	 * MessagingExceptions are dropped here, and no shown code resets either field.
	 */
	protected void processSendException(MailMsg msg, MessagingException ex) {
		if (ex instanceof SendFailedException) {
			SendFailedException sfe = (SendFailedException)ex;
			sendFailed = true;
			StringBuilder sb = new StringBuilder(100);
			sb.append(msg.getResult());
			sb.append("\nCid: ").append(this.contractID);
			sb.append("\nInvalid addresses: ");
			if (sfe.getInvalidAddresses() != null) {
				for (Address a: sfe.getInvalidAddresses()) {
					sb.append("\n - ");
					sb.append(a.toString());
				}
			}
			sb.append("\nUnsent addresses: ");
			if (sfe.getValidUnsentAddresses() != null) {
				for (Address a: sfe.getValidUnsentAddresses()) {
					sb.append("\n - ");
					sb.append(a.toString());
				}
			}
			error = sb.toString();
		}
	}

	public boolean isSendFailed() {
		return sendFailed;
	}

	public String getError() {
		return error;
	}

	public static void main(String[] args) {
		MailMsg m = new MailMsg(new Setup("data.data"));
		try {
			m.sendMessageAndHandleEx("user@mail.example", "asd", "asdasd", "text/html");
		} catch (SendFailedException e) {
			System.out.println(e.getInvalidAddresses()!=null? e.getInvalidAddresses()[0].getType():"");
			System.out.println(e.getValidUnsentAddresses()!=null? e.getValidUnsentAddresses().length:"");
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	public DispatchReference getDispatchReference() {
		return dispatchReference;
	}
}
