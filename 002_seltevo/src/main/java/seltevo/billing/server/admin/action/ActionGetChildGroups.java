package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Возвращает список групп, которые не являются предками запрошенной группы,
 * с отметкой тех, что уже являются её дочерними узлами
 */
public class ActionGetChildGroups extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// A missing or non-positive gid produces no groups element at all.
		int gid= getIntParameter("gid", -1);
		if(gid > 0){

			// запрос дочерних узлов с их идентификаторами
			PreparedStatement ps = con.prepareStatement("SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?");
			final Set<Integer> childs = new HashSet<Integer>();
			try {
				ps.setInt(1, gid);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					childs.add(new Integer(rs.getInt(1)));
				}
			} finally {
				ps.close();
			}

			// запрос групп, которые не могут быть включены в дочерние узлы
			Set<Integer> inadmChilds = new HashSet<Integer>();
			// The group itself is excluded along with its ancestors, so it can never be offered as
			// its own child.
			inadmChilds.add(new Integer(gid));
			inadmChilds = getParents(inadmChilds, gid);

			Element groups = createElement(rootNode, "groups");
			ps = con.prepareStatement("SELECT gr_code, gr_name FROM user_group");
			try {
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					int code = rs.getInt(1);
					Integer icode = new Integer(code);
					String title = rs.getString(2);
					// достаточно того, чтобы группа не была предком запрашиваемой
					// для исключения возможных циклических отношений этих групп
					if(!inadmChilds.contains(icode)){
						Element item = createElement(groups, "item");
						item.setAttribute("id", String.valueOf(code));
						item.setAttribute("title", title);
						// "selected" marks groups that already are direct children of gid.
						if(childs.contains(icode)){
							item.setAttribute("selected", "1");
						}
					}
				}
			} finally {
				ps.close();
			}
		}
	}

	/**
	 * Находит все группы, от которых исходит дочерняя ветка,
	 * заканчивающаяся запрашиваемым узлом.
	 * @param parents набор родительских для дочернего узла gid узлов
	 * @param gid Дочерний узел
	 * @return Найденные родительские узлы
	 * @throws SQLException
	 */
	protected Set<Integer> getParents(Set<Integer> parents, int gid) throws SQLException {
		// Every parent of each group is followed, so all chains upward are walked. Recursion
		// stops at a parent code of 0 or less, or at a code already in the set, which also ends
		// any cycle. The passed set is modified and returned.
		String query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=?";
		PreparedStatement ps = con.prepareStatement(query);
		try {
			ps.setInt(1, gid);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				int parent_code = rs.getInt(1);
				if(parent_code > 0) {
					Integer pcode = new Integer(parent_code);
					if(!parents.contains(pcode)){
						parents.add(pcode);
						parents = getParents(parents, parent_code);
					}
				}
			}
		} finally {
			ps.close();
		}
		return parents;
	}

}
