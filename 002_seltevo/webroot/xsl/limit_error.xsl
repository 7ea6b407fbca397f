<?xml version="1.0" encoding="UTF-8"?>
<!-- Cabinet: the daily request limit is reached; the code from the picture lifts it (action ResetLimit). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Превышено число запросов</xsl:with-param></xsl:call-template>
			<body>
				<h3>Превышено число запросов</h3>
				<xsl:if test="error[@id = 'badCode']"><div class="error">Код введён неверно.</div></xsl:if>
				<p>Чтобы продолжить работу, введите код с картинки.</p>
				<p><img src="webexecuter?getcaptcha=1&amp;rand={@rand}" alt="код"/></p>
				<form method="post" action="webexecuter">
					<input type="hidden" name="mid" value="contract"/>
					<input type="hidden" name="module" value="contract"/>
					<input type="hidden" name="action" value="ResetLimit"/>
					Код: <input type="text" name="captcha" size="8"/>
					<input type="submit" value="Продолжить"/>
				</form>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
