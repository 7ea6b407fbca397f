package seltevo.billing.module.contract.directory;

/**
 * Типы платежей.
 */
public class PaymentTypesEditor extends TreeTypesEditor
{
    public PaymentTypesEditor()
    {
        super(" Типы платежей ", 1);
    }
}
