package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * A list answer of the server: the element result in namespace http://common.seltevo.ru, its
 * attributes, and the items under its data element. Items carry xsi:type, so they are bound to
 * the item class given to the JAXB context together with Result.
 */
@XmlRootElement(name = "result", namespace = "http://common.seltevo.ru")
@XmlAccessorType(XmlAccessType.FIELD)
public class Result<T>
{
	@XmlElementWrapper(name = "data")
	@XmlElement(name = "item")
	private List<T> list = new ArrayList<T>();

	@XmlAnyAttribute
	private Map<QName, String> attributes = new HashMap<QName, String>();

	public Result()
	{
	}

	public List<T> getList()
	{
		return list;
	}

	/**
	 * Value of an attribute of the result element, or null when it is absent.
	 */
	public <V> V getAttribute( String name, Class<V> type )
	{
		String value = attributes.get( new QName( name ) );
		if ( value == null || type.isInstance( value ) )
		{
			return type.cast( value );
		}
		try
		{
			return type.cast( type.getMethod( "valueOf", String.class ).invoke( null, value ) );
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( "Attribute " + name + " cannot be read as " + type.getName(), e );
		}
	}
}
