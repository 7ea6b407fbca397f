package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Deletes the number resource category id (the client offers only categories without children).
 */
public class ActionNumberResourceCategoryDelete extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", 0);
		if(mid <= 0 || id <= 0)
			throw new BGIllegalArgumentException();

		PreparedStatement ps = con.prepareStatement("DELETE FROM number_resource_category_" + mid + " WHERE id=?");
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}
}
