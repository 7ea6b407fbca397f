/*
 * Base DAO for entities that keep their own row in tableName and are also linked to a shared
 * entity row and per-type attribute tables. The constructor passes the fixed entity table and
 * column names to AbstractEntityAttrDao. For a new object, update first inserts the entity row to
 * obtain entityId, then runs the subclass updateImpl, removing that entity row if updateImpl
 * fails, and only then saves attributes. deleteImpl removes the object's row, its entity row and
 * all attribute rows in one statement. getFromRS leaves row mapping to getFromRSImpl and can also
 * load attributes.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;

public abstract class AbstractEntityDao<E extends Entity> extends AbstractEntityAttrDao<E> {
	public AbstractEntityDao(Connection con, int mid, String tableName) {
		super(con, mid, tableName, "entityId", "entityId", "value", "entitySpecAttrId", "entity_attr_text", "entity_attr_int", "entity_attr_list", "entity_attr_date", "entity_attr_house", "entity_attr_address", "houseId", "title");
	}

	protected void linkEntity(Entity entity) throws SQLException {
		// RETURN_GENERATED_KEYS lets lastInsertId read the new entity id, which is stored on the
		// object so the later steps of update can refer to it.
		PreparedStatement ps = con.prepareStatement("INSERT INTO entity (entitySpecId, title) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
		ps.setInt(1, entity.getEntitySpecId());
		ps.setString(2, entity.getTitle());
		ps.executeUpdate();
		entity.setEntityId(ServerUtils.lastInsertId(ps));
		ps.close();
	}

	protected void unlinkEntity(int entityId) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM entity WHERE entity.id=?");
		ps.setInt(1, entityId);
		ps.executeUpdate();
		ps.close();
	}

	@Override
	protected int deleteImpl(int id) throws BGException {
		int result = 0;
		try {
			// A single multi-table DELETE removes everything at once; the LEFT JOINs let the
			// object's row still be deleted when some attribute tables hold no rows for it.
			PreparedStatement ps = con.prepareStatement(new StringBuilder()
					.append("DELETE FROM e, entity, entity_attr_text, entity_attr_int, entity_attr_list, entity_attr_date, entity_attr_house, entity_attr_address USING ").append(tableName)
					.append(" as e")
					.append(" LEFT JOIN entity ON entity.id=e.entityId")
					.append(" LEFT JOIN entity_attr_text ON entity_attr_text.entityId=e.entityId")
					.append(" LEFT JOIN entity_attr_int ON entity_attr_int.entityId=e.entityId")
					.append(" LEFT JOIN entity_attr_list ON entity_attr_list.entityId=e.entityId")
					.append(" LEFT JOIN entity_attr_date ON entity_attr_date.entityId=e.entityId")
					.append(" LEFT JOIN entity_attr_house ON entity_attr_house.entityId=e.entityId")
					.append(" LEFT JOIN entity_attr_address ON entity_attr_address.entityId=e.entityId")
					.append(" WHERE e.id=?").toString());

			try {
				ps.setInt(1, id);
				// result is the driver's affected-row count for the whole statement, 0 when no row
				// in tableName has this id.
				result = ps.executeUpdate();
			} finally {
				ps.close();
			}
			return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	@Override
	public void update(E b) throws BGException {
		try {
			// An id of zero or less marks a new object, so an entity row is created before
			// updateImpl and the attribute save run.
			if (b.getId() <= 0) {
				linkEntity(b);
				try {
					updateImpl(b);
				} catch (SQLException e) {
					// If updateImpl fails, the entity row just inserted is deleted so no unlinked
					// entity is left, and the original exception is rethrown.
					unlinkEntity(b.getEntityId());
					throw e;
				} catch (BGException e) {
					unlinkEntity(b.getEntityId());
					throw e;
				}
				// Attributes are saved only after updateImpl succeeds; a failure here is not
				// followed by unlinkEntity.
				updateEntityAttributes(b.getEntityId(), b.getEntityAttributes());
			} else {
				updateImpl(b);
				updateEntityAttributes(b.getEntityId(), b.getEntityAttributes());
			}
		} catch (SQLException e) {
			// SQL errors from either branch, including those rethrown above, go to the inherited
			// processException.
			processException(e);
		}
	}

	@Override
	protected E getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException {
		// Attribute loading relies on the entity spec id and entity id that getFromRSImpl has
		// already set on the result.
		if (loadAttributes) {
			E result = getFromRSImpl(rs);
			result.setEntityAttributes(getEntityAttributes(result.getEntitySpecId(), result.getEntityId()));
			return result;
		} else {
			return getFromRSImpl(rs);
		}
	}
	/**
	 * Subclasses map one row of their table into E; getFromRS decides whether attributes are added
	 * afterwards.
	 */
	protected abstract E getFromRSImpl(ResultSet rs) throws SQLException, BGException;

}
