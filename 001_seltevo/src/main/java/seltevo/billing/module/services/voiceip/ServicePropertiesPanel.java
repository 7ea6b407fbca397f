package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.services.ServicePanel;

/**
 * Service properties panel of the VoIP module. Its class name is the help topic ServicePanel
 * opens for the service property editors; the editor tabs come from the package's bundle as for
 * every ServicePanel.
 */
public class ServicePropertiesPanel
	extends ServicePanel
{
}
