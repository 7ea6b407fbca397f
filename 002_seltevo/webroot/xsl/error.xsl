<?xml version="1.0" encoding="UTF-8"?>
<!-- Public: authentication error (ActionAuthError): error id, user name, lock time. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Ошибка входа</xsl:with-param></xsl:call-template>
			<body>
				<h3>Ошибка входа</h3>
				<xsl:for-each select="error">
					<div class="error">
						<xsl:choose>
							<xsl:when test="@id = 'NEED_SECURE_CONNECTION'">Необходимо SSL/TLS соединение.</xsl:when>
							<xsl:when test="@id = 'NEED_BASE_AUTH'">Необходима BASE аутентификация.</xsl:when>
							<xsl:when test="@id = 'LOGIN_PASSWORD_ERROR'">Неверный пароль.</xsl:when>
							<xsl:when test="@id = 'CERTIFICATE_EXPIRED'">Клиентский сертификат просрочен.</xsl:when>
							<xsl:when test="@id = 'CERTIFICATE_NOT_YET_VALID'">Клиентский сертификат еще не активен.</xsl:when>
							<xsl:when test="@id = 'CERTIFICATE_NOT_VALID'">Клиентский сертификат отклонен системой.</xsl:when>
							<xsl:when test="@id = 'SYSTEM_ERROR'">Внутренняя ошибка сервера.</xsl:when>
							<xsl:when test="normalize-space(@id) != ''">Ошибка: <xsl:value-of select="@id"/></xsl:when>
							<xsl:otherwise>Вход не выполнен.</xsl:otherwise>
						</xsl:choose>
					</div>
					<xsl:if test="normalize-space(@userName) != ''"><div>Пользователь: <xsl:value-of select="@userName"/></div></xsl:if>
					<xsl:if test="@lockTime"><div>Вход заблокирован до <xsl:value-of select="@lockTime"/></div></xsl:if>
				</xsl:for-each>
				<p><a href="pubexecuter?module=admin&amp;action=Login">Вход</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
