package seltevo.billing.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Соединения с БД, которые получает действие (см. ActionBase.init): 1 - основное соединение,
 * 2 - соединение с базой-репликой, другое значение - оба.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ActionConType
{
	int value();
}
