package seltevo.billing.server.mail;

import ru.seltevo.bgbilling.kernel.task.server.TaskUserDispatchSender;

/**
 * Заменен на {@link TaskUserDispatchSender}
 */
@Deprecated
public class UserDispatchSender extends TaskUserDispatchSender
{
}
