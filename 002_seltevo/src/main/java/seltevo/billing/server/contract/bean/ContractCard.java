package seltevo.billing.server.contract.bean;

/**
 * A printable contract card offered in the list of card types (setting contractcard.N =
 * "id:title[:groups]"). Script handlers may change the fields directly.
 */
public class ContractCard
{
	/** card id: the part of the setting before the first colon */
	public String id;
	/** title shown in the list */
	public String title;
}
