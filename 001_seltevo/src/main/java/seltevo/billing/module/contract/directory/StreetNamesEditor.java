package seltevo.billing.module.contract.directory;

/**
 * Справочник улиц города, with the postcode of each street.
 */
public class StreetNamesEditor extends AreaNamesEditor
{
    public StreetNamesEditor()
    {
        super("Справочник улиц", 7, "GetAddressStreet", "stname", "street");
    }
}
