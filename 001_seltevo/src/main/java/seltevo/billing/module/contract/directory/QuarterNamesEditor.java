package seltevo.billing.module.contract.directory;

/**
 * Справочник кварталов (частей) города.
 */
public class QuarterNamesEditor extends AreaNamesEditor
{
    public QuarterNamesEditor()
    {
        super("Справочник кварталов", 8, "GetAddressQuarter", "qname", "quarter");
    }
}
