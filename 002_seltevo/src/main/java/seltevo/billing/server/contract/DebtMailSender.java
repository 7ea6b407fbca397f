package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.MailMsg;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Scheduled task that mails a notice to contracts whose balance is already below the limit they
 * will have after a pending limit change task. For each task from LimitManager it loads the
 * contract and compares its current balance with the lowered limit. When the balance is lower, it
 * looks up the address parameter given by email.pid and renders an XML summary through an XSLT
 * sheet into the mail body. All reads use the slave connection.
 */
public class DebtMailSender extends TaskBase {

	/**
	 * Id of the contract parameter holding the mail address; initTask refuses to start without a
	 * positive value.
	 */
	private int pid = 0;
	private String xsltPath = null;
	private String subject = "Сообщение о задолженности";

	@Override
	public String getDescription() {
		return defaultDescription + "Задача отправки сообщений должникам.";
	}

	@Override
	protected boolean initTask() {
		boolean result = true;
		// debt_mail.xsl is appended directly to the configured folder, so the folder value needs
		// its trailing separator.
		xsltPath = setup.getFolderPathParam("server.xslt",
				"http://127.0.0.1:8080/bgbilling/xsl/") + "debt_mail.xsl";
		pid = taskSetup.getInt("email.pid", -1);
		if (pid <= 0) {
			result = false;
			log.error("Param pid not found!");
		}
		subject = taskSetup.get("email.subject", subject);
		return result;
	}

	@Override
	protected void executeTask() {
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		try {
			BalanceUtils bu = new BalanceUtils(conSlave);
			ContractManager cm = new ContractManager(conSlave);
			LimitManager moveTaskManager = new LimitManager(conSlave);
			ContractParameterManager cpm = new ContractParameterManager(conSlave);

			List<LimitChangeTask> tasks = moveTaskManager.getFullTaskList();

			for (LimitChangeTask task : tasks) {
				Contract contract = cm.getContractByID(task.getContractId());
				// A task whose contract is missing is logged and skipped, and the remaining tasks
				// still run.
				if (contract == null) {
					log.error("Contract " + task.getContractId() + " not found!");
					continue;
				}
				// лимит после выполнения задачи
				BigDecimal limitAfterTaskDo = contract.getBalanceLimit().subtract(task.getSubSumm());
				// текущий баланс
				BigDecimal balance = bu.getBalance(getOperatingTime().getTime(), contract.getID());
				// Example: a limit of 0 and a task sum of 100 give -100; a balance of -150 is
				// below it and counts as debt, while -50 does not.
				if (balance.compareTo(limitAfterTaskDo) < 0) {
					// задолженность есть
					String email = cpm.getStringParam(contract.getID(), pid);
					// The address comes from the email-type parameter when the string lookup with
					// the same pid is blank; a contract without an address is only logged at debug
					// level.
					if (Utils.isBlankString(email)) {
						ContractEmailParamValue mail = cpm.getEmailParam(contract.getID(), pid);
						if (mail != null) {
							if (Utils.notBlankString(mail.getEmail())) {
								log.info("Sending " + contract.getTitle() + " on " + mail.getEmail());
								sendEmail(contract, balance, task, mail);
							} else {
								log.debug("Contract " + contract.getTitle() + " not email found");
							}
						} else {
							log.debug("Contract " + contract.getTitle() + " not email found");
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(con, conSlave);
		}
	}

	/**
	 * Builds a data element with the contract title, the formatted balance and the task date,
	 * turns it into HTML with the sheet in windows-1251, and mails it to every address of the
	 * parameter. Failures are printed and swallowed, so the task loop goes on.
	 */
	private void sendEmail(Contract contract, BigDecimal balance, LimitChangeTask task, ContractEmailParamValue email) {
		try {
			Document doc = XMLUtils.newDocument();
			Element data = doc.createElement("data");
			doc.appendChild(data);

			Element contractEl = XMLUtils.newElement(data, "contract");
			contractEl.setAttribute("title", contract.getTitle());
			contractEl.setAttribute("balance", Utils.formatBigDecimalSumm(balance));

			Element taskEl = XMLUtils.newElement(data, "task");
			taskEl.setAttribute("date", TimeUtils.formatDate(task.getDate()));

			StringWriter sw = new StringWriter();
			XMLUtils.xmlToHtml(doc, xsltPath, sw, "windows-1251");

			MailMsg msg = new MailMsg(setup);
			msg.sendMessage(email.getEmailVector(), subject, sw.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
