/*
 * Builds a table of one register's items, with one row per item, and appends the register's load
 * log.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * отображение платежей (зачислений и списаний) конкретного реестра.
 * 
 */
public class ActionRegisterItemTable extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int registerId = getIntParameter("register_id", -1);

		// A missing register_id defaults to -1, which is rejected.
		if (registerId < 0)
			throw new BGIllegalArgumentException();

		ContractManager cm = new ContractManager(con);

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		RegisterManager rm = new RegisterManager(con);
		RegisterItemManager prim = new RegisterItemManager(con);
		PaymentAndChargeTypeManager ctm = new PaymentAndChargeTypeManager(con);

		Register register = rm.getRegisterByID(registerId);
		// The table elements already exist when this exception is thrown.
		if (register == null)
			throw new BGException("Реестр с данным кодом не найден");

		Element row = null;
		Contract contract = null;

		for (RegisterItem item : prim.getRegisterItems(register))
		{
			row = createElement(data, "row");

			// When no contract is found for an item, its row simply has no contract attribute.
			contract = cm.getContractByID(item.getContractID());
			// The label reads "title (comment)", for example "A-17 (office)".
			if (contract != null)
				row.setAttribute("contract", contract.getTitle() + " (" + contract.getComment() + ")");
			row.setAttribute("id", item.getUniqueId());

			// тип 1 - реестр списаний
			if (register.getRegisterType() == Register.CHARGE_REGISTER)
				row.setAttribute("charge_id", ctm.getChargeTitleByID(item.getBalanceItemTypeID()));
			else
				row.setAttribute("payment_id", ctm.getPaymentTitleByID(item.getBalanceItemTypeID()));

			// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as
			// "1000".
			row.setAttribute("summa", item.getSumma().toPlainString());
			row.setAttribute("comment", item.getBalanceItemComment());
			row.setAttribute("date", TimeUtils.formatDate(item.getDate()));
		}

		// The load_log element is always added, and it stays empty when the register has no log;
		// the log text goes in a CDATA section so it is not escaped.
		Element loadLog = createElement(rootNode, "load_log");
		if (register.getLoadLog() != null)
			loadLog.appendChild(rootNode.getOwnerDocument().createCDATASection(register.getLoadLog()));
	}
}
