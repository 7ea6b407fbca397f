/*
 * Makes the admin event bus listener available in this package without adding behaviour.
 */
package seltevo.billing.server.load;

public class EventBusListener
    extends seltevo.billing.server.admin.eventbus.EventBusListener
{
}
