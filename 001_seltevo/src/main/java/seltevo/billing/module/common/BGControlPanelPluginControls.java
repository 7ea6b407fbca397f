package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Controls that plugins add to a panel. A plugin declares them as extensions of the point (the
 * panel's class name), one "control" element with a "class" attribute each; the class is a
 * Component with a public constructor taking the owner panel, or none. The invoke methods call the
 * method of the same name on every control that has it (init, setData, beforeAction, doAction);
 * the panel is hidden while there are no controls.
 */
public class BGControlPanelPluginControls
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger( BGControlPanelPluginControls.class );

	private final List<Component> controls = new ArrayList<Component>();

	public BGControlPanelPluginControls( String point, Object owner )
	{
		super( new GridBagLayout() );

		for( BGPlugInElement extension : BGPluginManagerClient.getManager_2().extensionListForPoint( point ) )
		{
			NodeList list = extension.getElement().getElementsByTagName( "control" );
			for( int i = 0; i < list.getLength(); i++ )
			{
				String className = ( (Element)list.item( i ) ).getAttribute( "class" );
				try
				{
					Component control = create( Class.forName( className ), owner );
					add( control, new GridBagConstraints( 0, controls.size(), 1, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
					controls.add( control );
				}
				catch( Exception e )
				{
					// One broken control does not stop the others.
					log.error( "Plugin control " + className + ": " + e.getMessage(), e );
				}
			}
		}

		setVisible( !controls.isEmpty() );
	}

	private static Component create( Class<?> type, Object owner )
		throws Exception
	{
		for( Constructor<?> constructor : type.getConstructors() )
		{
			if( constructor.getParameterTypes().length == 1 && accepts( constructor.getParameterTypes()[0], owner ) )
			{
				return (Component)constructor.newInstance( owner );
			}
		}
		return (Component)type.getConstructor().newInstance();
	}

	private static boolean accepts( Class<?> type, Object value )
	{
		if( value == null )
		{
			return !type.isPrimitive();
		}
		return MethodType.methodType( type ).wrap().returnType().isInstance( value );
	}

	/**
	 * Calls the public method name on control when it has one that takes args; returns its
	 * result, or null when the control has no such method or the call fails.
	 */
	private static Object call( Component control, String name, Object... args )
	{
		for( Method method : control.getClass().getMethods() )
		{
			Class<?>[] types = method.getParameterTypes();
			if( !method.getName().equals( name ) || types.length != args.length )
			{
				continue;
			}
			boolean fits = true;
			for( int i = 0; i < types.length && fits; i++ )
			{
				fits = accepts( types[i], args[i] );
			}
			if( fits )
			{
				try
				{
					return method.invoke( control, args );
				}
				catch( Exception e )
				{
					log.error( "Plugin control " + control.getClass().getName() + "." + name + ": " + e.getMessage(), e );
					return null;
				}
			}
		}
		return null;
	}

	public void invokeInitBGPanel( JFrame frame, String module, int mid )
	{
		for( Component control : controls )
		{
			call( control, "init", frame, module, mid );
		}
	}

	public void invokeSetData()
	{
		for( Component control : controls )
		{
			call( control, "setData" );
		}
	}

	/**
	 * Asks every control before the action; false as soon as one of them answers false.
	 */
	public boolean invokeBeforeAction( String id, String summa )
	{
		for( Component control : controls )
		{
			if( Boolean.FALSE.equals( call( control, "beforeAction", id, summa ) ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells every control that the action is done for the id.
	 */
	public void invokeDoAction( String id, String summa )
	{
		for( Component control : controls )
		{
			call( control, "doAction", id, summa );
		}
	}
}
