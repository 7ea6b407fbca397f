package seltevo.billing.module.common.event;

/**
 * Published on the EventBus when the set of modules or plugins has changed: the main window then
 * asks the server for its menu and toolbar again.
 */
public class UpdateMenuTolbarEvent
{
}
