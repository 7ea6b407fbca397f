/*
 * Deprecated empty subclass that exposes the kernel task base under this package.
 */
package seltevo.billing.server.task;

@Deprecated
public abstract  class TaskBase extends ru.seltevo.bgbilling.kernel.task.server.TaskBase {

}
