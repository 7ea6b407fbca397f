package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.voice.server.bean.VoiceCodeTree;

/**
 * The code tree of the module with the zones the map id gives the codes.
 */
public class ActionMapZone
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		new VoiceCodeTree( con ).write( rootNode, mid, getIntParameter( "id", 0 ) );
	}
}
