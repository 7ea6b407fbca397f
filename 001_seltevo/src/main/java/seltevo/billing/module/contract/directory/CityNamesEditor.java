package seltevo.billing.module.contract.directory;

/**
 * Справочник городов: saved and deleted as an address directory (mode 5), so a renamed city
 * rewrites the addresses on its streets and a city with houses is kept.
 */
public class CityNamesEditor extends SimpleEditor
{
    public CityNamesEditor()
    {
        super(" Города ", 5);
        updateAction = "UpdateAddressDirectory";
        deleteAction = "DeleteAddressDirectory";
    }
}
