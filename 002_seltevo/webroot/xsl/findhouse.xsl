<?xml version="1.0" encoding="UTF-8"?>
<!-- Public: can a house be connected (ActionCheckHouse): street, house and fraction. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Проверка возможности подключения</xsl:with-param></xsl:call-template>
			<body>
				<h3>Проверка возможности подключения</h3>
				<xsl:call-template name="errors"/>
				<form method="get" action="pubexecuter">
					<input type="hidden" name="module" value="admin"/>
					<input type="hidden" name="action" value="CheckHouse"/>
					Улица:
					<select name="street">
						<xsl:for-each select="street_list/item">
							<option value="{@id}"><xsl:if test="@id = /data/house/@street"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@title"/></option>
						</xsl:for-each>
					</select>
					Дом: <input type="text" name="house" size="4" value="{house/@house}"/>
					Дробь: <input type="text" name="frac" size="4" value="{house/@frac}"/>
					<input type="submit" value="Проверить"/>
				</form>
				<xsl:for-each select="house">
					<xsl:variable name="street" select="@street"/>
					<p>
						<xsl:value-of select="/data/street_list/item[@id = $street]/@title"/>, дом <xsl:value-of select="@house"/><xsl:value-of select="@frac"/>:
						<xsl:choose>
							<xsl:when test="@connect = 'ok'"><b>подключение возможно</b></xsl:when>
							<xsl:otherwise><b>подключение пока невозможно</b></xsl:otherwise>
						</xsl:choose>
					</p>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
