/*
 * Holds one rounding rule as its raw "from:to:multiple" string plus a display title built from it;
 * toString returns that title for the list.
 */
package seltevo.billing.module.tariff;

class RoundListItem
{
    private String data;
    private String title;
    
    
    public String getData()
    {
        return data;
    }
    public void setData(String data)
    {
        this.data = data;
        StringBuffer buf = new StringBuffer();
        if (data!=null)
        {
            // A title is built only from exactly three parts. For example, "0:60:10" shows as От 0
            // до 60 округлять кратно 10, while null or other input leaves the title empty.
            String[] values = data.split(":");
            if (values.length==3)
            {
                buf.append("От ");
                buf.append(values[0]);
                buf.append(" до ");
                buf.append(values[1]);
                buf.append(" округлять кратно ");
                buf.append(values[2]);
            }
        }
        title = buf.toString();
    }
    public String toString()
    {
        return title;
    }
}
