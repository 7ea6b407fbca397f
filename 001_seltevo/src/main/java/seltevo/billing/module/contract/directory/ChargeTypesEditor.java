package seltevo.billing.module.contract.directory;

/**
 * Типы расходов.
 */
public class ChargeTypesEditor extends TreeTypesEditor
{
    public ChargeTypesEditor()
    {
        super(" Типы расходов ", 0);
    }
}
