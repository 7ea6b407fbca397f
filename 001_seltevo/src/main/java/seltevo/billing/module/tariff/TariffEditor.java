package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Editor of one tariff plan binding of a contract: plan, position, period and comment. The id set
 * with setID is the binding's id, or "new" for a new binding. Subclasses say whether a module
 * selector narrows the plan list and add their own parameters to every request.
 */
public abstract class TariffEditor
	extends BGPanel
{
	private JLabel moduleLabel = new JLabel( "Модуль:" );
	private BGComboBox moduleCombo = new BGComboBox();
	private BGComboBox planCombo = new BGComboBox();
	private JCheckBox showUsedOnlyFlag = new JCheckBox( "Только используемые" );
	private JCheckBox useFilterFlag = new JCheckBox( "Фильтр по договору" );
	private IntTextField posField = new IntTextField();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private JTextField commentField = new JTextField();
	private BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();

	/**
	 * Whether the plan list is narrowed by a module chosen in the editor.
	 */
	protected abstract boolean needModuleBox();

	/**
	 * Adds the subclass's own parameters to a request of this editor.
	 */
	protected abstract void addParamsToRequest( Request request );

	public TariffEditor()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );
		setBorder( new BGTitleBorder( " Редактор " ) );

		showUsedOnlyFlag.setSelected( true );
		useFilterFlag.setSelected( true );
		posField.setMinValue( 0L );
		posField.setMaxValue( 1000L );

		ActionListener reload = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				loadPlans( getSelectedPlan() );
			}
		};
		showUsedOnlyFlag.addActionListener( reload );
		useFilterFlag.addActionListener( reload );
		moduleCombo.addActionListener( reload );

		add( showUsedOnlyFlag, new GridBagConstraints( 0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( useFilterFlag, new GridBagConstraints( 2, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

		add( moduleLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( moduleCombo, new GridBagConstraints( 1, 1, 5, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( new JLabel( "Тариф:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( planCombo, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( new JLabel( "Поз.:" ), new GridBagConstraints( 2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( posField, new GridBagConstraints( 3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 30, 0 ) );
		add( period, new GridBagConstraints( 4, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( commentField, new GridBagConstraints( 1, 3, 5, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( okCancel, new GridBagConstraints( 0, 4, 6, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		okCancel.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( "ok".equals( e.getActionCommand() ) )
				{
					save();
				}
				else
				{
					setVisible( false );
				}
			}
		} );
	}

	@Override
	public void init( JFrame frame, String module, int mid )
	{
		super.init( frame, module, mid );

		// The module selector is filled once: "all modules" (-1, no filter) and the modules of the
		// billing.
		boolean moduleBox = needModuleBox();
		moduleCombo.setVisible( moduleBox );
		moduleLabel.setVisible( moduleBox );
		if( moduleBox && moduleCombo.getItemCount() == 0 )
		{
			Request request = new Request();
			request.setModule( "service" );
			request.setAction( "GetModules" );
			Document doc = getDocument( request );
			fl = true;
			moduleCombo.addItem( new ComboBoxItem<String>( "-1", "Все модули" ) );
			if( ClientUtils.checkStatus( this, doc ) )
			{
				for( Element row : XMLUtils.selectElements( doc, "//table/data/row" ) )
				{
					moduleCombo.addItem( new ComboBoxItem<String>( row.getAttribute( "f0" ), row.getAttribute( "f1" ) ) );
				}
			}
			fl = false;
		}
	}

	/**
	 * Loads the binding given by id (or prepares a new one) and the list of plans to choose from.
	 */
	@Override
	public void setData()
	{
		Request request = newRequest( "ContractTariffPlan" );
		Document doc = getDocument( request );
		if( !ClientUtils.checkStatus( this, doc ) )
		{
			return;
		}

		Element plan = XMLUtils.getElement( doc, "tariffPlan" );
		String tpid = null;
		fl = true;
		if( plan != null && !"new".equals( id ) )
		{
			tpid = plan.getAttribute( "tpid" );
			period.setDateString1( plan.getAttribute( "date1" ) );
			period.setDateString2( plan.getAttribute( "date2" ) );
			posField.setText( plan.getAttribute( "pos" ) );
			commentField.setText( plan.getAttribute( "comment" ) );
		}
		else
		{
			period.setDateCalendar1( new GregorianCalendar() );
			period.setDateString2( "" );
			posField.setText( "0" );
			commentField.setText( "" );
		}
		ClientUtils.buildComboBox( planCombo, XMLUtils.getElement( doc, "tariffPlans" ), tpid == null ? "" : tpid );
		fl = false;
	}

	private Request newRequest( String action )
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( action );
		request.setContractID( cid );
		request.setAttribute( "id", id );
		addFilterParams( request );
		addParamsToRequest( request );
		return request;
	}

	private String getSelectedPlan()
	{
		Object item = planCombo.getSelectedItem();
		return item instanceof ComboBoxItem ? String.valueOf( ((ComboBoxItem<?>)item).getObject() ) : "";
	}

	/**
	 * Reloads the plan list for the current filters, keeping the plan that was chosen.
	 */
	private void loadPlans( String selected )
	{
		if( fl || id == null )
		{
			return;
		}
		Request request = newRequest( "ContractTariffPlan" );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			fl = true;
			ClientUtils.buildComboBox( planCombo, XMLUtils.getElement( doc, "tariffPlans" ), selected );
			fl = false;
		}
	}

	private void addFilterParams( Request request )
	{
		request.setAttribute( "showUsed", showUsedOnlyFlag.isSelected() ? 1 : 0 );
		request.setAttribute( "useFilter", useFilterFlag.isSelected() ? 1 : 0 );
		// The plan list is narrowed by the chosen module, or by the editor's own module when there
		// is no selector.
		request.setAttribute( "mid", needModuleBox() ? Utils.parseInt( ClientUtils.getIDFromComboBox( moduleCombo ), -1 ) : mid );
	}

	private void save()
	{
		String tpid = getSelectedPlan();
		if( Utils.parseInt( tpid, 0 ) <= 0 )
		{
			JOptionPane.showMessageDialog( this, "Выберите тариф", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
			return;
		}

		Request request = newRequest( "UpdateContractTariffPlan" );
		request.setAttribute( "tpid", tpid );
		String pos = posField.getText().trim();
		request.setAttribute( "pos", pos.length() > 0 ? pos : "0" );
		request.setAttribute( "date1", period.getDateString1() );
		request.setAttribute( "date2", period.getDateString2() );
		request.setAttribute( "comment", commentField.getText().trim() );

		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			setVisible( false );
			// The list this editor belongs to is reloaded, then the contract tree.
			BGPanel owner = (BGPanel)SwingUtilities.getAncestorOfClass( BGPanel.class, this );
			if( owner != null )
			{
				owner.setData();
			}
			EventBus.publish( new UpdateContractTreeEvent( mid, cid ) );
		}
	}
}
