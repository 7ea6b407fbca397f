<?xml version="1.0" encoding="UTF-8"?>
<!-- Parts shared by the cabinet and public pages: page frame, error text, plain dump of any data. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<!-- head with a small plain style -->
	<xsl:template name="head">
		<xsl:param name="title"/>
		<head>
			<title><xsl:value-of select="$title"/></title>
			<style type="text/css">
				body { font-family: sans-serif; font-size: 10pt; margin: 1em; }
				table.data { border-collapse: collapse; margin: 0.5em 0; }
				table.data th, table.data td { border: 1px solid #999; padding: 2px 6px; text-align: left; }
				table.data th { background: #eee; }
				.error { color: #b00; margin: 0.5em 0; }
				.menu a { margin-right: 1em; }
				.block { margin: 0.8em 0; }
			</style>
		</head>
	</xsl:template>

	<!-- error text of the data: text of /data when status is error, and error elements -->
	<xsl:template name="errors">
		<xsl:if test="/data/@status = 'error' and normalize-space(/data/text()) != ''">
			<div class="error"><xsl:value-of select="/data/text()"/></div>
		</xsl:if>
		<xsl:for-each select="/data/error">
			<div class="error">
				<xsl:choose>
					<xsl:when test="row"><xsl:for-each select="row"><xsl:value-of select="@text"/><br/></xsl:for-each></xsl:when>
					<xsl:when test="@id"><xsl:value-of select="@id"/></xsl:when>
					<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
				</xsl:choose>
			</div>
		</xsl:for-each>
	</xsl:template>

	<!-- plain dump of elements: name, attributes, text, children -->
	<xsl:template match="*" mode="dump">
		<div class="block" style="margin-left: 1em">
			<b><xsl:value-of select="name()"/></b>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text><xsl:value-of select="name()"/>=<xsl:value-of select="."/>
			</xsl:for-each>
			<xsl:if test="normalize-space(text()) != ''">: <xsl:value-of select="text()"/></xsl:if>
			<xsl:apply-templates select="*" mode="dump"/>
		</div>
	</xsl:template>

	<!-- report rows (row/@text) -->
	<xsl:template name="rows">
		<xsl:param name="node"/>
		<xsl:for-each select="$node/row">
			<xsl:value-of select="@text"/><xsl:value-of select="text()"/><br/>
		</xsl:for-each>
	</xsl:template>

</xsl:stylesheet>
