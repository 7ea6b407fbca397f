/*
 * Declares an empty class with no fields or methods.
 */
package seltevo.billing.module.contract.pattern;

public class ModuleContractPatternPanelFactory
{
}
