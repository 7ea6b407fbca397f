<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract window, balance by months (action contract ContractBalanceAll, balanceType 3, output=csv): saved as CSV. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>

	<xsl:template match="/data">
		<xsl:text>Месяц;Входящий остаток;Приход;Наработка;Расход;Исходящий остаток&#10;</xsl:text>
		<xsl:for-each select="row">
			<xsl:value-of select="concat(@month, ';', @input_balance, ';', @charge, ';', @account, ';', @payment, ';', @output_balance, '&#10;')"/>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
