/*
 * Modal dialog that moves a contract's free funds. It fetches the free amount from the server,
 * shows it in a disabled field next to a date picker, and on OK sends a balance transfer request.
 * When id parses to zero or less, it also loads a payment distribution panel. That panel receives
 * every change of the amount and must approve the distribution before the request is sent. setData
 * must run before OK is useful, because it fills the amount and creates the distribution panel.
 * isDoTransfer reports whether setData found anything to transfer.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class BalanceTransferPanel
	extends BGDialog
{
	/**
	 * The contract whose funds are moved, sent as the contract id in both requests.
	 */
	private int cid=-1;

	private BGControlPanelDate date=new BGControlPanelDate();
	private FloatTextField summa=new FloatTextField();

	/**
	 * Created only by setData, when id parses to zero or less and the panel has rows. It stays
	 * null otherwise, and every use checks for null.
	 */
	private PaymentDistributePanel paymentDictributePanel;

	/**
	 * Builds the layout, then sets the size to 500 by 500 after pack and centres the dialog. A
	 * failure while building is only printed, so the dialog may open partly built. No server call
	 * happens here.
	 */
	public BalanceTransferPanel(JFrame frame, String id, int cid)
	{
		super(frame);
		this.id=id;
		this.cid=cid;
		try
		{
			jbInit();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		pack();
		setSize(500, 500);
		moveWindowToCenterScreen();
	}

	private void jbInit()
		throws Exception
	{
		date.setButtonMove(true);
		getContentPane().setLayout(new GridBagLayout());
		// Modal, so showing the dialog blocks the caller until the dialog is closed.
		setModal(true);

		JPanel summaPanel=new JPanel(new GridBagLayout());
		summaPanel.setBorder(new BGTitleBorder(" Сумма "));
		summaPanel.setOpaque(false);

		JPanel datePanel=new JPanel(new GridBagLayout());

		summa.setMinimumSize(new Dimension(110, 24));
		summa.setPreferredSize(new Dimension(110, 24));
		summa.setColumns(10);
		// Disabled, because the amount always comes from the server in setData.
		summa.setEnabled(false);

		BGButtonPanelRestoreOkCancelHelp okPanel=new BGButtonPanelRestoreOkCancelHelp();
		okPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okPanelActionPerformed(e);
			}
		});

		summaPanel.add(summa, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		datePanel.add(summaPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		datePanel.add(date, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		add(datePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// Row 5 sits below the distribution panel that setData adds at row 3. Empty rows take no
		// space in GridBagLayout.
		add(okPanel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				summa.requestFocusInWindow();
			}
		});

		// Forwards every text change, including the setText in setData, to the distribution panel
		// so it always holds the current amount.
		summa.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				updated();
			}

			public void insertUpdate(DocumentEvent e)
			{
				updated();
			}

			public void removeUpdate(DocumentEvent e)
			{
				updated();
			}

			private void updated()
			{
				if(paymentDictributePanel!=null) paymentDictributePanel.summaChanged(summa.getText());
			}
		});
	}

	/**
	 * Starts true, so it reads true before setData runs. setData clears it when there is nothing
	 * to transfer.
	 */
	private boolean doTransfer=true;

	public boolean isDoTransfer()
	{
		return doTransfer;
	}

	/**
	 * Loads the free amount for cid into the field. A value that does not parse to a positive
	 * number, such as "0.00", shows a message and clears doTransfer.
	 */
	public void setData()
	{
		Request request=new Request();
		request.setContractID(cid);
		request.setModule("contract");
		request.setAction("GetContractFreeSumma");

		Document doc=TransferManager.getDocument(request);
		ClientUtils.checkStatus(doc);

		Element free=XMLUtils.selectElement(doc, "//free");
		summa.setText(free.getAttribute("amount"));

		if(Utils.parseBigDecimal(free.getAttribute("amount"), BigDecimal.ZERO).signum()<=0)
		{
			JOptionPane.showMessageDialog(this, "Свободных средств нет!", "Сообщение",
					JOptionPane.ERROR_MESSAGE);
			doTransfer=false;
		}

		// Distribution mode applies only when id parses to zero or less. A positive id skips it,
		// and OK then sends no distribution.
		if(Utils.parseInt(id)<=0)
		{
			paymentDictributePanel=new PaymentDistributePanel(PaymentDistributePanel.DISTRIBUTE_MODE, this);
			paymentDictributePanel.init(frame, "contract", 0);
			paymentDictributePanel.setContractId(cid);
			paymentDictributePanel.setData();
			// With no rows, the panel is discarded, the message says transfers are allowed only
			// from super contracts, and doTransfer is cleared.
			if(paymentDictributePanel.getRowCount()>0)
			{
				add(paymentDictributePanel,
						new GridBagConstraints(0, 3, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

				// Pushed once by hand, because the field was filled before the panel existed and
				// the listener skipped that change.
				paymentDictributePanel.summaChanged(summa.getText());
			} else{
				paymentDictributePanel=null;
				JOptionPane.showMessageDialog(this, "Перенос средств можно осуществлять только с супердоговоров!", "Сообщение",
						JOptionPane.ERROR_MESSAGE);
				doTransfer=false;
			}
		}
	}

	/**
	 * Handles the button panel's commands. reset reloads through setData, ok validates and sends,
	 * cancel closes, and help opens help keyed by this class name.
	 */
	private void okPanelActionPerformed(ActionEvent e)
	{
		String actionCommand=e.getActionCommand();
		if("reset".equals(actionCommand))
		{
			setData();
		} else if("ok".equals(actionCommand))
		{
			// A missing date stops here and keeps the dialog open.
			if(date.getDateCalendar()==null)
			{
				JOptionPane.showMessageDialog(this, "Укажите дату", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Request request=new Request();
			request.setModule("contract");
			request.setAction("ContractBalanceTransfer");
			request.setContractID(cid);
			request.setAttribute("date", date.getDateString());

			// Without a distribution panel, the check counts as passed. Otherwise any result other
			// than "ok" is the text shown to the user.
			String check=paymentDictributePanel!=null ? paymentDictributePanel.checkValidDistribution(summa.getText().trim()) : "ok";
			if(!"ok".equals(check))
			{
				JOptionPane.showMessageDialog(this, check, "Сообщение", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if(paymentDictributePanel!=null)
			{
				request.setAttribute("distribution", paymentDictributePanel.getDistribution());
			}

			// The request carries the contract, the date and, in distribution mode, the
			// distribution; the amount field is not added. The reply status is checked before the
			// dialog is disposed.
			Document doc=TransferManager.getDocument(request);
			ClientUtils.checkStatus(doc);

			this.dispose();
			return;
		} else if("cancel".equals(actionCommand))
		{
			this.dispose();
		} else if("help".equals(actionCommand))
		{
			openHelp(getClass().getName());
		}
	}
}
