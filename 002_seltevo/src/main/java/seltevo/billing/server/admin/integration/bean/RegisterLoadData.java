package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Input and running totals of one register load: the caller fills date, title and file,
 * the load pattern counts the lines and writes its log.
 */
public class RegisterLoadData
{
	public Date date;
	public String title;
	public byte[] file;

	public int lineCount = 0;
	public int commentCount = 0;
	public int errorCount = 0;
	public int okCount = 0;
	public BigDecimal summa = BigDecimal.ZERO;
	public StringBuilder loadLog = new StringBuilder();
}
