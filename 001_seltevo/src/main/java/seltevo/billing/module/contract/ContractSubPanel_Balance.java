/*
 * Shows money figures for one contract over a period aligned to whole months, in five modes picked
 * by toggle buttons: payments, charges, accruals, balance and detailed balance. The mode code held
 * in `button` does three jobs: it picks the server action in refreshData, it names the card shown
 * in the table and sub-table containers, and it is sent as balanceType for reports. Period changes
 * come from periodPanel property events, the month buttons and the quick-period buttons. The
 * button paths all end in setPeriod, which stores the dates and calls refreshData. Payment and
 * charge modes also allow create, edit and delete through editor dialogs, each followed by a
 * refresh. The control panel prints, emails or saves a report built from getRequest.
 */
package seltevo.billing.module.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGControlPanelPeriodNoDay;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.print.HtmlPrinter;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.DecimalRenderer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.model.Period;

/** 
 * Просмотр баланса
 */
public class ContractSubPanel_Balance extends ContractSubPanel
{
	/**
	 * Mode codes. The same strings are the toggle buttons' action commands (set as literals in
	 * jbInit), the card names in both table CardLayouts, and the balanceType sent with reports.
	 */
	private static final String BUTTON_PAYMENT = "0";
	private static final String BUTTON_CHARGE = "1";
	private static final String BUTTON_ACCOUNT = "2";
	private static final String BUTTON_BALANCE = "3";
	private static final String BUTTON_BALANCE_DETAIL = "4";

	/**
	 * Stays true until the first setData call, which sets a default period instead of only
	 * refreshing.
	 */
	private boolean load = true;
	/**
	 * Current mode code. It starts as balance, which matches balanceButton being the initially
	 * selected toggle.
	 */
	private String button = BUTTON_BALANCE;
	/**
	 * Assigned only in setMode. switchModeFilter calls it without a null check, so setMode must
	 * run before any mode button is clicked.
	 */
	private ContractPanel_Parameters paramsPanel;	// для взаимодействия с другими вкладками

	/**
	 * One main table per mode, each placed in tableScroll under its mode code.
	 */
	private BGTable tableAccount = new BGTable();
	private BGTable tableBalance = new BGTable();
	private BGTable tableBalanceDetail = new BGTable();
	private BGTable tablePayment = new BGTable();
	private BGTable tableCharge = new BGTable();
	
	/**
	 * Sub tables exist only for payment, charge and account modes. The two balance modes have no
	 * sub card, so refreshData hides tableSubScroll for them.
	 */
	private BGTable tableSubAccount = new BGTable();
	private BGTable tableSubPayment = new BGTable();
	private BGTable tableSubCharge = new BGTable();
	
	private BGControlPanelPeriodNoDay periodPanel = new BGControlPanelPeriodNoDay();
	/**
	 * Fires the "print", "save" and "email" commands that bGControlPanel_15_actionPerformed
	 * dispatches on.
	 */
	private BGButtonPanel bGControlPanel_15 = new BGButtonPanel(BGButtonPanel.PRINT_M,BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M);
	/**
	 * Switch between the month-button card and the quick-period card. Their commands "M" and "D"
	 * are read back through buttonGroup1 in monthButton_actionPerformed.
	 */
	private JToggleButton monthModeSwitch_m = new JToggleButton();
	private JToggleButton monthModeSwitch_p = new JToggleButton();

	private JButton contract = new JButton();
	private JButton currentMonth = new JButton();
	private JButton currentQuarter = new JButton();
	private JButton currentYear = new JButton();
	private JButton quarter = new JButton();
	private JButton halfYear = new JButton();
	private JButton year = new JButton();
	/**
	 * buttonGroup1 makes the two switches exclusive, and buttonGroup2 does the same for the five
	 * mode toggles.
	 */
	private ButtonGroup buttonGroup1 = new ButtonGroup();
	private ButtonGroup buttonGroup2 = new ButtonGroup();
	private JToggleButton balanceButton = new JToggleButton();
	private JToggleButton accountButton = new JToggleButton();
	private JToggleButton chargeButton = new JToggleButton();
	private JToggleButton paymentButton = new JToggleButton();
	private JToggleButton balanceDetailButton = new JToggleButton();
	private CardLayout tableCardLayout = new CardLayout();
	private CardLayout tableSubCardLayout = new CardLayout();
	
	/**
	 * Set by refreshData after a successful response and cleared at its start. editItem and
	 * deleteItem act on currentTable and return while it is null, which is the case before the
	 * first load.
	 */
	private BGTable currentTable;
	private BGTable currentSubTable;
	
