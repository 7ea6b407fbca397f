/*
 * Holds a schedule condition as four bit masks for hour, day of week, day of month and month.
 * parseString builds a mask from comma-separated text, and toString prints each non-zero mask
 * through valueToString.
 */
package seltevo.billing.module.contract;

import java.util.StringTokenizer;

/**
 * Bit i of the hour mask means hour i, while in the other masks it means value i+1. A zero mask is
 * left out of toString.
 */
public class Condition implements Cloneable
{
	// запускать каждый час:х
	// запускать каждый день недели:1-7
	// запускать каждый день месяца:1-31
	// запускать каждый месяц:1-12
	private int[] values=new int[4];

	public Condition()
	{
		this(0, 0, 0, 0);
	}

	public Condition(int[] values)
	{
		setValues(values);
	}

	public Condition(int hour, int dayOfWeek, int dayOfMonth, int month)
	{
		values[0]=hour;
		values[1]=dayOfWeek;
		values[2]=dayOfMonth;
		values[3]=month;
	}

	public void setValues(int[] values)
	{
		this.values=values;
	}

	public int[] getValues()
	{
		return values;
	}

	public String toString()
	{
		StringBuffer str=new StringBuffer();
		if(values[0]>0)
		{
			str.append("час => ( ");
			str.append(valueToString(0, false));
			str.append(" );");
		}
		if(values[1]>0)
		{
			str.append(" день недели => ( ");
			str.append(valueToString(1, true));
			str.append(" );");
		}
		if(values[2]>0)
		{
			str.append(" день месяца => ( ");
			str.append(valueToString(2, true));
			str.append(" );");
		}
		if(values[3]>0)
		{
			str.append(" месяц => ( ");
			str.append(valueToString(3, true));
			str.append(" )");
		}
		return str.toString().trim();
	}

	public String valueToString(int index, boolean plus1)
	{
		StringBuffer str=new StringBuffer();
		// Reads only bits 0 to 30. Example: mask 5, binary 101, gives "0,2", or "1,3" with plus1.
		int value=values!=null&&index<values.length ? values[index] : 0;
		int i;
		for(i=0; i<31; i++)
		{
			if((value&1)>0)
			{
				if(str.length()>0) str.append(',');
				str.append(i+(plus1 ? 1 : 0));
			}
			value=value>>1;
		}
		return str.toString();
	}

	public boolean isEmpty()
	{
		if(values[0]==0&&values[1]==0&&values[2]==0&&values[3]==0) return true;

		return false;
	}

	/**
	 * The copy holds the same array as this one.
	 */
	public Object clone()
	{
		return new Condition(values);
	}

	public static int parseString(String str, int min, int max)
	{
		int n, v=0;
		// Returns 0 for null text, for min not below max, or for max above 31. Example:
		// ("1,3,40",1,31) sets bits 0 and 2, giving 5, and skips 40.
		if(str==null||min>=max||max>=32) return v;

		StringTokenizer st=new StringTokenizer(str, ",");
		while(st.hasMoreTokens())
		{
			try
			{
				n=Integer.parseInt(st.nextToken());
				if(n>=min&&n<=max)
				{
					v|=(int)Math.pow(2, n-min);
				}
			} catch(Exception e)
			{
			}
		}
		return v;
	}
}
