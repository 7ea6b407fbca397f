<?xml version="1.0" encoding="UTF-8"?>
<!-- Subscriber cabinet (WebExecuter, module contract): contract header, menu, then the data of the action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="common.xsl"/>
	<xsl:output method="html" indent="yes"/>

	<xsl:variable name="base">webexecuter?mid=contract&amp;module=contract&amp;action=</xsl:variable>

	<xsl:template match="/data">
		<html>
			<xsl:call-template name="head"><xsl:with-param name="title">Личный кабинет: <xsl:value-of select="@title"/></xsl:with-param></xsl:call-template>
			<body>
				<xsl:call-template name="header"/>
				<xsl:call-template name="menu"/>
				<hr/>
				<xsl:call-template name="errors"/>
				<xsl:choose>
					<xsl:when test="@action = 'menu'"><xsl:call-template name="news"/></xsl:when>
					<xsl:when test="@action = 'ShowBalance'"><xsl:call-template name="ShowBalance"/></xsl:when>
					<xsl:when test="@action = 'ChangePassword'"><xsl:call-template name="ChangePassword"/></xsl:when>
					<xsl:when test="@action = 'ChangeTariff'"><xsl:call-template name="ChangeTariff"/></xsl:when>
					<xsl:when test="@action = 'ContractLimit'"><xsl:call-template name="ContractLimit"/></xsl:when>
					<xsl:when test="@action = 'ContractStatus'"><xsl:call-template name="ContractStatus"/></xsl:when>
					<xsl:when test="@action = 'Subscription'"><xsl:call-template name="Subscription"/></xsl:when>
					<xsl:when test="@action = 'DispatchBalance'"><xsl:call-template name="DispatchBalance"/></xsl:when>
					<xsl:when test="@action = 'DistributeBalance'"><xsl:call-template name="DistributeBalance"/></xsl:when>
					<xsl:when test="@action = 'MemoTable'"><xsl:call-template name="MemoTable"/></xsl:when>
					<xsl:when test="@action = 'Memo'"><xsl:call-template name="Memo"/></xsl:when>
					<xsl:when test="@action = 'Cards'"><xsl:call-template name="Cards"/></xsl:when>
					<xsl:when test="@action = 'AdditionalAction'"><xsl:call-template name="AdditionalAction"/></xsl:when>
					<xsl:when test="@action = 'ResetLimit'"><p>Ограничение числа запросов снято.</p></xsl:when>
					<xsl:otherwise>
						<xsl:apply-templates select="*[not(self::menu or self::news or self::sub_contracts or self::super_contract or self::sub_contract or self::contract_data)]" mode="dump"/>
					</xsl:otherwise>
				</xsl:choose>
				<xsl:if test="contract_data">
					<hr/>
					<xsl:apply-templates select="contract_data" mode="dump"/>
				</xsl:if>
			</body>
		</html>
	</xsl:template>

	<!-- current contract, the super-contract and sub-contracts to switch to -->
	<xsl:template name="header">
		<h2>Договор <xsl:value-of select="@title"/></h2>
		<xsl:if test="normalize-space(@comment) != ''"><div><xsl:value-of select="@comment"/></div></xsl:if>
		<xsl:if test="super_contract and super_contract/@id != @id">
			<div>Основной договор: <a href="webexecuter?action=menu&amp;contractId={super_contract/@id}"><xsl:value-of select="super_contract/@title"/></a></div>
		</xsl:if>
		<xsl:if test="sub_contracts/item">
			<div>Субдоговоры:
				<xsl:for-each select="sub_contracts/item">
					<xsl:text> </xsl:text><a href="webexecuter?action=menu&amp;contractId={@id}"><xsl:value-of select="@title"/></a>
				</xsl:for-each>
			</div>
		</xsl:if>
		<xsl:if test="sub_contract">
			<div>Субдоговор: <xsl:value-of select="sub_contract/@title"/></div>
		</xsl:if>
	</xsl:template>

	<!-- the kernel's pages and the items the modules add -->
	<xsl:template name="menu">
		<div class="menu">
			<a href="webexecuter?action=menu">Главная</a>
			<a href="{$base}ShowBalance">Баланс</a>
			<a href="{$base}ContractLimit">Лимит</a>
			<a href="{$base}ChangeTariff">Тарифный план</a>
			<a href="{$base}ContractStatus">Статус</a>
			<a href="{$base}Subscription">Рассылки</a>
			<xsl:if test="sub_contracts/item">
				<a href="{$base}DistributeBalance">Распределение средств</a>
			</xsl:if>
			<a href="{$base}MemoTable">Сообщения</a>
			<a href="{$base}Cards">Документы</a>
			<a href="{$base}AdditionalAction">Дополнительно</a>
			<a href="{$base}ChangePassword">Смена пароля</a>
			<a href="{$base}Exit">Выход</a>
		</div>
		<xsl:if test="menu/item">
			<div class="menu">
				<xsl:for-each select="menu/item">
					<a href="webexecuter?mid={@mid}&amp;module={@module}&amp;action={@action}"><xsl:value-of select="@title"/></a>
				</xsl:for-each>
			</div>
		</xsl:if>
	</xsl:template>

	<xsl:template name="news">
		<h3>Новости</h3>
		<xsl:if test="not(news/*)"><p>Новостей нет.</p></xsl:if>
		<xsl:for-each select="news/*">
			<div class="block">
				<b><xsl:value-of select="@date"/><xsl:text> </xsl:text><xsl:value-of select="@title"/></b><br/>
				<xsl:choose>
					<xsl:when test="row"><xsl:for-each select="row"><xsl:value-of select="."/><br/></xsl:for-each></xsl:when>
					<xsl:otherwise><xsl:apply-templates select="*" mode="dump"/></xsl:otherwise>
				</xsl:choose>
			</div>
		</xsl:for-each>
	</xsl:template>

	<!-- month (1-12) and year selects of a date element; used by the balance and limit pages -->
	<xsl:template name="period-form">
		<xsl:param name="action"/>
		<form method="get" action="webexecuter">
			<input type="hidden" name="mid" value="contract"/>
			<input type="hidden" name="module" value="contract"/>
			<input type="hidden" name="action" value="{$action}"/>
			Месяц:
			<select name="month">
				<xsl:call-template name="month-options"><xsl:with-param name="selected" select="date/@month"/></xsl:call-template>
			</select>
			Год:
			<select name="year">
				<xsl:for-each select="date/year">
					<option value="{@value}"><xsl:if test="@value = ../@year"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@value"/></option>
				</xsl:for-each>
			</select>
			<input type="submit" value="Показать"/>
		</form>
	</xsl:template>

	<xsl:template name="month-options">
		<xsl:param name="selected"/>
		<xsl:param name="i" select="1"/>
		<option value="{$i}"><xsl:if test="$i = $selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="$i"/></option>
		<xsl:if test="$i &lt; 12">
			<xsl:call-template name="month-options">
				<xsl:with-param name="selected" select="$selected"/>
				<xsl:with-param name="i" select="$i + 1"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<!-- title/value list as a table -->
	<xsl:template name="title-value">
		<xsl:param name="caption"/>
		<xsl:param name="nodes"/>
		<xsl:if test="$nodes">
			<table class="data">
				<tr><th colspan="2"><xsl:value-of select="$caption"/></th></tr>
				<xsl:for-each select="$nodes">
					<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>

	<xsl:template name="ShowBalance">
		<h3>Баланс</h3>
		<xsl:call-template name="period-form"><xsl:with-param name="action">ShowBalance</xsl:with-param></xsl:call-template>
		<xsl:for-each select="balance">
			<table class="data">
				<tr><th>Входящий остаток</th><td><xsl:value-of select="@summa1"/></td></tr>
				<tr><th>Приход</th><td><xsl:value-of select="@summa2"/></td></tr>
				<tr><th>Наработка</th><td><xsl:value-of select="@summa3"/></td></tr>
				<tr><th>Расход</th><td><xsl:value-of select="@summa4"/></td></tr>
				<tr><th>Исходящий остаток</th><td><xsl:value-of select="@summa5"/></td></tr>
				<tr><th>Лимит</th><td><xsl:value-of select="@limit"/></td></tr>
			</table>
			<xsl:call-template name="title-value"><xsl:with-param name="caption">Платежи</xsl:with-param><xsl:with-param name="nodes" select="payments/payment"/></xsl:call-template>
			<xsl:call-template name="title-value"><xsl:with-param name="caption">Наработка</xsl:with-param><xsl:with-param name="nodes" select="accounts/account"/></xsl:call-template>
			<xsl:call-template name="title-value"><xsl:with-param name="caption">Расходы</xsl:with-param><xsl:with-param name="nodes" select="charges/charge"/></xsl:call-template>
		</xsl:for-each>
		<xsl:if test="@has_independent_subs = '1'"><p>Есть субдоговоры с независимым балансом.</p></xsl:if>
		<xsl:for-each select="messages/message">
			<div class="block"><xsl:value-of select="@text"/></div>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="ChangePassword">
		<h3>Смена пароля</h3>
		<xsl:if test="@status = 'ok'"><p>Пароль изменён.</p></xsl:if>
		<form method="post" action="webexecuter">
			<input type="hidden" name="mid" value="contract"/>
			<input type="hidden" name="module" value="contract"/>
			<input type="hidden" name="action" value="ChangePassword"/>
			<input type="hidden" name="command" value="change"/>
			<table>
				<tr><td>Новый пароль:</td><td><input type="password" name="pswd1"/></td></tr>
				<tr><td>Ещё раз:</td><td><input type="password" name="pswd2"/></td></tr>
			</table>
			<input type="submit" value="Сменить"/>
		</form>
	</xsl:template>

	<xsl:template name="ChangeTariff">
		<h3>Тарифный план</h3>
		<xsl:for-each select="message"><div class="block"><xsl:call-template name="rows"><xsl:with-param name="node" select="."/></xsl:call-template><xsl:value-of select="@text"/></div></xsl:for-each>
		<table class="data">
			<tr><th>Тариф</th><th>С</th><th>По</th><th>Комментарий</th><th></th></tr>
			<xsl:for-each select="history/row">
				<tr>
					<td>
						<xsl:value-of select="@tariff"/>
						<xsl:if test="@active = '1'"> (действует)</xsl:if>
						<xsl:if test="@previousTariffTitle"> (ранее: <xsl:value-of select="@previousTariffTitle"/>)</xsl:if>
					</td>
					<td><xsl:value-of select="@date1"/></td>
					<td><xsl:value-of select="@date2"/></td>
					<td><xsl:value-of select="@comment"/></td>
					<td>
						<xsl:if test="@canCancel = '1'">
							<a href="{$base}ChangeTariff&amp;command=cancel&amp;contractTariffId={@contractTariffId}">Отменить</a>
						</xsl:if>
					</td>
				</tr>
			</xsl:for-each>
		</table>
		<xsl:for-each select="history/row[tariff_list/item]">
			<form method="post" action="webexecuter" class="block">
				<input type="hidden" name="mid" value="contract"/>
				<input type="hidden" name="module" value="contract"/>
				<input type="hidden" name="action" value="ChangeTariff"/>
				<input type="hidden" name="command" value="change"/>
				<input type="hidden" name="tariff_group" value="{@group}"/>
				<xsl:choose>
					<!-- confirmation step: the chosen tariff and the dates it may start on -->
					<xsl:when test="/data/@step = '1' and date_list/item">
						<input type="hidden" name="step" value="1"/>
						<input type="hidden" name="to_tariff" value="{/data/@to_tariff}"/>
						Сменить «<xsl:value-of select="@tariff"/>» на «<xsl:value-of select="/data/@to_tariff_title"/>» с
						<select name="from_date">
							<xsl:for-each select="date_list/item"><option value="{@value}"><xsl:value-of select="@value"/></option></xsl:for-each>
						</select>
						<input type="submit" value="Подтвердить"/>
						<xsl:text> </xsl:text><a href="{$base}ChangeTariff">Отмена</a>
					</xsl:when>
					<xsl:otherwise>
						<input type="hidden" name="step" value="0"/>
						Сменить «<xsl:value-of select="@tariff"/>» на
						<select name="to_tariff">
							<xsl:for-each select="tariff_list/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
						</select>
						<input type="submit" value="Далее"/>
					</xsl:otherwise>
				</xsl:choose>
			</form>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="ContractLimit">
		<h3>Лимит</h3>
		<p>Текущий лимит: <xsl:value-of select="@limit"/></p>
		<xsl:if test="summ">
			<form method="post" action="webexecuter" class="block">
				<input type="hidden" name="mid" value="contract"/>
				<input type="hidden" name="module" value="contract"/>
				<input type="hidden" name="action" value="ContractLimit"/>
				Понизить лимит на сумму (от <xsl:value-of select="summ/@min"/> до <xsl:value-of select="summ/@max"/>):
				<input type="text" name="summ" size="8"/>
				на
				<select name="days">
					<xsl:for-each select="period/day"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
				</select>
				<input type="submit" value="Изменить"/>
				<div>Лимит не может быть ниже <xsl:value-of select="summ/@minLimit"/>.</div>
			</form>
		</xsl:if>
		<h4>Изменения лимита</h4>
		<xsl:call-template name="period-form"><xsl:with-param name="action">ContractLimit</xsl:with-param></xsl:call-template>
		<table class="data">
			<tr><th>Сумма</th><th>С</th><th>По</th><th>Статус</th></tr>
			<xsl:for-each select="moves/move">
				<tr><td><xsl:value-of select="@summ"/></td><td><xsl:value-of select="@date1"/></td><td><xsl:value-of select="@date2"/></td><td><xsl:value-of select="@status"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template name="ContractStatus">
		<h3>Статус договора</h3>
		<p>Текущий статус: <xsl:value-of select="@statusstr"/></p>
		<xsl:choose>
			<xsl:when test="@canchange = '3'">
				<form method="post" action="webexecuter" class="block">
					<input type="hidden" name="mid" value="contract"/>
					<input type="hidden" name="module" value="contract"/>
					<input type="hidden" name="action" value="ContractStatus"/>
					<input type="hidden" name="command" value="Change"/>
					<xsl:choose>
						<xsl:when test="@statusint = '0'"><input type="hidden" name="status" value="4"/>Приостановить с </xsl:when>
						<xsl:otherwise><input type="hidden" name="status" value="0"/>Возобновить с </xsl:otherwise>
					</xsl:choose>
					<xsl:choose>
						<xsl:when test="date_list/item">
							<select name="from_date">
								<xsl:for-each select="date_list/item"><option value="{@value}"><xsl:value-of select="@value"/></option></xsl:for-each>
							</select>
						</xsl:when>
						<xsl:otherwise>
							<input type="text" name="day" size="2" value="{date/@day}"/>.<input type="text" name="month" size="2" value="{date/@month}"/>.<input type="text" name="year" size="4" value="{date/@year}"/>
						</xsl:otherwise>
					</xsl:choose>
					<input type="submit" value="Выполнить"/>
				</form>
			</xsl:when>
			<xsl:when test="@canchange = '4'">
				<p><a href="{$base}ContractStatus&amp;command=Cancel">Отменить запланированную смену статуса</a></p>
			</xsl:when>
			<xsl:when test="@canchange = '5'"><p>Запланированную смену статуса отменить нельзя.</p></xsl:when>
			<xsl:when test="@canchange = '2'"><p>В текущем статусе смена статуса недоступна.</p></xsl:when>
			<xsl:otherwise><p>Смена статуса сейчас недоступна.</p></xsl:otherwise>
		</xsl:choose>
		<table class="data">
			<tr><th>Период</th><th>Статус</th><th>Комментарий</th></tr>
			<xsl:for-each select="statuses/status">
				<tr>
					<td><xsl:value-of select="@period"/></td>
					<td><xsl:value-of select="@status"/><xsl:if test="@future = '1'"> (запланирован)</xsl:if></td>
					<td><xsl:value-of select="@comment"/></td>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template name="Subscription">
		<h3>Рассылки</h3>
		<table class="data">
			<tr><th>Название</th><th>Тип</th><th>Адреса</th><th>Статус</th><th></th></tr>
			<xsl:for-each select="dispatches/dispatch">
				<xsl:variable name="type" select="@type"/>
				<tr>
					<td><xsl:value-of select="@title"/></td>
					<td><xsl:value-of select="/data/dispatch_types/type[@id = $type]/@title"/></td>
					<td><xsl:value-of select="@mails"/></td>
					<td><xsl:choose><xsl:when test="@status = '1'">включена</xsl:when><xsl:otherwise>выключена</xsl:otherwise></xsl:choose></td>
					<td>
						<a href="{$base}Subscription&amp;command=edit&amp;type={@type}&amp;id={@id}">Изменить</a>
						<xsl:text> </xsl:text>
						<a href="{$base}Subscription&amp;command=delete&amp;id={@id}">Удалить</a>
					</td>
				</tr>
			</xsl:for-each>
		</table>
		<xsl:if test="dispatch_types/type">
			<div class="block">Новая рассылка:
				<xsl:for-each select="dispatch_types/type">
					<xsl:text> </xsl:text><a href="{$base}Subscription&amp;command=new&amp;type={@id}&amp;id=new"><xsl:value-of select="@title"/></a>
				</xsl:for-each>
			</div>
		</xsl:if>
	</xsl:template>

	<xsl:template name="DispatchBalance">
		<h3>Рассылка баланса</h3>
		<xsl:for-each select="dispatch">
			<form method="post" action="webexecuter">
				<input type="hidden" name="mid" value="contract"/>
				<input type="hidden" name="module" value="contract"/>
				<input type="hidden" name="action" value="DispatchBalance"/>
				<input type="hidden" name="command" value="save"/>
				<input type="hidden" name="id" value="{@id}"/>
				<input type="hidden" name="type" value="{@type}"/>
				<table>
					<tr><td>Название:</td><td><input type="text" name="title" value="{@title}"/></td></tr>
					<tr><td>Адреса (по одному в строке):</td><td><textarea name="mails" rows="4" cols="40"><xsl:for-each select="mail"><xsl:value-of select="@value"/><xsl:text>&#10;</xsl:text></xsl:for-each></textarea></td></tr>
					<tr><td>Дни недели (1-7):</td><td><input type="text" name="dw" value="{@dw}"/></td></tr>
					<tr><td>Порог баланса:</td><td><input type="text" name="balance_limit" value="{@balance_limit}"/></td></tr>
					<tr><td>Включена:</td><td><input type="checkbox" name="status" value="1"><xsl:if test="@status = '1' or not(@status)"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td></tr>
				</table>
				<input type="submit" value="Сохранить"/>
				<xsl:text> </xsl:text><a href="{$base}Subscription">К списку</a>
			</form>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="DistributeBalance">
		<h3>Распределение средств по субдоговорам</h3>
		<p>Свободные средства: <xsl:value-of select="free/@amount"/></p>
		<form method="post" action="webexecuter">
			<input type="hidden" name="mid" value="contract"/>
			<input type="hidden" name="module" value="contract"/>
			<input type="hidden" name="action" value="DistributeBalance"/>
			<input type="hidden" name="commit" value="1"/>
			<table class="data">
				<tr><th>Договор</th><th>Комментарий</th><th>Остаток</th><th>Перевести</th></tr>
				<xsl:for-each select="subs/sub">
					<tr>
						<td><xsl:value-of select="@title"/></td>
						<td><xsl:value-of select="@comment"/></td>
						<td><xsl:value-of select="@debt"/></td>
						<td><input type="text" name="{@cid}" size="8"/></td>
					</tr>
				</xsl:for-each>
			</table>
			<input type="submit" value="Перевести"/>
		</form>
	</xsl:template>

	<xsl:template name="MemoTable">
		<h3>Сообщения</h3>
		<table class="data">
			<tr><th>Дата</th><th>Тема</th></tr>
			<xsl:for-each select="memo/table/row">
				<tr><td><xsl:value-of select="@date"/></td><td><a href="{$base}Memo&amp;id={@id}"><xsl:value-of select="@title"/></a></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template name="Memo">
		<h3><xsl:value-of select="memo/@title"/></h3>
		<div><xsl:value-of select="memo/@date"/></div>
		<pre><xsl:value-of select="memo/@comment"/></pre>
		<a href="{$base}MemoTable">К списку</a>
	</xsl:template>

	<xsl:template name="Cards">
		<h3>Документы</h3>
		<ul>
			<xsl:for-each select="combo/el">
				<li><a href="{$base}GetCards&amp;id={@id}&amp;title={@title_enc}"><xsl:value-of select="@title"/></a></li>
			</xsl:for-each>
		</ul>
	</xsl:template>

	<xsl:template name="AdditionalAction">
		<h3>Дополнительные действия</h3>
		<xsl:for-each select="report">
			<div class="block"><xsl:call-template name="rows"><xsl:with-param name="node" select="."/></xsl:call-template></div>
		</xsl:for-each>
		<xsl:apply-templates select="*[not(self::report or self::list or self::menu or self::news or self::sub_contracts or self::super_contract or self::sub_contract or self::contract_data or self::error)]" mode="dump"/>
		<ul>
			<xsl:for-each select="list/action">
				<li><a href="{$base}AdditionalAction&amp;action_id={@id}"><xsl:value-of select="@title"/></a></li>
			</xsl:for-each>
		</ul>
	</xsl:template>

</xsl:stylesheet>
