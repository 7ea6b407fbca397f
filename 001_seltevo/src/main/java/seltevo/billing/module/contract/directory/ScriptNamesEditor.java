package seltevo.billing.module.contract.directory;

/**
 * Названия скриптов поведения, whose functions the script editor edits.
 */
public class ScriptNamesEditor extends SimpleEditor
{
    public ScriptNamesEditor()
    {
        super(" Скрипты поведения ", 15);
    }
}
