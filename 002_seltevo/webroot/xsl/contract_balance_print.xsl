<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract window, balance by months (action contract ContractBalanceAll, balanceType 3): printed, saved or e-mailed. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head><title>Баланс договора <xsl:value-of select="@contractTitle"/></title></head>
			<body>
				<p><xsl:value-of select="text()"/></p>
				<h3>Договор <xsl:value-of select="@contractTitle"/> [ <xsl:value-of select="@comment"/> ], <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></h3>
				<table border="1" cellspacing="0" cellpadding="3">
					<tr><th>Месяц</th><th>Входящий остаток</th><th>Приход</th><th>Наработка</th><th>Расход</th><th>Исходящий остаток</th></tr>
					<xsl:for-each select="row">
						<tr>
							<td><xsl:value-of select="@month"/></td>
							<td align="right"><xsl:value-of select="@input_balance"/></td>
							<td align="right"><xsl:value-of select="@charge"/></td>
							<td align="right"><xsl:value-of select="@account"/></td>
							<td align="right"><xsl:value-of select="@payment"/></td>
							<td align="right"><xsl:value-of select="@output_balance"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
