<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract card (action ContractCard): the contract's data, its groups and parameters. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:for-each select="/data/contract">
			<html>
				<xsl:call-template name="head"><xsl:with-param name="title" select="concat( 'Договор ', @title )"/></xsl:call-template>
				<body>
					<h3>Договор <xsl:value-of select="@title"/></h3>
					<table class="data">
						<tr><th>ID</th><td><xsl:value-of select="@id"/></td></tr>
						<tr><th>Период</th><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
						<tr><th>Статус</th><td><xsl:value-of select="@status_title"/></td></tr>
						<tr><th>Лимит</th><td><xsl:value-of select="@limit"/></td></tr>
						<tr><th>Комментарий</th><td><xsl:value-of select="@comment"/></td></tr>
						<tr><th>Группы</th><td><xsl:for-each select="groups/group"><xsl:value-of select="@title"/><br/></xsl:for-each></td></tr>
						<xsl:for-each select="parameters/parameter">
							<tr><th><xsl:value-of select="@title"/></th><td><xsl:value-of select="@value"/></td></tr>
						</xsl:for-each>
					</table>
				</body>
			</html>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