	/**
	 * Card containers whose card names are the mode codes, so show(..., button) selects the
	 * matching table.
	 */
	private JPanel tableScroll = new JPanel(tableCardLayout);
	private JPanel tableSubScroll = new JPanel(tableSubCardLayout);
	private JTextField summaTF = new JTextField();
	private JPanel summaPanel = new JPanel();
	private JPanel monthButtonsPanel = new JPanel();
	private JPanel periodButtonsPanel = new JPanel();
	private JPanel mpButtonsPanel = new JPanel();
	private JPanel monthsPanel = new JPanel(new GridBagLayout());
	/**
	 * Switches mpButtonsPanel between its "month" and "period" cards.
	 */
	private CardLayout cardLayout = new CardLayout();

	/**
	 * Builds the widgets in jbInit, then adds twelve month buttons, then sets each table's column
	 * headers. An exception from jbInit is only printed, so construction continues with whatever
	 * layout was built.
	 */
	public ContractSubPanel_Balance()
	{
		try
		{
			jbInit();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		ActionListener al = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				monthButton_actionPerformed(e);
			}
		};
		
		// установка кнопок с названиями месяцев ///
		int count = 0;
		monthButtonsPanel.setLayout(new GridBagLayout());
		// Calendar.MONTH is zero-based, so +1 would give the current month number and +2 gives the
		// next one. The twelve buttons therefore run from next month round to the current month.
		// For example, in May MONTH is 4 and mm is 6, giving 06..12, a gap, then 01..05.
		int mm = (new GregorianCalendar()).get(Calendar.MONTH) + 2;
		
