package seltevo.billing.module.common;

/**
 * Marker of components that a client context keeps in its set of components to initialise.
 */
public interface Initable
{
}
