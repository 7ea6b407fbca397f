/*
 * Handles a forgotten-password request for a contract title and an email. It finds the email
 * stored for the contract, checks the supplied address against it and stores a one-time password
 * under the login key the configured auth mode uses. It then mails a link carrying that password.
 * Each outcome is reported as an error element with an id, or as an ok element, and the page is
 * rendered with forgot.xsl.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionPasswordForgot
		extends ActionBase {
	@Override
	public void doAction()
			throws SQLException, BGException {
		String paramEmail = getParameter("email");
		String paramContract = getParameter("contract");
		// When either parameter is absent, nothing is looked up and only the template is set at
		// the end.
		if(paramContract != null && paramEmail != null) {
			ContractManager contractManager = new ContractManager(con);
			Contract contract = contractManager.getContractByTitle(paramContract);
			if(contract == null) {
				Element errorElement = createElement(rootNode, "error");
				errorElement.setAttribute("id", "contractNotFound");
				errorElement.setAttribute("userName", paramContract);
			} else {
				String contractEmail = null;
				// The id of the contract parameter holding the email comes from setup. With no id
				// configured (-1), emailNotFound is reported here, and again below because
				// contractEmail stays null.
				int paramId = setup.getInt("contract.password.forgot.email.param.id", -1);
				PreparedStatement ps;
				ResultSet rs;

				if(paramId < 0) {
					Element errorElement = createElement(rootNode, "error");
					errorElement.setAttribute("id", "emailNotFound");
					errorElement.setAttribute("userName", contract.getTitle());
				} else {
					ContractParameterManager contractParameterManager = new ContractParameterManager(con);

					contractEmail = contractParameterManager.getStringParam(contract.getId(), paramId);
					// If the string-parameter lookup gives null, the email is read from
					// contract_parameter_type_3 instead. When several rows match, the last one
					// read wins.
					if(contractEmail == null) {
						String query = "SELECT email FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
						ps = con.prepareStatement(query);
						ps.setInt(1, contract.getId());
						ps.setInt(2, paramId);
						rs = ps.executeQuery();

						while(rs.next()) {
							contractEmail = rs.getString(1);
						}

						rs.close();
						ps.close();
					}
				}
				if(contractEmail == null) {
					Element errorElement = createElement(rootNode, "error");
					errorElement.setAttribute("id", "emailNotFound");
					errorElement.setAttribute("userName", contract.getTitle());
				} else {
					if(paramEmail != null && checkEmail(paramEmail, contractEmail)) {
						PasswordManager passwordManager = new PasswordManager(con);

						// The expiry defaults to 24 hours. It is both passed to the password store
						// and substituted for {hour} in the mail text.
						long passwordExpireHour =setup.getLong("contract.password.forgot.expire.hour", 24L);
						String emailLink = setup.get("contract.password.forgot.link", "http://localhost:8080/bgbilling/webexecuter?action=ChangePassword&mid=contract");
						String emailSubject = setup.get("contract.password.forgot.email.subject", "Восстановление пароля");
						String emailText = setup.get("contract.password.forgot.email.body",
								"Для восстановления пароля к серверу статистики по договору {contract} - перейдите по ссылке ниже (в течении {hour} часов) и смените пароль.");
						String charArray = setup.get("contract.password.forgot.char.array",
								"1234567890QWERTYUIOPLKJHGFDSAZXCVBNMqwertyuioplkjhgfdsazxcvbnm");

						String password = passwordManager.getOncePassword(charArray);

						Map<Integer, Integer> authModes = new HashMap<>();
						// web.auth.modes is a semicolon list of mid:mode pairs, so "0:1;3:2" gives
						// {0=1, 3=2}. Pieces without exactly one colon are skipped, and 0 is
						// passed as the parse fallback for each number.
						String modes = setup.get("web.auth.modes", null);

						if(modes != null) {
							String[] parts = modes.split(";");
							for(int i = 0; i < parts.length; i++) {
								String[] mid_mode = parts[i].split(":");
								if(mid_mode.length == 2) {
									authModes.put(Utils.parseInt(mid_mode[0].trim(), 0), Utils.parseInt(mid_mode[1].trim(), 0));
								}
							}
						}

						// Only the entry for key 0 is used. A missing entry, or a mode outside
						// 1..2, is reported as authModeNotSetByContract, and no password is stored
						// or mailed.
						Integer authMode = authModes.get(0);
						if(authMode == null || authMode <= 0 || authMode >= 3) {
							Element errorElement = createElement(rootNode, "error");
							errorElement.setAttribute("id", "authModeNotSetByContract");
							errorElement.setAttribute("userName", contract.getTitle());
							errorElement.setAttribute("email", paramEmail);
						} else {
							// Mode 1 keys the one-time password by contract title; mode 2 keys it
							// by the value of the contract text parameter named in
							// web.auth.contract.text.parameter. In both, deleteByContract is
							// called for the same key before addPassword.
							if(authMode == 1) {
								passwordManager.deleteByContract(contract.getTitle());
								passwordManager.addPassword(contract.getTitle(), passwordExpireHour, password);
							} else if(authMode == 2) {
								paramId = setup.getInt("web.auth.contract.text.parameter", 0);
								if(paramId > 0) {
									String value = new ContractParameterManager(con).getStringParam(contract.getId(), paramId);
									passwordManager.deleteByContract(value);
									passwordManager.addPassword(value, passwordExpireHour, password);
								} else {
									// Without that parameter id there is no key to store the
									// password under. The early return skips the final line, so
									// the template has to be set here.
									log.error("Not set parameter 'web.auth.contract.text.parameter' in config!");
									Element errorElement = createElement(rootNode, "error");
									errorElement.setAttribute("id", "authModeNotSetByContract");
									errorElement.setAttribute("userName", contract.getTitle());
									errorElement.setAttribute("email", paramEmail);
									rootNode.setAttribute("xslt", "forgot.xsl");
									return;
								}
							}
							// The title is quoted for replaceAll, so '$' or '\' in it is
							// taken literally.
							emailText = emailText.replaceAll("\\{contract\\}", Matcher.quoteReplacement(contract.getTitle()));
							// The password is appended as "&passwordOnce=", so the configured link
							// must already contain a query string for the result to stay a valid
							// URL.
							emailText = emailText.replaceAll("\\{hour\\}", String.valueOf(passwordExpireHour));
							new MailMsg(setup).sendMessage(contractEmail, emailSubject, emailText + "\n" + emailLink + "&passwordOnce=" + password);
							createElement(rootNode, "ok");
						}
					} else {
						Element errorElement = createElement(rootNode, "error");
						errorElement.setAttribute("id", "emailNotValid");
						errorElement.setAttribute("userName", contract.getTitle());
						errorElement.setAttribute("email", paramEmail);
					}
				}
			}
		}
		rootNode.setAttribute("xslt", "forgot.xsl");
	}

	/**
	 * Compares case-insensitively against each line of the stored email value. A line matches when
	 * it equals the address or contains it wrapped in angle brackets, as in "Name <addr>". A null
	 * on either side gives false.
	 */
	private boolean checkEmail(String email, String emailList) {
		boolean result = false;
		if(email == null || emailList == null) {
			return result;
		}
		StringTokenizer st = new StringTokenizer(emailList, "\n");
		email = email.toLowerCase();
		while(st.hasMoreTokens()) {
			String token = st.nextToken().toLowerCase();
			result = (token.equals(email) || token.indexOf("<" + email + ">") > -1);
			if(result) {
				break;
			}
		}
		return result;
	}
}
