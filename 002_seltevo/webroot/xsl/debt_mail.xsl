<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail of the debtors task (DebtMailSender): the contract's balance is below the limit it will have after its
     pending limit change. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>

	<xsl:template match="/data">
		<html>
			<body>
				<p>Договор <xsl:value-of select="contract/@title"/>: баланс <xsl:value-of select="contract/@balance"/>.</p>
				<p>С <xsl:value-of select="task/@date"/> лимит изменится, пополните баланс.</p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
