package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.voice.server.bean.VoiceCodeTree;

/**
 * The geographic code tree of the voice module mid.
 */
public class ActionCode
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		new VoiceCodeTree( con ).write( rootNode, mid, 0 );
	}
}
