package seltevo.billing.server.admin.reports;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.w3c.dom.Document;

/**
 * Report rows from the nodes the XPath of the report's query selects in the action's document.
 * A field with a description reads that XPath; a field without one reads the attribute of its name.
 */
public class BGXmlDataSource
	extends JRXmlDataSource
{
	private JRField[] fields;

	public BGXmlDataSource(Document doc, String selectExpression, JRField[] fields)
		throws JRException
	{
		super(doc, selectExpression);
		this.fields = fields;
	}

	@Override
	public Object getFieldValue(JRField field)
		throws JRException
	{
		String description = field.getDescription();
		if (description == null || description.trim().length() == 0)
		{
			JRDesignField attrField = new JRDesignField();
			attrField.setName(field.getName());
			attrField.setDescription("@" + field.getName());
			attrField.setValueClassName(field.getValueClassName());
			return super.getFieldValue(attrField);
		}
		return super.getFieldValue(field);
	}
}
