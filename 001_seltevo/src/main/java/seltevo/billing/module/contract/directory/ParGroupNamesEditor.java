/*
 * SimpleEditor titled " Группы параметров ", with 3 passed as its second argument.
 */
package seltevo.billing.module.contract.directory;

/**
 * Названия групп для параметров. 
 */
@Deprecated
public class ParGroupNamesEditor extends SimpleEditor
{
    public ParGroupNamesEditor()
    {
        super(" Группы параметров ", 3);
    }
}
