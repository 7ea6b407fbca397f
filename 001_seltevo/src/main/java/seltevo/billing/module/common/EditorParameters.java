package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * Tab with the user's own client settings: look and feel, its theme, the smallest font size and the
 * keys that add, edit and delete records in every tab. The values are kept in the user's settings
 * file and are read when the client starts.
 */
public class EditorParameters
	extends BGTabPanel
{
	private static final String LAF = LookAndFeelUtils.class.getName() + ".laf";
	private static final String LAF_THEME = LookAndFeelUtils.class.getName() + ".lafTheme";
	private static final String MIN_FONT = LookAndFeelUtils.class.getName() + ".minfont";
	private static final String[] HOT_KEYS = { "hotkey.global.add", "hotkey.global.edit", "hotkey.global.delete" };
	private static final String[] HOT_KEY_TITLES = { "Добавить запись:", "Изменить запись:", "Удалить запись:" };

	private final JComboBox laf = new JComboBox();
	private final JTextField lafTheme = new JTextField( 20 );
	private final JTextField minFont = new JTextField( 5 );
	private final JTextField[] hotKeys = { new JTextField( 15 ), new JTextField( 15 ), new JTextField( 15 ) };

	public EditorParameters( JFrame frame, String title )
	{
		super( "parameters", title );
		parentFrame = frame;

		laf.addItem( new ComboBoxItem<String>( "", "по умолчанию" ) );
		for( UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() )
		{
			laf.addItem( new ComboBoxItem<String>( info.getClassName(), info.getName() ) );
		}

		JPanel form = new JPanel( new GridBagLayout() );
		form.setBorder( new BGTitleBorder( " Настройки клиента " ) );
		int row = 0;
		addRow( form, row++, "Вид:", laf );
		addRow( form, row++, "Тема:", lafTheme );
		addRow( form, row++, "Уменьшение шрифта:", minFont );
		for( int i = 0; i < HOT_KEYS.length; i++ )
		{
			addRow( form, row++, HOT_KEY_TITLES[i], hotKeys[i] );
		}
		form.add( new JLabel( "Клавиши записываются как \"alt N\", \"ctrl shift E\". Изменения вступают в силу после перезапуска клиента." ),
				  new GridBagConstraints( 0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
										  new Insets( 10, 5, 5, 5 ), 0, 0 ) );

		BGButtonPanel buttons = new BGButtonPanel( BGButtonPanel.RESET, BGButtonPanel.GLUE, BGButtonPanel.OK, BGButtonPanel.CLOSE );
		buttons.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				String command = e.getActionCommand();
				if( "ok".equals( command ) )
				{
					save();
				}
				else if( "reset".equals( command ) )
				{
					setData();
				}
				else if( "close".equals( command ) )
				{
					ShellFrame.getFrame().getTabbedPane().removeTab( EditorParameters.this );
				}
			}
		} );

		setLayout( new GridBagLayout() );
		add( form, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
										   new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( Box.createVerticalGlue(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
															   GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( buttons, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
											  new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		setData();
	}

	private static void addRow( JPanel form, int row, String title, Component field )
	{
		form.add( new JLabel( title ), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
															   GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		form.add( field, new GridBagConstraints( 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
												 GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
	}

	/**
	 * Fills the fields from the user's settings.
	 */
	@Override
	public void setData()
	{
		ClientSetup.Config config = setup.getUserConfig();
		String current = config.get( LAF, "" );
		laf.setSelectedIndex( 0 );
		for( int i = 0; i < laf.getItemCount(); i++ )
		{
			if( current.equals( ((ComboBoxItem<?>)laf.getItemAt( i )).getObject() ) )
			{
				laf.setSelectedIndex( i );
			}
		}
		lafTheme.setText( config.get( LAF_THEME, "" ) );
		minFont.setText( config.get( MIN_FONT, "" ) );
		for( int i = 0; i < HOT_KEYS.length; i++ )
		{
			hotKeys[i].setText( config.get( HOT_KEYS[i], "" ) );
		}
	}

	private void save()
	{
		if( Utils.notBlankString( minFont.getText() ) && Utils.parseInt( minFont.getText().trim(), -1 ) < 0 )
		{
			JOptionPane.showMessageDialog( this, "Уменьшение шрифта - целое число от 0", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		for( int i = 0; i < HOT_KEYS.length; i++ )
		{
			String key = hotKeys[i].getText().trim();
			if( key.length() > 0 && KeyStroke.getKeyStroke( key ) == null )
			{
				JOptionPane.showMessageDialog( this, "Неверная клавиша: " + key, "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}
		}

		ClientSetup.Config config = setup.getUserConfig();
		ComboBoxItem<?> item = (ComboBoxItem<?>)laf.getSelectedItem();
		put( config, LAF, item != null ? (String)item.getObject() : "" );
		put( config, LAF_THEME, lafTheme.getText() );
		put( config, MIN_FONT, minFont.getText() );
		for( int i = 0; i < HOT_KEYS.length; i++ )
		{
			put( config, HOT_KEYS[i], hotKeys[i].getText() );
		}
		setup.saveUserConfig();
		JOptionPane.showMessageDialog( this, "Настройки сохранены. Они вступят в силу после перезапуска клиента.",
									   "Сообщение", JOptionPane.INFORMATION_MESSAGE );
	}

	/**
	 * An empty value removes the key, so the configured default applies again.
	 */
	private static void put( ClientSetup.Config config, String key, String value )
	{
		if( value == null || value.trim().length() == 0 )
		{
			config.remove( key );
		}
		else
		{
			config.set( key, value.trim() );
		}
	}
}
