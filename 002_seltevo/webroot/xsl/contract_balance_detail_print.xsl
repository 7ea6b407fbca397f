<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract window, balance in detail by months (action contract ContractBalanceAll, balanceType other than 3):
     per month the balance, accounts, charges and payments; printed, saved or e-mailed. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head><title>Баланс договора <xsl:value-of select="@contractTitle"/></title></head>
			<body>
				<p><xsl:value-of select="text()"/></p>
				<h3>Договор <xsl:value-of select="@contractTitle"/> [ <xsl:value-of select="@comment"/> ], <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></h3>
				<xsl:for-each select="month">
					<h4><xsl:value-of select="@title"/></h4>
					<table border="1" cellspacing="0" cellpadding="3">
						<xsl:for-each select="balance/table/data/row">
							<tr><td><xsl:value-of select="@f1"/></td><td align="right"><xsl:value-of select="@f2"/></td></tr>
						</xsl:for-each>
					</table>
					<xsl:apply-templates select="account|charge|payment"/>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>

	<!-- Accounts: f0 date, f1 service, f2 sum; charges and payments: f2 date, f3 sum, f4 type, f5 comment. -->
	<xsl:template match="account|charge|payment">
		<p>
			<xsl:choose>
				<xsl:when test="name() = 'account'">Наработка</xsl:when>
				<xsl:when test="name() = 'charge'">Расход</xsl:when>
				<xsl:otherwise>Приход</xsl:otherwise>
			</xsl:choose>: <xsl:value-of select="table/@summa"/>
		</p>
		<xsl:if test="table/data/row">
			<table border="1" cellspacing="0" cellpadding="3">
				<xsl:for-each select="table/data/row">
					<tr>
						<xsl:choose>
							<xsl:when test="../../../self::account">
								<td><xsl:value-of select="@f0"/></td><td><xsl:value-of select="@f1"/></td><td align="right"><xsl:value-of select="@f2"/></td>
							</xsl:when>
							<xsl:otherwise>
								<td><xsl:value-of select="@f2"/></td><td align="right"><xsl:value-of select="@f3"/></td><td><xsl:value-of select="@f4"/></td><td><xsl:value-of select="@f5"/></td>
							</xsl:otherwise>
						</xsl:choose>
					</tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
