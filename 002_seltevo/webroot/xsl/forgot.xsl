<?xml version="1.0" encoding="UTF-8"?>
<!-- Public: forgotten password (ActionPasswordForgot): contract and e-mail; a link to set a new password is mailed. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Восстановление пароля</xsl:with-param></xsl:call-template>
			<body>
				<h3>Восстановление пароля</h3>
				<xsl:if test="@status = 'error' and normalize-space(text()) != ''"><div class="error"><xsl:value-of select="text()"/></div></xsl:if>
				<xsl:for-each select="error">
					<div class="error">
						<xsl:choose>
							<xsl:when test="@id = 'contractNotFound'">Договор <xsl:value-of select="@userName"/> не найден.</xsl:when>
							<xsl:when test="@id = 'emailNotFound'">У договора <xsl:value-of select="@userName"/> не указан такой адрес электронной почты.</xsl:when>
							<xsl:when test="@id = 'emailNotValid'">Адрес <xsl:value-of select="@email"/> не подходит для договора <xsl:value-of select="@userName"/>.</xsl:when>
							<xsl:when test="@id = 'authModeNotSetByContract'">Для договора <xsl:value-of select="@userName"/> восстановление пароля недоступно.</xsl:when>
							<xsl:otherwise>Ошибка: <xsl:value-of select="@id"/></xsl:otherwise>
						</xsl:choose>
					</div>
				</xsl:for-each>
				<xsl:choose>
					<xsl:when test="ok">
						<p>Ссылка для смены пароля отправлена на указанный адрес.</p>
					</xsl:when>
					<xsl:otherwise>
						<form method="post" action="pubexecuter">
							<input type="hidden" name="module" value="admin"/>
							<input type="hidden" name="action" value="PasswordForgot"/>
							<table>
								<tr><td>Договор:</td><td><input type="text" name="contract"/></td></tr>
								<tr><td>E-mail:</td><td><input type="text" name="email"/></td></tr>
							</table>
							<input type="submit" value="Отправить"/>
						</form>
					</xsl:otherwise>
				</xsl:choose>
				<p><a href="pubexecuter?module=admin&amp;action=Login">Вход</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
