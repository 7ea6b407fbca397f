<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract card as XSL-FO (action ContractCard2, setting contractcard.N=contract_card.xsl:title):
     one A4 page with the contract's data and parameters. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/card">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-size="11pt" font-family="DejaVu Sans">
					<xsl:for-each select="contract">
						<fo:block font-size="16pt" space-after="5mm">Договор <xsl:value-of select="@title"/></fo:block>
						<fo:block>ID: <xsl:value-of select="@id"/></fo:block>
						<fo:block>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></fo:block>
						<fo:block>Статус: <xsl:value-of select="@status_title"/></fo:block>
						<fo:block>Комментарий: <xsl:value-of select="@comment"/></fo:block>
						<xsl:for-each select="parameters/parameter">
							<fo:block><xsl:value-of select="@title"/>: <xsl:value-of select="@value"/></fo:block>
						</xsl:for-each>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
