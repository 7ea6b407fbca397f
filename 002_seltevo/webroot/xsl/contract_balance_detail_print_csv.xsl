<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract window, balance in detail (action contract ContractBalanceAll, output=csv): one line per balance item,
     account, charge and payment: month;section;date;title;sum. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>

	<xsl:template match="/data">
		<xsl:text>Месяц;Раздел;Дата;Статья;Сумма&#10;</xsl:text>
		<xsl:for-each select="month">
			<xsl:variable name="month" select="@title"/>
			<xsl:for-each select="balance/table/data/row">
				<xsl:value-of select="concat($month, ';Баланс;;', @f1, ';', @f2, '&#10;')"/>
			</xsl:for-each>
			<xsl:for-each select="account/table/data/row">
				<xsl:value-of select="concat($month, ';Наработка;', @f0, ';', @f1, ';', @f2, '&#10;')"/>
			</xsl:for-each>
			<xsl:for-each select="charge/table/data/row">
				<xsl:value-of select="concat($month, ';Расход;', @f2, ';', @f4, ';', @f3, '&#10;')"/>
			</xsl:for-each>
			<xsl:for-each select="payment/table/data/row">
				<xsl:value-of select="concat($month, ';Приход;', @f2, ';', @f4, ';', @f3, '&#10;')"/>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
