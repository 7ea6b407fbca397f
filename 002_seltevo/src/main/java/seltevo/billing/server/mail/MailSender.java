package seltevo.billing.server.mail;

import ru.seltevo.bgbilling.kernel.task.server.TaskMailSender;

/**
 * Заменен на {@link TaskMailSender}
 */
@Deprecated
public class MailSender extends TaskMailSender
{

}
