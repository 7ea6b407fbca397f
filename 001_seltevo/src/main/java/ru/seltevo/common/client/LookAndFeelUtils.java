package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Sets the look and feel of the client. Only the look and feels of the Java runtime are used; for
 * Metal the theme is "OceanTheme" or "DefaultMetalTheme".
 */
public class LookAndFeelUtils
{
	private static final Logger logger = Logger.getLogger( LookAndFeelUtils.class );

	private static final String OCEAN = "OceanTheme";

	/** Height of buttons and one-line controls in the current look and feel. */
	public static final Height BUTTON_HEIGHT = new Height();

	/** Points added to every font of the look and feel (negative makes them smaller). */
	private static int fontDelta = 0;

	/**
	 * Sets the look and feel of the class named laf and, for Metal, the theme, then updates the
	 * open windows. Metal is used when laf is empty or is not one of the runtime's look and feels.
	 */
	public static void setTheme( String laf, String theme )
	{
		LookAndFeel lf = null;
		for( UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() )
		{
			if( laf != null && info.getClassName().equals( laf.trim() ) )
			{
				lf = Utils.newInstance( info.getClassName(), LookAndFeel.class );
			}
		}
		if( lf == null )
		{
			lf = new MetalLookAndFeel();
		}
		if( lf instanceof MetalLookAndFeel )
		{
			MetalLookAndFeel.setCurrentTheme( OCEAN.equals( theme ) ? new OceanTheme() : new DefaultMetalTheme() );
		}
		try
		{
			UIManager.setLookAndFeel( lf );
		}
		catch( Exception e )
		{
			logger.error( "Can't set look and feel " + laf, e );
			return;
		}
		applyFontDelta();
		BUTTON_HEIGHT.reset();
		for( Window window : Window.getWindows() )
		{
			SwingUtilities.updateComponentTreeUI( window );
		}
	}

	/**
	 * Changes every font of the look and feel by delta points (-2 makes them 2 points smaller);
	 * kept for look and feels set later.
	 */
	public static void minFontSize( int delta )
	{
		fontDelta = delta;
		applyFontDelta();
		BUTTON_HEIGHT.reset();
	}

	private static void applyFontDelta()
	{
		if( fontDelta == 0 )
		{
			return;
		}
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		for( Object key : new ArrayList<Object>( defaults.keySet() ) )
		{
			Object value = defaults.get( key );
			if( value instanceof Font )
			{
				Font font = (Font)value;
				float size = Math.max( 1, font.getSize2D() + fontDelta );
				defaults.put( key, new FontUIResource( font.deriveFont( size ) ) );
			}
		}
	}

	/** The look and feel in use and its Metal theme ("OceanTheme" or "DefaultMetalTheme"). */
	public static LookAndFeelTheme getCurrent()
	{
		LookAndFeel lf = UIManager.getLookAndFeel();
		String themeName = null;
		if( lf instanceof MetalLookAndFeel )
		{
			themeName = MetalLookAndFeel.getCurrentTheme() instanceof OceanTheme ? OCEAN : DefaultMetalTheme.class.getSimpleName();
		}
		return new LookAndFeelTheme( lf != null ? lf.getClass() : MetalLookAndFeel.class, themeName );
	}

	/**
	 * Updates the component's look when the look and feel changes, also while it is not shown.
	 * The component is held weakly.
	 */
	public static void updateOnChangeLookAndFeel( Component component )
	{
		final WeakReference<Component> ref = new WeakReference<Component>( component );
		UIManager.addPropertyChangeListener( new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent evt )
			{
				if( !"lookAndFeel".equals( evt.getPropertyName() ) )
				{
					return;
				}
				Component c = ref.get();
				if( c == null )
				{
					UIManager.removePropertyChangeListener( this );
				}
				else
				{
					SwingUtilities.updateComponentTreeUI( c );
				}
			}
		} );
	}

	public static class LookAndFeelTheme
	{
		private final Class<?> lafClass;
		private final String themeName;

		public LookAndFeelTheme( Class<?> lafClass, String themeName )
		{
			this.lafClass = lafClass;
			this.themeName = themeName;
		}

		public Class<?> getLafClass()
		{
			return lafClass;
		}

		/** null for look and feels without themes. */
		public String getThemeName()
		{
			return themeName;
		}
	}

	/** A height measured from a button of the current look and feel, measured again after a change. */
	public static class Height
	{
		private int height = 0;

		public synchronized int get()
		{
			if( height == 0 )
			{
				height = new JButton( "Ok" ).getPreferredSize().height;
			}
			return height;
		}

		synchronized void reset()
		{
			height = 0;
		}
	}
}
