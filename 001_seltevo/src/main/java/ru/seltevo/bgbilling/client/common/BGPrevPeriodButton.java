/*
 * A navigation button labelled "<" that moves the period back and fires "prevPeriod".
 */
package ru.seltevo.bgbilling.client.common;

class BGPrevPeriodButton extends BGNavButton
{
	public BGPrevPeriodButton(ModelPeriod model, BGPeriodModeButton modeButton)
	{
		super(model, modeButton);
		
		setText("<");
		
		forward = false;
		
		propertyName = "prevPeriod";
	}
}
