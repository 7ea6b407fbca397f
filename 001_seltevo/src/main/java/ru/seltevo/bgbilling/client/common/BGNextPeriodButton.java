/*
 * A navigation button labelled ">" that moves the period forward and fires "nextPeriod".
 */
package ru.seltevo.bgbilling.client.common;

class BGNextPeriodButton extends BGNavButton
{
	public BGNextPeriodButton(ModelPeriod model, BGPeriodModeButton modeButton)
	{
		super(model, modeButton);
		
		setText(">");
		
		forward = true;
		
		propertyName = "nextPeriod";
	}
}