		for(int i = 1; i < 13; i++)
		{
			// On wrapping past 12, a zero-weight strut cell goes in before January, so count
			// advances twice here and the grid columns stay contiguous. In December mm starts at
			// 13, so the strut comes first.
			if(mm > 12){
				mm = 1;
				// добавляем дополнительную ячейку с Strut для формирования разрыва между периодами								
				monthButtonsPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(count++, 0, 1, 1, 0.0, 1.0
						, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
									
			JButton monthButton = new JButton();
			monthButton.setMargin(new Insets(2, 2, 2, 2));
			// The label is zero-padded, while the action command stays unpadded (for example "6")
			// for Utils.parseInt in monthButton_actionPerformed.
			monthButton.setText(mm < 10 ? "0"+mm : mm+"");
			monthButton.setActionCommand(String.valueOf(mm));
			monthButton.addActionListener(al);
			// The twelfth button is always the current month, and it is shaded gray.
			if ( i == 12)
				monthButton.setBackground(Color.gray);
			
			monthButtonsPanel.add(monthButton, new GridBagConstraints(count++, 0, 1, 1, 1.0, 1.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			mm++;
		}
		/////////////////////////////////////////////
		
		DecimalRenderer decimalRenderer = new DecimalRenderer("###,###,##0.00");
		
		// A single DecimalRenderer with grouping and two decimals is shared by the BigDecimal
		// columns of all eight tables.
		tableAccount.setHeader(rb_name, moduleDoc,"account");
		tableAccount.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		tablePayment.setHeader(rb_name, moduleDoc,"payment");
		tablePayment.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		tableCharge.setHeader(rb_name, moduleDoc,"charge");
		tableCharge.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		// The header key comes from the dbinfo.balance.mode setting, defaulting to
		// "balance_general". refreshData reads the same setting to choose between ContractBalance
		// and ContractBalanceGeneral.
		tableBalance.setHeader(rb_name, moduleDoc,setup.get("dbinfo.balance.mode", "balance_general"));
		tableBalance.setDefaultRenderer(BigDecimal.class, decimalRenderer);
						
		tableBalanceDetail.setHeader(rb_name, moduleDoc,"balance_detail");
		tableBalanceDetail.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		tableSubAccount.setHeader(rb_name, moduleDoc,"sub_account");
		tableSubAccount.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		tableSubPayment.setHeader(rb_name, moduleDoc,"sub_payment");
		tableSubPayment.setDefaultRenderer(BigDecimal.class, decimalRenderer);
		
		tableSubCharge.setHeader(rb_name, moduleDoc,"sub_charge");
		tableSubCharge.setDefaultRenderer(BigDecimal.class, decimalRenderer);
	}

	/**
	 * Creates and lays out all widgets and registers their listeners. The constructor relies on
	 * monthButtonsPanel and the tables being placed here before it fills them.
	 */
	private void jbInit() throws Exception
	{
		// панели		
		JPanel jPanel4 = new JPanel(new GridBagLayout());
		JPanel jPanel14 = new JPanel(new GridBagLayout());
		JPanel jPanel12 = new JPanel(new GridBagLayout());
		//////////////////////////////////

		setLayout(new GridBagLayout());

		ActionListener modeButtonActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				switchModeFilter(e);
			}
		};

		balanceButton.setFont(new Font("Dialog", Font.BOLD, 14));
		// These literal commands equal the BUTTON_* constants. switchModeFilter stores the command
		// directly as the mode, so each pair must stay identical.
		balanceButton.setActionCommand("3");
		balanceButton.setSelected(true);
		balanceButton.setText("Баланс");
		balanceButton.addActionListener(modeButtonActionListener);

		balanceDetailButton.setFont(new Font("Dialog", Font.BOLD, 14));
		balanceDetailButton.setActionCommand("4");
		// This selection does not last: when the group is filled below, balanceButton is added
		// first and already selected, so adding this selected button clears its selection.
		balanceDetailButton.setSelected(true);
		balanceDetailButton.setText("Баланс дет.");
		balanceDetailButton.addActionListener(modeButtonActionListener);
		
		accountButton.setFont(new Font("Dialog", Font.BOLD, 14));
		accountButton.setActionCommand("2");
		accountButton.setText("Наработка");
		accountButton.addActionListener(modeButtonActionListener);
		
		chargeButton.setFont(new Font("Dialog", Font.BOLD, 14));
		chargeButton.setActionCommand("1");
		chargeButton.setText("Расход");
		chargeButton.addActionListener(modeButtonActionListener);

		paymentButton.setFont(new Font("Dialog", Font.BOLD, 14));
		paymentButton.setActionCommand("0");
		paymentButton.setText("Приход");
		paymentButton.addActionListener(modeButtonActionListener);

		periodPanel.setBorder(new BGTitleBorder(" Текущий период "));
		periodPanel.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt){
				// Period edits only trigger a request once module is set and non-empty, and only
				// for the date1 and date2 properties.
				if (module != null && !module.isEmpty()){
					if (evt.getPropertyName().equals("date1") || evt.getPropertyName().equals("date2"))
						refreshData();
				}
			}
		});

		summaPanel.setLayout(new GridBagLayout());

		// Read-only total that refreshData fills from an attribute of the returned table, with
		// "0.00" as the fallback.
		summaTF.setEditable(false);
		summaTF.setText("0.00");
		summaTF.setColumns(10);
		summaTF.setHorizontalAlignment(SwingConstants.CENTER);

		// Only "M" makes monthButton_actionPerformed compute a period. Month buttons are visible
		// only when this switch is chosen.
		monthModeSwitch_m.setActionCommand("M");
		monthModeSwitch_m.setText("М");

		monthModeSwitch_p.setActionCommand("D");
		monthModeSwitch_p.setText("П");

		ActionListener al = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				periodButton_actionPerformed(e);
			}
		};
		
		// установка кнопок быстрого выбора периода ///
		contract.setActionCommand("c");
		// Each quick-period button's action command selects one branch in
		// periodButton_actionPerformed.
		contract.setText("Договор");
		contract.addActionListener(al);
		contract.setToolTipText("Период договора");

		currentMonth.setActionCommand("cM");
		currentMonth.setText("Месяц");
		currentMonth.addActionListener(al);
		currentMonth.setToolTipText("Текущий месяц");

		currentQuarter.setActionCommand("cQ");
		currentQuarter.setText("Квартал");
		currentQuarter.addActionListener(al);
		currentQuarter.setToolTipText("Текущий квартал");

		currentYear.setActionCommand("cY");
		currentYear.setText("Год");
		currentYear.addActionListener(al);
		currentYear.setToolTipText("Текущий год");

		quarter.setActionCommand("q");
		quarter.setText("3 Мес.");
		quarter.addActionListener(al);
		quarter.setToolTipText("Последние 3 месяца");

		halfYear.setActionCommand("hY");
		halfYear.setText("6 Мес.");
		halfYear.addActionListener(al);
		halfYear.setToolTipText("Последние 6 месяцев");

		year.setActionCommand("y");
		year.setText("12 Мес.");
		year.addActionListener(al);
		year.setToolTipText("Последние 12 месяцев");
		//////////////////////////////////////////////////////////////////////////////////////////
		
		periodButtonsPanel.setLayout(new GridBagLayout());
		// The seven quick-period buttons sit in one row with equal weights, so they share the
		// width evenly.
		periodButtonsPanel.add(contract, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		periodButtonsPanel.add(currentMonth, new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		periodButtonsPanel.add(currentQuarter, new GridBagConstraints(2,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		periodButtonsPanel.add(currentYear, new GridBagConstraints(3,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));		
		periodButtonsPanel.add(quarter, new GridBagConstraints(4,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		periodButtonsPanel.add(halfYear, new GridBagConstraints(5,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		periodButtonsPanel.add(year, new GridBagConstraints(6,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		monthsPanel.setBorder(new BGTitleBorder(" Выбор периода "));
		// Grid order is set by gridx, not by the order of the add calls: M switch at 0, P switch
		// at 1, strut at 2, button cards at 3.
		monthsPanel.add(monthModeSwitch_p, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		
		monthsPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		monthsPanel.add(monthModeSwitch_m, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		
		monthsPanel.add(mpButtonsPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));		
				
		// добавление панелей с кнопками в card layout
		mpButtonsPanel.setLayout(cardLayout);
		mpButtonsPanel.add(monthButtonsPanel, "month");
		mpButtonsPanel.add(periodButtonsPanel, "period");
		
		// выбор последней использованной панели
		String monthModeSwitch = setup.getUserConfig().get(
				"ru.seltevo.common.client.month.mode.switch", "period");
		// Restores the last chosen card from user config. Any stored value other than "period"
		// shows the month buttons.
		if (monthModeSwitch.equals("period")) {
			monthModeSwitch_p.setSelected(true);
			cardLayout.show(mpButtonsPanel, "period");
		}
		else {
			monthModeSwitch_m.setSelected(true);
			cardLayout.show(mpButtonsPanel, "month");
		}	
		
		// The top row holds the control panel and the five mode toggles, all with equal horizontal
		// weight.
		jPanel14.add(bGControlPanel_15, new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		jPanel14.add(paymentButton, new GridBagConstraints(1, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		
		jPanel14.add(chargeButton, new GridBagConstraints(2, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		jPanel14.add(accountButton, new GridBagConstraints(3, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		jPanel14.add(balanceButton, new GridBagConstraints(4, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		jPanel14.add(balanceDetailButton, new GridBagConstraints(5, 0, 1, 1, 0.25, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		/////////////////////////////////////////////////////////////////////////////////////////////////////		
		
		jPanel12.add(tableScroll, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.4
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Main table in row 2 and sub table in row 3, both with weight 0.4, so they split extra
		// height evenly while both are visible.
		jPanel12.add(tableSubScroll, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.4
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		summaPanel.add(Box.createGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		summaPanel.add(summaTF, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		summaPanel.add(new JLabel("Сумма: "), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		jPanel4.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
		
		jPanel4.add(monthsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
		
		jPanel12.add(jPanel4, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		jPanel12.add(jPanel14, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		
		// The bottom row puts the funds-transfer button on the left and the total on the right.
		JPanel transferPanel = new JPanel(new GridBagLayout());
		JButton startTransferButton = new JButton("Перенос средств");
		
		transferPanel.add(startTransferButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		
		transferPanel.add(summaPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
		
		startTransferButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				startTransfer();
			}
		});
		
		jPanel12.add(transferPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.add(jPanel12, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		buttonGroup1.add(monthModeSwitch_m);
		buttonGroup1.add(monthModeSwitch_p);
		// One switch was already selected by the config restore, so buttonGroup1.getSelection is
		// never null afterwards. In buttonGroup2, balanceButton keeps the selection because it is
		// added first.
		buttonGroup2.add(balanceButton);
		buttonGroup2.add(balanceDetailButton);
		buttonGroup2.add(accountButton);
		buttonGroup2.add(chargeButton);
		buttonGroup2.add(paymentButton);
		
		// Each switch saves its choice to user config at once, so the restore above reopens the
		// same card next time. It also retitles the border, which starts with the plain title
		// whatever card was restored.
		monthModeSwitch_m.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)	{
				monthModeSwitch_m.setSelected(true);
				((BGTitleBorder)monthsPanel.getBorder()).setTitle(" Выбор периода (месяцы) ");
				cardLayout.show(mpButtonsPanel, "month");							
			
				setup.getUserConfig().set("ru.seltevo.common.client.month.mode.switch", "month");
				setup.saveUserConfig();
			}
		});
		
		monthModeSwitch_p.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)	{
				monthModeSwitch_p.setSelected(true);
				((BGTitleBorder)monthsPanel.getBorder()).setTitle(" Выбор периода ");
				cardLayout.show(mpButtonsPanel, "period");							
				
				setup.getUserConfig().set("ru.seltevo.common.client.month.mode.switch", "period");
				setup.saveUserConfig();
			}
		});		

		bGControlPanel_15.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_15_actionPerformed(e);
			}
		});
		
		// A double-click on a payment or charge row opens the editor for that row. editItem checks
		// the mode again itself.
		tableCharge.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if (e.getClickCount() == 2)
					editItem();
			}
		});
		tablePayment.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if (e.getClickCount() == 2)
					editItem();
			}
		});

		// The balance modes get no sub card. Card names are the mode codes used by refreshData.
		tableScroll.add(new JScrollPane(tableCharge), BUTTON_CHARGE);
		tableSubScroll.add(new JScrollPane(tableSubCharge), BUTTON_CHARGE);
		tableScroll.add(new JScrollPane(tablePayment), BUTTON_PAYMENT);
		tableSubScroll.add(new JScrollPane(tableSubPayment), BUTTON_PAYMENT);
		tableScroll.add(new JScrollPane(tableAccount), BUTTON_ACCOUNT);
		tableSubScroll.add(new JScrollPane(tableSubAccount), BUTTON_ACCOUNT);
		tableScroll.add(new JScrollPane(tableBalance), BUTTON_BALANCE);
		tableScroll.add(new JScrollPane(tableBalanceDetail), BUTTON_BALANCE_DETAIL);
	}

	/**
	 * Builds the report request: action ContractBalanceAll, the current mode as balanceType, and
	 * module, module id and contract id. Dates are formatted dd.MM.yyyy straight from periodPanel
	 * and left out when null. Unlike refreshData, no month alignment is done here and no empty
	 * dates are sent.
	 */
	private Request getRequest()
	{
		String date1 = null;
		String date2 = null;

		Calendar beginDate = periodPanel.getDateCalendar1();
		if (beginDate != null)
			date1 = TimeUtils.format(beginDate.getTime(),"dd.MM.yyyy");
		
		Calendar endDate = periodPanel.getDateCalendar2();
		if (endDate != null)
			date2 = TimeUtils.format(endDate.getTime(),"dd.MM.yyyy");

		Request request = new Request();
		request.setModule(module);
		request.setAction("ContractBalanceAll");
		request.setModuleID(mid);
		request.setContractID(cid);
		request.setAttribute("balanceType", button);

		if (date1 != null)
			request.setAttribute("date1", date1);
		if (date2 != null)
			request.setAttribute("date2", date2);

		return request;
	}

	/**
	 * The output argument is passed to the server as the output format: "html" for printing and
	 * HTML files, "csv" for CSV files. The result is never null.
	 */
	private String getHtml(String output)
	{
		String result = "";

		try
		{
			Request request = getRequest();
			request.setAttribute("contentType", "html");
			request.setAttribute("output", output);

			String response = getString(request);

			// A null response turns into an error text that is printed or saved as the report. An
			// exception gives the same error text.
			result = response != null ? response : "Ошибка генерации отчета!";
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = "Ошибка генерации отчета!";
		}

		return result;
	}

	private void bGControlPanel_15_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();

		// Commands other than print, email and save are ignored.
		if ("print".equals(actionCommand))
		{
			new HtmlPrinter(getHtml("html"), 800, 300);
		}
		else if ("email".equals(actionCommand))
		{
			// A null return means the dialog was cancelled, and then nothing is sent.
			String email = JOptionPane.showInputDialog(parentFrame, "Введите EMail", "Отправка отчета", JOptionPane.QUESTION_MESSAGE);
			if (email != null)
			{
				Request request = getRequest();

				request.setAttribute("contentType", "html");
				request.setAttribute("email", email);
				// show_all is added only for the emailed report.
				request.setAttribute("show_all", "1");

				// The confirmation appears only when the response status check passes.
				if (ClientUtils.checkStatus(parentFrame, getDocument(request)))
				{
					JOptionPane.showMessageDialog(getParentFrame(), "Отчет отправлен", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else if ("save".equals(actionCommand))
		{
			JFileChooser fc = new JFileChooser();
			// Only the three filters below are offered. The identity of the chosen filter picks
			// the format and, for CSV, the charset used to encode the same CSV text. If none
			// matches, nothing is written.
			fc.setAcceptAllFileFilterUsed(false);
			
			BGFileFilter ffcsvU = new BGFileFilter("csv","CSV File (utf-8)");
			BGFileFilter ffcsvW = new BGFileFilter("csv","CSV File (cp1251)");
			BGFileFilter ffhtm = new BGFileFilter("html|htm","HTML File");
			fc.addChoosableFileFilter(ffcsvU);
			fc.addChoosableFileFilter(ffcsvW);
			fc.addChoosableFileFilter(ffhtm);
			
			if (fc.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION)
			{
				try
				{
					FileFilter ff = fc.getFileFilter();
					if(ff == ffhtm)
						ClientUtils.saveHtmlFile(getHtml("html"), fc.getSelectedFile());
					else if(ff == ffcsvU)
						ClientUtils.saveBinaryFile(getHtml("csv").getBytes("utf-8"), fc.getSelectedFile(), ".csv");
					else if(ff == ffcsvW)
						ClientUtils.saveBinaryFile(getHtml("csv").getBytes("cp1251"), fc.getSelectedFile(), ".csv");
				}
				catch (Exception ex) {
					// Save failures are only printed; the user sees no message.
					ex.printStackTrace();
				}
			}
		}
	}

	// установка периода из вне
	public void setPeriod(Calendar date1, Calendar date2) 
	{
		// The panel receives clones, so callers may keep changing their calendars afterwards.
		// refreshData runs once both dates are set.
		periodPanel.setDateCalendar1((Calendar)date1.clone());
		periodPanel.setDateCalendar2((Calendar)date2.clone());
		// вызываем метод установки данных
		refreshData();
	}
	
	/**
	 * Запуск процесса переноса средств между договорами
	 */
	private void startTransfer(){
		// The dialog is shown only when isDoTransfer is true after setData. The data is refreshed
		// either way.
		BalanceTransferPanel transfer = new BalanceTransferPanel(parentFrame, "new", cid);
		transfer.setTitle("Перенос свободных средств");
		transfer.setData();
		if (transfer.isDoTransfer())
			transfer.setVisible(true);
		refreshData();
	}

	/**
	 * Создание нового платежа/расхода
	 */
	public void newItem()
	{
		// The call continues only when button is a substring of "01". Among the mode codes, that
		// means payment ("0") or charge ("1").
		if (button == null || "01".indexOf(button) < 0)
			return;
		
		// "new" is passed in place of a row id. The editor mode, 0 or 1, follows the current mode
		// code.
		PaymentAndChargeEditor editor = new PaymentAndChargeEditor(parentFrame, "new", cid);
		if ("0".equals(button)){
			editor.setTitle("Редактор приходов");
			editor.setMode(0); //выставляем режим добавления прихода
		}
		else if ("1".equals(button))
		{
			editor.setTitle("Редактор расходов");
			editor.setMode(1); //выставляем режим добавления расхода
		}
		editor.setData();
		editor.setVisible(true);
		refreshData();
	}

	/**
	 * Изменение платежа/расхода
	 */
	public void editItem() 
	{
		if (button == null || "01".indexOf(button) < 0)
			return;
		
		if (currentTable == null)
			return;
		
		// A null id ends the call without opening anything.
		String id = ClientUtils.getRowID(this, currentTable, "Выберите строку для редактирования");
		if (id == null)
			return;
		
		// This value is treated as an edit flag: null or "1" marks the row as not editable, and
		// only a message is shown.
		String edit = ClientUtils.getRowID(this, currentTable, "", "1");
		if(edit == null || "1".equals(edit))
			JOptionPane.showMessageDialog(this, "Эта строка не редактируемая", "Сообщение", JOptionPane.ERROR_MESSAGE);
		else{
			// Opens the editor on the selected row id, and the data is refreshed after setVisible
			// returns.
			PaymentAndChargeEditor editor = new PaymentAndChargeEditor(parentFrame, id, cid);
			if ("0".equals(button)){
				editor.setTitle("Редактор приходов");
				editor.setMode(0); //выставляем режим редактирования приходов
			}
			else if ("1".equals(button))
			{
				editor.setTitle("Редактор расходов");
				editor.setMode(1); //выставляем режим редактирования расходов
			}
			editor.setData();
			editor.setVisible(true);
			refreshData();
		}
	}

	/**
	 * Удаление платежа/расхода
	 */
	public void deleteItem() 
	{
		if (button == null || "01".indexOf(button) < 0)
			return;
		
		if (currentTable == null)
			return;
		
		BGTable t = currentTable;
		// Uses the same id lookup and edit-flag check as editItem.
		String id = ClientUtils.getRowID(this, t, "Выберите платеж для удаления");
		if (id == null)
			return;
		
		String edit = ClientUtils.getRowID(this, t, "", "1");
		if(edit == null || "1".equals(edit))
			JOptionPane.showMessageDialog(this, "Эту строку нельзя удалить", "Сообщение", JOptionPane.ERROR_MESSAGE);
		else {
			// The delete action follows the mode: DeleteContractPayment for "0",
			// DeleteContractCharge for "1".
			if (JOptionPane.showConfirmDialog(parentFrame, "Вы уверены, что хотите удалить этот приход/расход?", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				Request request = new Request();
				request.setModule(module);
				if (BUTTON_PAYMENT.equals(button))
					request.setAction("DeleteContractPayment");
				if (BUTTON_CHARGE.equals(button))
					request.setAction("DeleteContractCharge");
				
				request.setContractID(cid);
				request.setAttribute("id", id);
				
				ClientUtils.checkStatus(this, getDocument(request));
				// The tree-update event is published whatever checkStatus returned.
				EventBus.publish(new UpdateContractTreeEvent(mid, cid));
			}
			// Runs whether or not the user confirmed the deletion.
			refreshData();
		}
	}	

	/**
	 * Stores the clicked toggle's command as the new mode and tells paramsPanel. Tables and cards
	 * change only on the next refreshData.
	 */
	private void switchModeFilter(ActionEvent e) 
	{
		button = e.getActionCommand();
		
		// Each of the five mode codes makes this true, so the total is shown in every mode.
		summaPanel.setVisible(
				BUTTON_PAYMENT.equals(button) || BUTTON_CHARGE.equals(button) ||
				BUTTON_ACCOUNT.equals(button) || BUTTON_BALANCE.equals(button) || BUTTON_BALANCE_DETAIL.equals(button));
		
		paramsPanel.balanceModeChanged(button);
	}
	
	// метод обновления данных
	private void refreshData(){
		// Picks the action by mode. The balance mode reads the dbinfo.balance.mode setting, and
		// only the value "balance" selects ContractBalance.
		Request request = new Request();
		request.setModule(module);
		if(BUTTON_PAYMENT.equals(button))
			request.setAction("ContractPayments");
		else if(BUTTON_CHARGE.equals(button))
			request.setAction("ContractCharges");
		else if(BUTTON_ACCOUNT.equals(button))
			request.setAction("ContractAccounts");
		else if(BUTTON_BALANCE.equals(button)) {
			if ("balance".equals(setup.get("dbinfo.balance.mode", "balance_general")))
				request.setAction("ContractBalance");
			else
				request.setAction("ContractBalanceGeneral");
		}
		else if(BUTTON_BALANCE_DETAIL.equals(button)) {
			request.setAction("ContractBalanceDetail");
		}
		request.setContractID(cid);
		
		Calendar cd1 = periodPanel.getDateCalendar1();
		Calendar cd2 = periodPanel.getDateCalendar2();
		
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		
		if (cd1 != null){
			// The start moves to day 1 and the end to the last day of its month, so whole months
			// are requested. For example, 15.03 to 10.05 becomes 01.03 to 31.05, and
			// getActualMaximum gives 29 for a leap February. A null date is sent as an empty
			// string.
			cd1.set(Calendar.DAY_OF_MONTH, 1);
			request.setAttribute("date1",df.format(cd1.getTime()));
		} else
			request.setAttribute("date1","");
		
		if (cd2 != null){
			cd2.set(Calendar.DAY_OF_MONTH, cd2.getActualMaximum(Calendar.DAY_OF_MONTH));
			request.setAttribute("date2",df.format(cd2.getTime()));
		} else
			request.setAttribute("date2","");
		
		Document doc = getDocument(request);
		// If the status check fails, nothing below runs and the tables, total and current-table
		// fields keep their previous state.
		if(ClientUtils.checkStatus(this, doc))
		{
			// The fields are reset first, so the balance branches leave currentSubTable null and
			// the sub area gets hidden.
			currentTable = null;
			currentSubTable = null;
			
			if(BUTTON_PAYMENT.equals(button))
			{
				// The first "table" node feeds the main table and "sub_table" feeds the sub table.
				// The total is the table's summa attribute, or "0.00" if it is missing.
				final Node tableNode = XMLUtils.selectNode(doc, "//table");
				tablePayment.updateData(tableNode);
				tableSubPayment.updateData(XMLUtils.selectElement(doc, "//sub_table"));
				
				summaTF.setText(XMLUtils.getAttribute((Element) tableNode, "summa", "0.00"));
				
				currentTable = tablePayment;
				currentSubTable = tableSubPayment;
			}
			else if(BUTTON_CHARGE.equals(button))
			{
				final Node tableNode = XMLUtils.selectNode(doc, "//table");
				tableCharge.updateData(tableNode);
				tableSubCharge.updateData(XMLUtils.selectElement(doc, "//sub_table"));
				
				summaTF.setText(XMLUtils.getAttribute((Element) tableNode, "summa", "0.00"));
				
				currentTable = tableCharge;
				currentSubTable = tableSubCharge;
			}
			else if(BUTTON_ACCOUNT.equals(button))
			{
				final Node tableNode = XMLUtils.selectNode(doc, "//table");
				tableAccount.updateData(tableNode);
				tableSubAccount.updateData(XMLUtils.selectElement(doc, "//sub_table"));
				
				summaTF.setText(XMLUtils.getAttribute((Element) tableNode, "summa", "0.00"));
				
				currentTable = tableAccount;
				currentSubTable = tableSubAccount;
			}
			else if(BUTTON_BALANCE.equals(button))
			{
				final Node tableNode = XMLUtils.selectNode(doc, "//table");
				tableBalance.updateData(tableNode);
				currentTable = tableBalance;
				
				// The plain balance mode takes its total from summa5 rather than summa.
				summaTF.setText(XMLUtils.getAttribute((Element) tableNode, "summa5", "0.00"));
			} 
			else if(BUTTON_BALANCE_DETAIL.equals(button))
			{
				final Node tableNode = XMLUtils.selectNode(doc, "//table");
				tableBalanceDetail.updateData(tableNode);
				currentTable = tableBalanceDetail;
				
				summaTF.setText(XMLUtils.getAttribute((Element) tableNode, "summa", "0.00"));
			}
			
			// Shows the main card whose name equals the mode code.
			tableCardLayout.show(tableScroll, button);
			
			if (currentSubTable != null) {
				tableSubCardLayout.show(tableSubScroll, button);
				// The sub table is visible only when it received at least one row.
				tableSubScroll.setVisible(currentSubTable.getRowCount() > 0);
			} else {
				tableSubScroll.setVisible(false);
			}
		}
	}
	
	
	/**
	 * Maps a month number to that month within the last twelve months. The start is the 1st of
	 * month m, moved back a year if it lies after now. The end is the start plus one month minus
	 * one day. For example, on 10 March, m=5 gives 1 May, which is after now, so the period is May
	 * of the previous year.
	 */
	private void monthButton_actionPerformed(ActionEvent e){
		Calendar nowDate = new GregorianCalendar();
				
		// The month cards are visible only in "M" mode, and no other mode computes a period.
		String mode = buttonGroup1.getSelection().getActionCommand();
		int m = Utils.parseInt(e.getActionCommand(), 0);
		
		if("M".equals(mode)){
			Calendar date1 = (Calendar) nowDate.clone();
			// The day is set to 1 before the month so that a day such as 31 cannot roll into the
			// following month when m has fewer days.
			date1.set(Calendar.DATE, 1); //первый день
			date1.set(Calendar.MONTH, (m-1)); //выставляем месяц, выбранный пользователем
			
			if (date1.after(nowDate))
				date1.add(Calendar.YEAR, -1);
			
			Calendar date2 = (Calendar) date1.clone();
			date2.add(Calendar.MONTH, 1);
			date2.add(Calendar.DATE, -1);
			
			setPeriod(date1, date2);
		}
	}
	
	private void periodButton_actionPerformed(ActionEvent e){
		Calendar nowDate = new GregorianCalendar();
		
		// Every branch starts from the 1st of the current month and ends today, unless the branch
		// changes one of them.
		Calendar date = (Calendar) nowDate.clone();
		date.set(Calendar.DAY_OF_MONTH, 1);
		
		String comand = e.getActionCommand();
		// обработка нажатия кнопок быстрого выбора периода
		if(comand.equals("c"))
		{	
			// Walks up the parents to find the enclosing ContractPanel_Parameters. Its contract
			// period gives the start, and its end date (if set) replaces today. If no such parent
			// exists, the current month is used.
			Container container = getParent();
			while (container != null) {
				if (container instanceof ContractPanel_Parameters)
					break;
				container = container.getParent();
			}
			if (container != null && (container instanceof ContractPanel_Parameters)) {	
				ContractPanel_Parameters panel_Parameters = ((ContractPanel_Parameters) container);
				Period period = panel_Parameters.getContractPeriod();
				
				date.setTime(period.getFromDate());
				if (period.getToDate() != null)
					nowDate.setTime(period.getToDate());
			}			
		} else if (comand.equals("cM")) {
		} else if (comand.equals("cQ")) {
			// Quarter start by zero-based month: for example, August (7) falls in 6..8 and becomes
			// July.
			final int m = date.get(Calendar.MONTH);
			
			if (m <= 2){
				date.set(Calendar.MONTH, Calendar.JANUARY);
			} else if (m > 2 && m <= 5){
				date.set(Calendar.MONTH, Calendar.APRIL);
			} else if (m > 5 && m <= 8){
				date.set(Calendar.MONTH, Calendar.JULY);
			} else if (m > 8 && m <= 11){
				date.set(Calendar.MONTH, Calendar.OCTOBER);
			} 
		} else if (comand.equals("cY")) {
			date.set(Calendar.MONTH, Calendar.JANUARY);
		} else if (comand.equals("q")) {
			// The negative month is normalised by the lenient Calendar. For example, February (1)
			// minus 3 is -2, which is November of the previous year. "hY" and "y" work the same
			// way with 6 and 12.
			date.set(Calendar.MONTH, (date.get(Calendar.MONTH)-3));
		} else if (comand.equals("hY")) {
			date.set(Calendar.MONTH, (date.get(Calendar.MONTH)-6));
		} else if (comand.equals("y")) {
			date.set(Calendar.MONTH, (date.get(Calendar.MONTH)-12));
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (date.after(nowDate))
			date.add(Calendar.YEAR, -1);
			
		// A start after the end moves back one year; only the contract branch can produce that,
		// since every other start is a month's 1st not after today. setPeriod then loads data, and
		// refreshData widens the dates to whole months.
		setPeriod(date, nowDate);
	}
			
	/**
	 * The first call sets the period from the 1st of the current month to today, which loads the
	 * data. Later calls only refresh.
	 */
	public void setData()
	{
		if (load)
		{
			Calendar date1 = new GregorianCalendar();
			date1.set(Calendar.DAY_OF_MONTH, 1);
			final Calendar date2 = new GregorianCalendar();
			
			setPeriod(date1, date2);
			
			load = false;
		}
		else
			refreshData();
	}

	/**
	 * Always stores paramsPanel. A null mode stops there, and nothing is loaded or selected.
	 */
	public void setMode(String mode, ContractPanel_Parameters paramsPanel)
	{
		this.paramsPanel = paramsPanel;
		
		if (mode != null)
		{
			button = mode;
			// Each toggle is set to whether it matches the mode, so the matching one becomes
			// buttonGroup2's selection.
			chargeButton.setSelected(BUTTON_CHARGE.equals(mode));
			accountButton.setSelected(BUTTON_ACCOUNT.equals(mode));
			balanceButton.setSelected(BUTTON_BALANCE.equals(mode));
			balanceDetailButton.setSelected(BUTTON_BALANCE_DETAIL.equals(mode));
			paymentButton.setSelected(BUTTON_PAYMENT.equals(mode));
			summaPanel.setVisible(
					BUTTON_PAYMENT.equals(button) || BUTTON_CHARGE.equals(button) ||
					BUTTON_ACCOUNT.equals(button) || BUTTON_BALANCE.equals(button) || BUTTON_BALANCE_DETAIL.equals(button));
			
			// refreshData runs after setData whichever branch setData took.
			setData();
			
			refreshData();
		}
	}
}
