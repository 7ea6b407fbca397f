/*
 * Empty abstract subclass of the server action base that adds no members of its own.
 */
package seltevo.billing.server.script.action.base;

public abstract class ActionBase extends seltevo.billing.server.ActionBase {

}
