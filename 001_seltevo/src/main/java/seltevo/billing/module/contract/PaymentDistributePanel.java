/*
 * Table panel that lists per-contract debts and holds the sums a payment is split into. setData
 * loads rows from GetContractDebtSums for the contract; in payment mode a read-only total of the
 * debt column is shown, and summaChanged refills the summa column each time the payment amount
 * changes. getDistribution and checkValidDistribution read the summa column back, one serialising
 * it and the other comparing its total with the amount. A committed string cell edit is rewritten
 * as a formatted cost.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.CellEditor;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PaymentDistributePanel extends BGPanel
{

	/**
	 * Mode is also sent as the withsuper attribute; only payment mode adds the total field,
	 * automatic allocation and the exact-match check.
	 */
	public static final int DISTRIBUTE_MODE = 0;
	public static final int PAYMENT_MODE = 1;

	private BGTable table = new BGTable();
	private BGTextField sumCost = null;

	private int mode;

	public PaymentDistributePanel(int mode, JDialog parentDialog)
	{
		this.mode = mode;
		jbInit();
		table.setHeader(rb_name, moduleDoc, "payment_distribute");
		this.parentDialog = parentDialog;
	}

	private void jbInit()
	{

		setLayout(new GridBagLayout());
		setBorder(new BGTitleBorder(" Распределение средств "));
		add(new JScrollPane(table), new GridBagConstraints(0,0,2,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,5),0,0));

		if(mode == PAYMENT_MODE)
		{

			add(new JLabel("Итого:"), new GridBagConstraints(0, 1, 1, 1, 0,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0,15,0,5), 0, 0));
			sumCost = new BGTextField();
			sumCost.setEditable(false);
			sumCost.setColumns(1);
			sumCost.setHorizontalAlignment(JTextField.CENTER);
			sumCost.setToolTipText("Общая задолженность:");
			add(sumCost, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,5), 0, 0));

			sumCost.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e)
				{
					// A double-click on a negative total copies it without the minus sign into the
					// editor's amount, e.g. -150 becomes 150; the editor's document listener then
					// triggers reallocation. Nothing happens unless the parent is a
					// PaymentAndChargeEditor.
					if(e.getClickCount() == 2 && sumCost.getText().startsWith("-")) {
						if( parentDialog instanceof PaymentAndChargeEditor ) {
							((PaymentAndChargeEditor)parentDialog).setSumma(sumCost.getText().substring(1));
						}
					}
				};
			});
		}

		// After a string cell edit is committed, the value is parsed and written back, formatted
		// as cost, to the selected row's sum column; empty or unparsable input becomes zero.
		table.getDefaultEditor(String.class).addCellEditorListener(new CellEditorListener(){
			public void editingCanceled(ChangeEvent e){
			}
			public void editingStopped(ChangeEvent e) {
				CellEditor editor = (CellEditor) e.getSource();
				String value = (String)editor.getCellEditorValue();

				BigDecimal summ = Utils.parseBigDecimal(value, null);

				if(summ == null)
					summ = BigDecimal.ZERO;

				table.setColumnValue(table.getSelectedRow(), "Сумма", Utils.formatCost(summ));
			}
		});
	}

	public void setData()
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction("GetContractDebtSums");
		req.setContractID(cid);
		req.setAttribute("withsuper", mode);

		Document doc = getDocument(req);

		if(ClientUtils.checkStatus(doc))
		{
			table.updateData(XMLUtils.getElement(doc, "table"));
			if(mode == PAYMENT_MODE)
				generateTotal();
		}
	}

	/**
	 * Adds the debt column of every row, counting unparsable cells as zero; negative debts give a
	 * negative total.
	 */
	private void generateTotal()
	{
		BigDecimal fullSumma = BigDecimal.ZERO;

		int rowCount = table.getRowCount();
		for(int i=0; i<rowCount; i++)
			fullSumma = fullSumma.add(Utils.parseBigDecimal(table.getColumnValueString(i, "debt"), BigDecimal.ZERO));

		sumCost.setText(Utils.formatBigDecimalSumm(fullSumma));

	}

	/**
	 * Resets every row to 0, then gives each row with negative debt min(|debt|, remaining),
	 * top-down when payment.distribution.mode is 0, bottom-up otherwise. Any remainder is added to
	 * row 0 even in bottom-up order. Example: amount 100, debts -30, -50, 0 top-down gives 30 and
	 * 50, then the leftover 20 goes to row 0, which ends at 50. A non-positive amount allocates
	 * nothing and its value lands in row 0.
	 */
	public void summaChanged(String summa)
	{
		if(mode == PAYMENT_MODE){
		BigDecimal fullSumma = Utils.parseBigDecimal(summa, BigDecimal.ZERO);

		int rowCount = table.getRowCount();

		for(int i=0; i<rowCount; i++)
		{
			int row = 0;
			if(setup.getInt("payment.distribution.mode", 0) == 0)
				row = i;
			else
				row = (rowCount - 1 - i);

			// обнуляем
			table.setColumnValue(row, "summa", "0");

			BigDecimal debt = Utils.parseBigDecimal(table.getColumnValueString(row, "debt"), BigDecimal.ZERO); 

			if(debt.compareTo(BigDecimal.ZERO) < 0 && fullSumma.compareTo(BigDecimal.ZERO) > 0)
			{
				BigDecimal toPay = debt.negate().min(fullSumma);
				table.setColumnValue(row, "summa", Utils.formatBigDecimalSumm(toPay));
				fullSumma = fullSumma.subtract(toPay);
			}
		}

		if(fullSumma.compareTo(BigDecimal.ZERO) != 0)
		{
			BigDecimal sum = Utils.parseBigDecimal(table.getColumnValueString(0, "summa"), BigDecimal.ZERO);
			sum = sum.add(fullSumma);
			table.setColumnValue(0, "summa", Utils.formatBigDecimalSumm(sum));
		}
	}
}

	public int getRowCount(){
		return table.getRowCount();
	}

	/**
	 * One cid:sum pair per row joined by commas, zero rows included; an unparsable sum is written
	 * as zero.
	 */
	public String getDistribution()
	{
		StringBuilder result = new StringBuilder();
		int rowCount = table.getRowCount();

		for(int i=0; i<rowCount; i++)
		{
			int cid = Utils.parseInt(table.getColumnValueString(i, "cid"));
			BigDecimal sum = Utils.parseBigDecimal(table.getColumnValueString(i, "summa"), BigDecimal.ZERO);

			if(result.length() > 0)
				result.append(",");
			result.append(cid).append(":").append(Utils.formatBigDecimalSumm(sum));
		}

		return result.toString();
	}

	/**
	 * Returns "ok" or a message. compareTo ignores scale, so 50 equals 50.00. Payment mode
	 * requires the distributed total to equal the amount exactly; the other mode only rejects a
	 * total above it. The amount must parse as a BigDecimal.
	 */
	public String checkValidDistribution(String summa)
	{
		BigDecimal total = BigDecimal.ZERO;

		int rowCount = table.getRowCount();

		for(int i=0; i<rowCount; i++)
		{
			BigDecimal sum = Utils.parseBigDecimal(table.getColumnValueString(i, "summa"), BigDecimal.ZERO);
			total = total.add(sum);
		}

		BigDecimal payment = new BigDecimal(summa);

		if(mode == PAYMENT_MODE)
		{
			if(total.compareTo(payment) != 0)
				return "Несоответствие вносимой суммы и суммы распределения платежей. Вносимая сумма: " + Utils.formatBigDecimalSumm(payment) + ". " +
						"Распределение: " + Utils.formatBigDecimalSumm(total);
		}
		else
		{
			if(total.compareTo(payment) > 0)
				return "Сумма распределенных средств больше свободных средств супердоговора. Свободные средства: " + Utils.formatBigDecimalSumm(payment) + ". " +
						"Распределение: " + Utils.formatBigDecimalSumm(total);
		}

		return "ok";
	}

}
