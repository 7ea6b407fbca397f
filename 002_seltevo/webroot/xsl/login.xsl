<?xml version="1.0" encoding="UTF-8"?>
<!-- Public: login form of the subscriber cabinet. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Вход в личный кабинет</xsl:with-param></xsl:call-template>
			<body>
				<h3>Вход в личный кабинет</h3>
				<xsl:call-template name="errors"/>
				<form method="post" action="webexecuter">
					<table>
						<tr><td>Договор:</td><td><input type="text" name="user"/></td></tr>
						<tr><td>Пароль:</td><td><input type="password" name="pswd"/></td></tr>
					</table>
					<input type="submit" value="Войти"/>
				</form>
				<p><a href="pubexecuter?module=admin&amp;action=PasswordForgot">Забыли пароль?</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
