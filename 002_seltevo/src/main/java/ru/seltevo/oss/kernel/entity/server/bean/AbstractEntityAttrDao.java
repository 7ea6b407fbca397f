/*
 * Stores and queries typed attribute values for entities of a table given by the subclass, with
 * one side table per value kind (text, int, list, date, house, address) keyed by an entity id
 * column and a spec-attribute id column. Reads go from the entity spec directory to each attribute
 * spec, then to a per-type SELECT that builds one EntityAttr. Writes either upsert a single
 * attribute or delete every stored value of an entity and insert the given map again. Listing
 * builds one SELECT in which each attribute filter adds a join and a WHERE fragment, and
 * filterToPS binds the filter values in the same order. Prepared statements are created lazily on
 * the shared connection and cached in fields, so one instance reuses them and rebinds their
 * parameters on every call.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractManager;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Сущность с аттрибутами основанными на спецификациях
 */
public abstract class AbstractEntityAttrDao<E extends Id> extends AbstractManager<E> {
	/**
	 * Used only by listImpl, to log the SQL text of a query that failed.
	 */
	private static final Logger logger = Logger.getLogger(AbstractEntityAttrDao.class);
	
	/**
	 * Название поля id сущности в таблице entity_attr_*
	 */
	private String idName = "entityId";
	/**
	 * Название поля id сущности в таблице сущьности
	 */
	private String beanIdName = "entityId";
	/**
	 * Название поля значения аттрибута в таблице entity_attr_*
	 */
	private String valueName = "value";
	/**
	 * Название поля для идентификации спецификации аттрибута в таблице entity_attr_*
	 */
	private String typeName = "entitySpecAttrId";

	/**
	 * These names are placed directly into the SQL text. The only constructor overwrites every
	 * default here with its own arguments.
	 */
	private String textTable = "entity_attr_text"; //1
	private String intTable = "entity_attr_int"; //2
	private String listTable = "entity_attr_list"; //3
	private String dateTable = "entity_attr_date"; //4
	private String houseTable = "entity_attr_house"; //5
	
	/**
	 * Имя таблицы хранения аттрибутов для типа домовой адрес, null если не требуется.
	 */
	private String addressTable = "entity_attr_address";
	/**
	 * Column in the address table that holds the house id. getAttribute reads it by name, the
	 * insert and update statements write it, and filterJoin joins address_house on it.
	 */
	private String addressHouseIdName = "houseId";
	/**
	 * Column in the address table that holds the address title. It is read by name in getAttribute
	 * and written as the last value slot of the address insert and update statements.
	 */
	private String addressTitleName = "title";

	/**
	 * Both directories are null until their getters first create them, and they are then kept for
	 * the life of this instance.
	 */
	private Directory<EntitySpec> entitySpecDirectory;
	private Directory<EntitySpecAttr> entitySpecAttrDirectory;
	
	/**
	 * tableName goes to AbstractManager and is the entity table used in list queries and in the
	 * bulk delete. When building that delete, updateEntityAttributes leaves out listTable,
	 * houseTable and addressTable if they are null.
	 */
	public AbstractEntityAttrDao (Connection con, int mid, String tableName, String idName, String beanIdName, String valueName, String typeName, String textTable, String intTable, String listTable, String dateTable, String houseTable, String addressTable, String addressHouseIdName, String addressTitleName) {
		super(con, mid, tableName);
		this.idName = idName;
		this.beanIdName = beanIdName;
		this.valueName = valueName;
		this.typeName  = typeName;
		this.textTable = textTable;
		this.intTable = intTable;
		this.listTable = listTable;
		this.dateTable = dateTable;
		this.houseTable = houseTable;
		this.addressTable = addressTable;
		this.addressHouseIdName = addressHouseIdName;
		this.addressTitleName = addressTitleName;
	}

	/**
	 * Creates the directory on first call for module mid and returns the same object afterwards.
	 */
	protected Directory<EntitySpec> getEntitySpecDirectory() throws BGException {
		if (entitySpecDirectory == null) {
			entitySpecDirectory = ServerDirectoryFactory.newDirectory(EntitySpec.class, con, mid, true);
		}
		return entitySpecDirectory;
	}

	/**
	 * Unlike getEntitySpecDirectory, this passes 0 rather than mid as the module argument.
	 */
	protected Directory<EntitySpecAttr> getEntitySpecAttrDirectory() throws BGException {
		if (entitySpecAttrDirectory == null) {
			entitySpecAttrDirectory = ServerDirectoryFactory.newDirectory(EntitySpecAttr.class, con, 0, true);
		}
		return entitySpecAttrDirectory;
	}

	//text
	private PreparedStatement textPS;
	//int
	private PreparedStatement intPS;
	//list
	private PreparedStatement listPS;
	//date
	private PreparedStatement datePS;
	//house
	private PreparedStatement housePS;	
	//address
	private PreparedStatement addressPS;

	//insert
	private PreparedStatement insertTextPS;
	/**
	 * Each insert getter binds entity id to slot 1 and spec-attribute id to slot 2. The caller
	 * fills slot 3, or slots 3 to 9 for an address, before executing.
	 */
	private PreparedStatement insertIntPS;
	private PreparedStatement insertListPS;
	private PreparedStatement insertDatePS;
	private PreparedStatement insertHousePS;
	private PreparedStatement insertAddressPS;
	//update
	private PreparedStatement updateTextPS;
	/**
	 * The update statements put the value first. Their getters therefore bind entity id to slot 2
	 * and spec-attribute id to slot 3, or to slots 8 and 9 for an address, and the caller fills
	 * the value slots from 1.
	 */
	private PreparedStatement updateIntPS;
	private PreparedStatement updateListPS;
	private PreparedStatement updateDatePS;
	private PreparedStatement updateHousePS;
	private PreparedStatement updateAddressPS;
	
	/**
	 * Prepares the statement once and then reuses it. It rebinds both keys on every call, because
	 * a cached statement keeps the parameters from its previous use. With the defaults the text is
	 * SELECT value FROM entity_attr_text WHERE entityId=? AND entitySpecAttrId=?.
	 */
	private PreparedStatement getTextPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (textPS == null) {
			textPS = con.prepareStatement(new StringBuilder()
					.append("SELECT ").append(valueName).append(" FROM ").append(textTable)
					.append(" WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		textPS.setInt(1, entityId);
		textPS.setInt(2, entitySpecAttrId);
		return textPS;
	}

	/**
	 * Same pattern as getTextPS, against the int table.
	 */
	private PreparedStatement getIntPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (intPS == null) {
			intPS = con.prepareStatement(new StringBuilder()
					.append("SELECT ").append(valueName).append(" FROM ").append(intTable)
					.append(" WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		intPS.setInt(1, entityId);
		intPS.setInt(2, entitySpecAttrId);
		return intPS;
	}

	/**
	 * Same pattern as getTextPS, against the date table.
	 */
	private PreparedStatement getDatePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (datePS == null) {
			datePS = con.prepareStatement(new StringBuilder()
					.append("SELECT ").append(valueName).append(" FROM ").append(dateTable)
					.append(" WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		datePS.setInt(1, entityId);
		datePS.setInt(2, entitySpecAttrId);
		return datePS;
	}

	/**
	 * Also returns the title of the chosen list item from entity_spec_attr_list as column 2.
	 * Because this is a LEFT JOIN, the title is null when no item row matches the stored value.
	 */
	private PreparedStatement getListPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (listPS == null) {
			listPS = con.prepareStatement(new StringBuilder()
					.append("SELECT v.").append(valueName).append(", t.title FROM ").append(listTable).append(" as v")
					.append(" LEFT JOIN entity_spec_attr_list as t ON t.id=v.").append(valueName)
					.append(" WHERE v.").append(idName).append("=? AND v.").append(typeName).append("=?").toString());
		}
		listPS.setInt(1, entityId);
		listPS.setInt(2, entitySpecAttrId);
		return listPS;
	}

	/**
	 * Returns the stored house id and the house title from address_house as column 2. Because this
	 * is a LEFT JOIN, the title is null when no house row matches.
	 */
	private PreparedStatement getHousePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (housePS == null) {
			housePS = con.prepareStatement(new StringBuilder().append("SELECT v.").append(valueName).append(", t.title FROM ")
					.append(houseTable).append(" as v")
					.append(" LEFT JOIN address_house as t ON t.id=v.").append(valueName)
					.append(" WHERE v.").append(idName).append("=? AND v.").append(typeName).append("=?").toString());
		}
		housePS.setInt(1, entityId);
		housePS.setInt(2, entitySpecAttrId);
		return housePS;
	}
	
	/**
	 * Selects every column, so getAttribute reads the address fields by column name rather than by
	 * position.
	 */
	private PreparedStatement getAddressPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (addressPS == null) {
			addressPS = con.prepareStatement(new StringBuilder()
					.append("SELECT * FROM ")
					.append(addressTable)
					.append("  WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		addressPS.setInt(1, entityId);
		addressPS.setInt(2, entitySpecAttrId);
		return addressPS;
	}

	/**
	 * Binds only the two key slots. Slot 3, the value, stays as set by the previous use until the
	 * caller sets it.
	 */
	private PreparedStatement getInsertTextPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertTextPS == null) {
			insertTextPS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(textTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ").append(valueName).append(")" + " VALUES (?, ?, ?)")
					.toString());
		}
		insertTextPS.setInt(1, entityId);
		insertTextPS.setInt(2, entitySpecAttrId);
		return insertTextPS;
	}

	private PreparedStatement getInsertIntPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertIntPS == null) {
			insertIntPS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(intTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ").append(valueName).append(")" + " VALUES (?, ?, ?)")
					.toString());
		}
		insertIntPS.setInt(1, entityId);
		insertIntPS.setInt(2, entitySpecAttrId);
		return insertIntPS;
	}

	private PreparedStatement getInsertDatePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertDatePS == null) {
			insertDatePS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(dateTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ").append(valueName).append(")").append(" VALUES (?, ?, ?)")
					.toString());
		}
		insertDatePS.setInt(1, entityId);
		insertDatePS.setInt(2, entitySpecAttrId);
		return insertDatePS;
	}

	private PreparedStatement getInsertListPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertListPS == null) {
			insertListPS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(listTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ").append(valueName).append(")").append(" VALUES (?, ?, ?)")
					.toString());
		}
		insertListPS.setInt(1, entityId);
		insertListPS.setInt(2, entitySpecAttrId);
		return insertListPS;
	}

	private PreparedStatement getInsertHousePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertHousePS == null) {
			insertHousePS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(houseTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ").append(valueName).append(")").append(" VALUES (?, ?, ?)")
					.toString());
		}
		insertHousePS.setInt(1, entityId);
		insertHousePS.setInt(2, entitySpecAttrId);
		return insertHousePS;
	}
	
	/**
	 * Nine placeholders in column order: entity id, spec-attribute id, house id, pod, floor, flat,
	 * room, comment, title. The caller must set slots 3 to 9.
	 */
	private PreparedStatement getInsertAddressPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (insertAddressPS == null) {
			insertAddressPS = con.prepareStatement(new StringBuilder()
					.append("INSERT INTO ").append(addressTable)
					.append(" (").append(idName).append(", ").append(typeName).append(", ")
						.append(addressHouseIdName).append(", pod, floor, flat, room, comment, ").append(addressTitleName).append(")")
							.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")
					.toString());
		}
		insertAddressPS.setInt(1, entityId);
		insertAddressPS.setInt(2, entitySpecAttrId);
		return insertAddressPS;
	}

	/**
	 * The value goes in slot 1 and the keys go in slots 2 and 3, following the order of the SET
	 * and WHERE clauses.
	 */
	private PreparedStatement getUpdateTextPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateTextPS == null) {
			updateTextPS = con.prepareStatement(new StringBuilder()
					.append("UPDATE ").append(textTable)
					.append(" SET ").append(valueName).append("=? WHERE ").append(idName).append("=? AND ").append(typeName).append("=?")
					.toString());
		}
		updateTextPS.setInt(2, entityId);
		updateTextPS.setInt(3, entitySpecAttrId);
		return updateTextPS;
	}

	private PreparedStatement getUpdateIntPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateIntPS == null) {
			updateIntPS = con.prepareStatement(new StringBuilder()
					.append("UPDATE ").append(intTable)
					.append(" SET ").append(valueName).append("=? WHERE ").append(idName).append("=? AND ").append(typeName).append("=?")
					.toString());
		}
		updateIntPS.setInt(2, entityId);
		updateIntPS.setInt(3, entitySpecAttrId);
		return updateIntPS;
	}

	private PreparedStatement getUpdateDatePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateDatePS == null) {
			updateDatePS = con.prepareStatement(new StringBuilder()
					.append("UPDATE ").append(dateTable)
					.append(" SET ").append(valueName).append("=? WHERE ").append(idName).append("=? AND ").append(typeName).append("=?")
					.toString());
		}
		updateDatePS.setInt(2, entityId);
		updateDatePS.setInt(3, entitySpecAttrId);
		return updateDatePS;
	}

	private PreparedStatement getUpdateListPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateListPS == null) {
			updateListPS = con.prepareStatement(new StringBuilder()
					.append("UPDATE ").append(listTable)
					.append(" SET ").append(valueName).append("=? WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		updateListPS.setInt(2, entityId);
		updateListPS.setInt(3, entitySpecAttrId);
		return updateListPS;
	}

	private PreparedStatement getUpdateHousePS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateHousePS == null) {
			updateHousePS = con.prepareStatement(new StringBuilder().append("UPDATE ").append(houseTable).append(" SET ").append(valueName).append("=? WHERE ").append(idName).append("=? AND ").append(typeName).append("=?").toString());
		}
		updateHousePS.setInt(2, entityId);
		updateHousePS.setInt(3, entitySpecAttrId);
		return updateHousePS;
	}
	
	/**
	 * Slots 1 to 7 hold house id, pod, floor, flat, room, comment and title, set by the caller.
	 * Slots 8 and 9 hold the keys set here.
	 */
	private PreparedStatement getUpdateAddressPS(int entityId, int entitySpecAttrId) throws SQLException {
		if (updateAddressPS == null) {
			updateAddressPS = con.prepareStatement(new StringBuilder()
					.append("UPDATE ").append(addressTable)
					.append(" SET ").append(addressHouseIdName).append("=?, pod=?, floor=?, flat=?, room=?, comment=?, ").append(addressTitleName)
					.append("=?").append(" WHERE ").append(idName).append("=? AND ").append(typeName).append("=?")
					.toString());
		}
		updateAddressPS.setInt(8, entityId);
		updateAddressPS.setInt(9, entitySpecAttrId);
		return updateAddressPS;
	}

	/**
	 * Возвращает аттрибут, сущности с заданным id, определяемый заданной спецификацией.
	 * Если сущность не имеет аттрибута возврашает null.
	 * @param entityId
	 * @param spec
	 * @return
	 * @throws BGException
	 */
	protected EntityAttr getAttribute(int entityId, EntitySpecAttr spec) throws BGException {
		// Stays null when the side table has no row for this entity and spec, and null is then
		// returned.
		EntityAttr result = null;
		try {
			// The spec type selects the table and the EntityAttr subclass. An unknown type throws
			// IllegalArgumentException, which is not wrapped because only SQLException is caught.
			switch (spec.getType()) {
				case EntitySpecAttr.TYPE_TEXT:
					PreparedStatement ps = getTextPS(entityId, spec.getId());
					ResultSet rs = ps.executeQuery();
					// Only the first row is read, so any further rows for the same entity and spec
					// are ignored.
					if (rs.next()) {
						result = new EntityAttrText(entityId, spec.getId(), rs.getString(1));
					}
					rs.close();
					break;
				case EntitySpecAttr.TYPE_INT:
					ps = getIntPS(entityId, spec.getId());
					rs = ps.executeQuery();
					if (rs.next()) {
						// JDBC getInt returns 0 for an SQL NULL, so a null stored value comes back
						// as 0.
						result = new EntityAttrInt(entityId, spec.getId(), rs.getInt(1));
					}
					rs.close();
					break;
				case EntitySpecAttr.TYPE_LIST:
					ps = getListPS(entityId, spec.getId());
					rs = ps.executeQuery();
					if (rs.next()) {
						// Column 1 is the list item id and column 2 is its title from the join,
						// which may be null.
						result = new EntityAttrList(entityId, spec.getId(), rs.getInt(1), rs.getString(2));
					}
					rs.close();
					break;
				case EntitySpecAttr.TYPE_DATE:
					ps = getDatePS(entityId, spec.getId());
					rs = ps.executeQuery();
					if (rs.next()) {
						result = new EntityAttrDate(entityId, spec.getId(), rs.getDate(1));
					}
					rs.close();
					break;
				case EntitySpecAttr.TYPE_HOUSE:
					ps = getHousePS(entityId, spec.getId());
					rs = ps.executeQuery();
					if (rs.next()) {
						result = new EntityAttrHouse(entityId, spec.getId(), rs.getInt(1), rs.getString(2));
					}
					rs.close();
					break;
				case EntitySpecAttr.TYPE_ADDRESS:
					ps = getAddressPS(entityId, spec.getId());
					rs = ps.executeQuery();
					if (rs.next()) {
						// Integer fields read as 0 when NULL, and string fields read as null.
						result = new EntityAttrAddress(entityId, spec.getId(), rs.getInt(addressHouseIdName), rs.getInt("pod"), rs.getInt("floor"),
								rs.getString("flat"), rs.getString("room"), rs.getString("comment"), rs.getString(addressTitleName));
					}
					rs.close();
					break;				
				default:
					throw new IllegalArgumentException();
			}
			return result;
		} catch (SQLException e) {
			// SQL errors are wrapped in BGException, so callers see a single checked exception
			// type.
			throw new BGException(e);
		}
	}
	
	/**
	 * Возвращает обработанный Map аттrибутов сущности для заданного типа сущности
	 * @param entirySpecId
	 * @param entityId
	 * @return
	 * @throws BGException
	 */
	protected Map<Integer, EntityAttr> getEntityAttributes(int entirySpecId, int entityId) throws BGException {
		// Returns null when the entity spec id is unknown to the directory.
		Directory<EntitySpec> dir = getEntitySpecDirectory();
		EntitySpec spec = dir.get(entirySpecId);
		if (spec != null) {
			// A LinkedHashMap keeps the order of the spec's attribute list. It is keyed by
			// spec-attribute id, and attributes with no stored row are left out, so an entity with
			// no values yields an empty map. Each attribute costs one query.
			Map<Integer, EntityAttr> result = new LinkedHashMap<Integer, EntityAttr>(spec.getAttributeList().size());
			for (EntitySpecAttr sa : spec.getAttributeList()) {
				EntityAttr a = getAttribute(entityId, sa);
				if (a != null) {
					result.put(a.getEntitySpecAttrId(), a);
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Upserts one attribute. It first runs an UPDATE and inserts only when no row was affected.
	 * The spec attribute must exist in the directory, and the runtime class of a must match the
	 * spec type, or the cast fails. For example, text spec 7 for entity 15 runs UPDATE ...
	 * value='x' WHERE entityId=15 AND entitySpecAttrId=7, and if 0 rows are affected it runs
	 * INSERT (15, 7, 'x').
	 */
	protected void updateEntityAttribute(int entityId, EntityAttr a) throws SQLException, BGException {
		Directory<EntitySpecAttr> dir = getEntitySpecAttrDirectory();
		// The stored type of the spec attribute, not the class of a, decides which table is
		// written.
		EntitySpecAttr sa = dir.get(a.getEntitySpecAttrId());
		
		switch (sa.getType()) {
			case EntitySpecAttr.TYPE_TEXT:
				PreparedStatement ps = getUpdateTextPS(entityId, a.getEntitySpecAttrId());
				ps.setString(1, ((EntityAttrText) a).getValue());
				// executeUpdate returns the affected row count, and a count of 0 is taken as
				// meaning no row exists yet.
				if (ps.executeUpdate() == 0) {
					ps = getInsertTextPS(entityId, a.getEntitySpecAttrId());
					ps.setString(3, ((EntityAttrText) a).getValue());
					ps.executeUpdate();
				}
				break;
			case EntitySpecAttr.TYPE_INT:
				ps = getUpdateIntPS(entityId, a.getEntitySpecAttrId());
				ps.setInt(1, ((EntityAttrInt) a).getValue());
				if (ps.executeUpdate() == 0) {
					ps = getInsertIntPS(entityId, a.getEntitySpecAttrId());
					ps.setInt(3, ((EntityAttrInt) a).getValue());
					ps.executeUpdate();
				}
				break;
			case EntitySpecAttr.TYPE_LIST:
				ps = getUpdateListPS(entityId, a.getEntitySpecAttrId());
				ps.setInt(1, ((EntityAttrList) a).getValue());
				if (ps.executeUpdate() == 0) {
					ps = getInsertListPS(entityId, a.getEntitySpecAttrId());
					ps.setInt(3, ((EntityAttrList) a).getValue());
					ps.executeUpdate();
				}
				break;
			case EntitySpecAttr.TYPE_DATE:
				ps = getUpdateDatePS(entityId, a.getEntitySpecAttrId());
				// The date is converted to java.sql.Date before binding, both for the update and
				// for the fallback insert.
				ps.setDate(1, TimeUtils.convertDateToSqlDate(((EntityAttrDate) a).getValue()));
				if (ps.executeUpdate() == 0) {
					ps = getInsertDatePS(entityId, a.getEntitySpecAttrId());
					ps.setDate(3, TimeUtils.convertDateToSqlDate(((EntityAttrDate) a).getValue()));
					ps.executeUpdate();
				}
				break;
			case EntitySpecAttr.TYPE_HOUSE:
				ps = getUpdateHousePS(entityId, a.getEntitySpecAttrId());
				// For a house attribute the stored value is the house id. The title is not
				// written, because it comes from address_house when read.
				ps.setInt(1, ((EntityAttrHouse) a).getHouseId());
				if (ps.executeUpdate() == 0) {
					ps = getInsertHousePS(entityId, a.getEntitySpecAttrId());
					ps.setInt(3, ((EntityAttrHouse) a).getHouseId());
					ps.executeUpdate();
				}
				break;			
			case EntitySpecAttr.TYPE_ADDRESS:
				ps = getUpdateAddressPS(entityId, a.getEntitySpecAttrId());
				EntityAttrAddress address = (EntityAttrAddress) a;
				// All seven address fields are bound here for the update, then bound again at the
				// shifted slots 3 to 9 if the insert is needed.
				ps.setInt(1, address.getHouseId());
				ps.setInt(2, address.getPod());
				ps.setInt(3, address.getFloor());
				ps.setString(4, address.getFlat());
				ps.setString(5, address.getRoom());
				ps.setString(6, address.getComment());
				ps.setString(7, address.getTitle());
				if (ps.executeUpdate() == 0) {
					ps = getInsertAddressPS(entityId, a.getEntitySpecAttrId());
					ps.setInt(3, address.getHouseId());
					ps.setInt(4, address.getPod());
					ps.setInt(5, address.getFloor());
					ps.setString(6, address.getFlat());
					ps.setString(7, address.getRoom());
					ps.setString(8, address.getComment());
					ps.setString(9, address.getTitle());
					ps.executeUpdate();
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Cached bulk delete statement, built on the first call to updateEntityAttributes.
	 */
	private PreparedStatement deleteAttributesPS = null;

	/**
	 * Replaces every attribute of the entity. It deletes all stored values in all side tables,
	 * then inserts each entry of the map. A null or empty map therefore leaves the entity with no
	 * attributes. The delete and the inserts are separate statements on the shared connection.
	 */
	protected void updateEntityAttributes(int entityId, Map<Integer, EntityAttr> entityAttributes) throws BGException, SQLException {
		Directory<EntitySpecAttr> dir = getEntitySpecAttrDirectory();
		// удалить ранее проставленные audrib значения
		PreparedStatement ps = deleteAttributesPS;
		// The query is built once. With all tables set it reads DELETE FROM text, int, list, date,
		// house, address USING entity table LEFT JOIN each side table ON side.entityId =
		// entity.beanId WHERE entity.beanId=?, using the multi-table DELETE ... USING form.
		if (ps == null) {
			StringBuilder query = new StringBuilder(100);
			query.append("DELETE FROM ").append(textTable).append(", ").append(intTable).append(", ");
			if (listTable != null) {
				query.append(listTable).append(", ");
			}
			query.append(dateTable).append(", ");
			if (houseTable != null) {
				query.append(houseTable).append(", ");
			}
			if (addressTable != null) {
				query.append(addressTable).append(", ");
			}
			// убрать последнюю запятую
			query.setLength(query.length() - 2);
			query.append(" USING ").append(tableName);
	
			// Produces "tableName.beanIdName". It is used in the final WHERE, so the delete
			// touches only rows joined to this one entity.
			String tableNameDotBeanId = new StringBuilder(String.valueOf(tableName)).append('.').append(beanIdName).toString();
			// Produces ".idName=tableName.beanIdName". Appended after a side table name, it forms
			// that table's ON condition. For example, with the defaults and the text table this
			// gives entity_attr_text.entityId=tableName.entityId.
			String dotIdDotTableNameDotBeanId = new StringBuilder(".").append(idName).append('=').append(tableName).append('.').append(beanIdName).toString();
			query.append(" LEFT JOIN ").append(textTable).append(" ON ").append(textTable).append(dotIdDotTableNameDotBeanId);
			if (intTable != null) {
				query.append(" LEFT JOIN ").append(intTable).append(" ON ").append(intTable).append(dotIdDotTableNameDotBeanId);
			}
			if (listTable != null) {
				query.append(" LEFT JOIN ").append(listTable).append(" ON ").append(listTable).append(dotIdDotTableNameDotBeanId);
			}
			query.append(" LEFT JOIN ").append(dateTable).append(" ON ").append(dateTable).append(dotIdDotTableNameDotBeanId);
			if (houseTable != null) {
				query.append(" LEFT JOIN ").append(houseTable).append(" ON ").append(houseTable).append(dotIdDotTableNameDotBeanId);
			}
			if (addressTable != null) {
				query.append(" LEFT JOIN ").append(addressTable).append(" ON ").append(addressTable).append(dotIdDotTableNameDotBeanId);
			}
			query.append(" WHERE ").append(tableNameDotBeanId).append("=?");
			// The statement is stored in the field so that later calls skip building the query.
			ps = deleteAttributesPS = con.prepareStatement(query.toString());
		}
		ps.setInt(1, entityId);
		ps.executeUpdate();
		// добавить существующие audrib значения
		if (entityAttributes != null && entityAttributes.size() != 0) {
			for (EntityAttr a : entityAttributes.values()) {
				// As in updateEntityAttribute, the spec attribute is looked up to choose the
				// table. It must exist and match the class of the value. Only inserts are used
				// here, because the delete above has already removed any old rows.
				EntitySpecAttr sa = dir.get(a.getEntitySpecAttrId());
				switch (sa.getType()) {
					case EntitySpecAttr.TYPE_TEXT :
						ps = getInsertTextPS(entityId, a.getEntitySpecAttrId());
						ps.setString(3, ((EntityAttrText) a).getValue());
						ps.executeUpdate();
						break;
					case EntitySpecAttr.TYPE_INT :
						ps = getInsertIntPS(entityId, a.getEntitySpecAttrId());
						ps.setInt(3, ((EntityAttrInt) a).getValue());
						ps.executeUpdate();
						break;
					case EntitySpecAttr.TYPE_LIST :
						ps = getInsertListPS(entityId, a.getEntitySpecAttrId());
						ps.setInt(3, ((EntityAttrList) a).getValue());
						ps.executeUpdate();
						break;
					case EntitySpecAttr.TYPE_DATE :
						ps = getInsertDatePS(entityId, a.getEntitySpecAttrId());
						ps.setDate(3, TimeUtils.convertDateToSqlDate(((EntityAttrDate) a).getValue()));
						ps.executeUpdate();
						break;
					case EntitySpecAttr.TYPE_HOUSE :
						ps = getInsertHousePS(entityId, a.getEntitySpecAttrId());
						ps.setInt(3, ((EntityAttrHouse) a).getHouseId());
						ps.executeUpdate();
						break;
					case EntitySpecAttr.TYPE_ADDRESS :
						ps = getInsertAddressPS(entityId, a.getEntitySpecAttrId());
						EntityAttrAddress address = (EntityAttrAddress) a;
						ps.setInt(3, address.getHouseId());
						ps.setInt(4, address.getPod());
						ps.setInt(5, address.getFloor());
						ps.setString(6, address.getFlat());
						ps.setString(7, address.getRoom());
						ps.setString(8, address.getComment());
						ps.setString(9, address.getTitle());
						ps.executeUpdate();
						break;
					default :
						throw new IllegalArgumentException();
				}
			}
		}
	}
	
	/**
	 * With page null, or a page index of 0 or less, pageSize becomes 0 and listImpl adds no LIMIT.
	 * SQL_CALC_FOUND_ROWS makes the server count all matching rows regardless of LIMIT, and
	 * foundRows reads that count on the same connection right after the query, which fills
	 * page.setRecordCount.
	 */
	protected List<E> list(boolean loadAttributes, Page page, List<FilterEntityAttr> entityFilter, String filter, String orderBy, Object... params) throws BGException {
		try {
			int pageSize, pageIndex;
			if (page != null) {
				pageSize = page.getPageSize();
				pageIndex = page.getPageIndex();
				if (pageIndex <= 0) {
					pageSize = 0;					
				}
			} else {
				pageSize = 0;
				pageIndex = 0;
			}
			List<E> result = listImpl(loadAttributes, pageSize, pageIndex, new StringBuilder().append("SQL_CALC_FOUND_ROWS ").append(tableName).append(".*").toString(), entityFilter, filter, orderBy, params);
			if (page != null) {
				page.setRecordCount(ServerUtils.foundRows(con));
			}
			return result;
		} catch (SQLException e) {
			// An SQLException at this level is passed to processException. The empty list is
			// returned only if that call does not throw.
			processException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Orders filters as int, list, house, date, text, address, with weights 0 to 5, so subtracting
	 * weights cannot overflow. Any other filter subclass throws IllegalArgumentException during
	 * the sort.
	 */
	protected static final Comparator<FilterEntityAttr> filterWeightComparator = new Comparator<FilterEntityAttr>() {
		private int getWeight(FilterEntityAttr o) {
			if (o instanceof FilterEntityAttrInt) {
				return 0;
			}
			else if (o instanceof FilterEntityAttrList) {
				return 1;
			}
			else if (o instanceof FilterEntityAttrHouse) {
				return 2;
			}
			else if (o instanceof FilterEntityAttrDate) {
				return 3;
			}
			else if (o instanceof FilterEntityAttrText) {
				return 4;
			}
			else if (o instanceof FilterEntityAttrAddress) {
				return 5;
			}
			else {
				throw new IllegalArgumentException();
			}			
		}
		@Override
		public int compare(FilterEntityAttr o1, FilterEntityAttr o2) {
			return getWeight(o1) - getWeight(o2);
		}
	};
	
	/**
	 * A null list becomes an immutable empty list. Lists with two or more filters are sorted by
	 * weight, and any list that is not an ArrayList is first copied into one. An ArrayList passed
	 * in is sorted in place, so the caller's list is reordered.
	 */
	public List<FilterEntityAttr> filterInit(List<FilterEntityAttr> entityFilter) {
		if (entityFilter == null) {
			entityFilter = Collections.emptyList();
		} else {
			if (entityFilter.size() > 1) {
				if (!(entityFilter instanceof ArrayList)) {
					entityFilter = new ArrayList<>(entityFilter);
				}
				Collections.sort(entityFilter, filterWeightComparator);
			}
		}
		return entityFilter;
	}
	
	/**
	 * Assembles SELECT what FROM tableName, then the filter joins, WHERE, ORDER BY and LIMIT.
	 * Parameters are bound in the order their placeholders appear: params for the caller's filter
	 * text, then the attribute filter values, then the limit pair. This works only because the
	 * caller's filter text is written before the generated conditions and the join clauses hold no
	 * placeholders.
	 */
	private List<E> listImpl(boolean loadAttributes, int pageSize, int pageIndex, String what, List<FilterEntityAttr> entityFilter, String filter, String orderBy, Object... params) throws BGException {
		StringBuilder query = new StringBuilder(128);
		PreparedStatement ps = null;
		try {
			entityFilter = filterInit(entityFilter);
			Collections.sort(entityFilter, filterWeightComparator);
			query
			.append("SELECT ").append(what)
			.append(" FROM ").append(tableName);

			StringBuilder where = new StringBuilder(64);

			// An empty prefix is passed because the WHERE keyword and the joining AND are added
			// below.
			filterJoin(query, "", where, entityFilter);

			// When both the caller's filter and the generated conditions exist, they are joined
			// with AND. When only one exists, it alone follows WHERE.
			if ((filter != null && filter.length() > 0) || where.length() > 0) {
				query.append("\n WHERE ");
				if ((filter != null && filter.length() > 0)) {
					query.append(filter);
					if (where.length() > 0) {
						query.append("\n AND");
					}
				}
				query.append(where);
			}
			if (orderBy != null && orderBy.length() > 0) {
				// orderBy is pasted into the SQL text, so it must match orderByPattern, otherwise
				// the query is refused with BGException.
				if (orderByPattern.matcher(orderBy).matches()) {
					query.append("\n ORDER BY ").append(orderBy);
				} else {
					throw new BGException("Неправильный запрос");
				}
			}
			if (pageSize > 0) {
				query.append(" LIMIT ?, ?");
			}

			ps = con.prepareStatement(query.toString());

			int idx = 0;

			for (int i = 0; i < params.length; i++) {
				idx++;
				ps.setObject(idx, params[i]);
			}

			idx = filterToPS(ps, idx, entityFilter);

			if (pageSize > 0) {
				// pageIndex is 1-based. For example, page 3 with size 25 gives LIMIT 50, 25.
				ps.setInt(++idx, (pageIndex - 1) * pageSize);
				ps.setInt(++idx, pageSize);
			}

			ResultSet rs = ps.executeQuery();

			List<E> result = new ArrayList<>();
			while (rs.next()) {
				// Each row is mapped by the subclass, which also loads attributes when
				// loadAttributes is true.
				result.add(getFromRS(rs, loadAttributes));
			}
			return result;
		} catch (SQLException e) {
			// The SQL text that failed is logged before the exception is wrapped.
			logger.error(query.toString());
			throw new BGException(e);
		} finally {
			// The statement is prepared per call and closed here. Closing it also closes its
			// ResultSet.
			ServerUtils.closeStatement(ps);
		}
	}

	/**
	 * The single-argument form from AbstractManager always loads attributes.
	 */
	@Override
	protected final E getFromRS(ResultSet rs) throws SQLException, BGException {
		return getFromRS(rs, true);
	}

	/**
	 * Subclasses build the entity from the current row. loadAttributes tells them whether to also
	 * fetch its attributes.
	 */
	protected abstract E getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException;

	/**
	 * For each filter, adds one INNER JOIN of its side table under the alias table_N, with N
	 * counting from 1. The join is ON alias.idName = entity.beanIdName AND alias.typeName IN (spec
	 * ids). Each filter also adds one condition "(...)\n AND" to where. filterToPS must later
	 * receive the same list, in the same order, so that the placeholders line up. For example, a
	 * first int filter adds JOIN entity_attr_int AS entity_attr_int_1 and the condition
	 * (entity_attr_int_1.value=?).
	 */
	public void filterJoin(StringBuilder query, String wherePrefix, StringBuilder where, List<FilterEntityAttr> entityFilter) {
		int tableId = 0;
		// The starting length is recorded so that the final trim runs only when this call appended
		// something.
		int whereLength = where.length();
		String tableName;
		for (int i = 0, size = entityFilter.size(); i < size; i++) {
			FilterEntityAttr a = entityFilter.get(i);
			tableId++;
			query.append("\n INNER JOIN ");
			// The caller's prefix is written only once, before the first filter's condition.
			if(i == 0) {
				where.append(wherePrefix);
			}
			where.append(" (");

			String addressHouseTableName = null;

			if (a instanceof FilterEntityAttrText) {
				tableName = new StringBuilder(String.valueOf(textTable)).append("_").append(tableId).toString();
				query.append(textTable).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(valueName).append(" LIKE ?");
			} else if (a instanceof FilterEntityAttrInt) {
				tableName = new StringBuilder(String.valueOf(intTable)).append("_").append(tableId).toString();
				query.append(intTable).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(valueName).append("=?");
			} else if (a instanceof FilterEntityAttrList) {
				tableName = new StringBuilder(String.valueOf(listTable)).append("_").append(tableId).toString();
				query.append(listTable).append(" AS ").append(tableName);
				where.append(tableName).append('.').append(valueName).append("=?");
			} else if (a instanceof FilterEntityAttrDate) {
				tableName = new StringBuilder(String.valueOf(dateTable)).append("_").append(tableId).toString();
				query.append(dateTable).append(" AS ").append(tableName);

				FilterEntityAttrDate period = (FilterEntityAttrDate) a;
				// When from and to are equal and both set, a single equality with one placeholder
				// is used. Otherwise the condition becomes (v>=? OR ? IS NULL) AND (v<=? OR ? IS
				// NULL), where the outer parentheses come from the surrounding " (" and ")". That
				// gives four placeholders, so either bound may be left open by binding null.
				if (period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals(period.getPeriodTo())) {
					where.append(tableName).append('.').append(valueName).append("=?");
				} else {
					where.append(tableName).append('.').append(valueName).append(">=? OR ? IS NULL) AND (").append(tableName).append('.').append(valueName).append("<=? OR ? IS NULL");
				}
			} else if (a instanceof FilterEntityAttrHouse) {
				tableName = new StringBuilder(String.valueOf(houseTable)).append("_").append(tableId).toString();
				query.append(houseTable).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(valueName).append("=?");
			} else if (a instanceof FilterEntityAttrAddress) {
				tableName = new StringBuilder(String.valueOf(addressTable)).append("_").append(tableId).toString();
				// The address filter also needs the house row for street, house and frac. The
				// alias address_house_N is joined below, after the ON clause of the address table.
				addressHouseTableName = new StringBuilder("address_house_").append(tableId).toString();
				query.append(addressTable).append(" AS ").append(tableName);

				where.append("(? OR ").append(addressHouseTableName).append('.').append("streetid=?)");
				where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("house=?)");
				where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("frac=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("pod=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("flat=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("room=?)");
			} else {
				throw new IllegalArgumentException();
			}
			// this.tableName is used because the local variable tableName shadows the entity table
			// name inside this method.
			query.append(" ON ").append(tableName).append('.').append(idName).append('=').append(this.tableName).append('.').append(beanIdName);
			query.append(" AND ").append(tableName).append('.').append(typeName);
			if (a.getEntitySpecAttrIds() != null && a.getEntitySpecAttrIds().size() > 0) {
				query.append(" IN (").append(Utils.toString(a.getEntitySpecAttrIds())).append(")");
			}
			// The LEFT JOIN to address_house is placed after the ON clause of the address table,
			// because its own ON clause refers to that alias.
			if (a instanceof FilterEntityAttrAddress) {
				query.append("\n LEFT JOIN address_house AS ").append(addressHouseTableName);
				query.append(" ON ").append(addressHouseTableName).append(".id=").append(tableName).append('.').append(addressHouseIdName);
			}
			where.append(")\n AND");
		}
		// Removes the trailing "\n AND" after the last condition, which is five characters:
		// newline, space, A, N, D.
		if (where.length() > whereLength) {
			where.setLength(where.length() - 5);
		}
	}
	
	/**
	 * Binds the filter values starting after idx and returns the last index used, so callers can
	 * continue numbering from it, as listImpl does for LIMIT. The number of placeholders per
	 * filter matches filterJoin: text, int, list and house take 1, date takes 1 or 4, and address
	 * takes 12.
	 */
	public int filterToPS(PreparedStatement ps, int idx, List<FilterEntityAttr> entityFilter) throws SQLException {
		for (int i = 0, size = entityFilter.size(); i < size; i++) {
			FilterEntityAttr a = entityFilter.get(i);

			if (a instanceof FilterEntityAttrText) {
				// The value is wrapped as %value% for a substring LIKE. For example, abc becomes
				// %abc%, and any % or _ inside the value also acts as a LIKE wildcard.
				ps.setString(++idx, new StringBuilder("%").append(((FilterEntityAttrText) a).getValue()).append("%").toString());
			} else if (a instanceof FilterEntityAttrInt) {
				ps.setInt(++idx, ((FilterEntityAttrInt) a).getValue());

			} else if (a instanceof FilterEntityAttrList) {
				ps.setInt(++idx, ((FilterEntityAttrList) a).getValue());
			} else if (a instanceof FilterEntityAttrHouse) {
				ps.setInt(++idx, ((FilterEntityAttrHouse) a).getValue());
			} else if (a instanceof FilterEntityAttrDate) {
				FilterEntityAttrDate period = (FilterEntityAttrDate) a;
				// This uses the same equality test as filterJoin, so the number of dates bound
				// matches the placeholders written there.
				if (period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals(period.getPeriodTo())) {
					ps.setDate(++idx, TimeUtils.convertDateToSqlDate(period.getPeriodFrom()));
				} else {
					Date periodFrom = TimeUtils.convertDateToSqlDate(period.getPeriodFrom());
					Date periodTo = TimeUtils.convertDateToSqlDate(period.getPeriodTo());
					
					// Each bound is bound twice: once for the comparison and once for the "? IS
					// NULL" test beside it.
					ps.setDate(++idx, periodFrom);
					ps.setDate(++idx, periodFrom);
					ps.setDate(++idx, periodTo);
					ps.setDate(++idx, periodTo);
				}

			} else if (a instanceof FilterEntityAttrAddress) {
				FilterEntityAttrAddress address = (FilterEntityAttrAddress) a;
				// Each criterion binds a skip flag followed by the value. A street id or pod of 0
				// or less, or a blank string, sets the flag to true, so that criterion does not
				// narrow the result.
				ps.setBoolean(++idx, address.getStreetId() <= 0);
				ps.setInt(++idx, address.getStreetId());
				ps.setBoolean(++idx, Utils.isBlankString(address.getHouse()));
				ps.setString(++idx, address.getHouse());
				ps.setBoolean(++idx, Utils.isBlankString(address.getFrac()));
				ps.setString(++idx, address.getFrac());
				ps.setBoolean(++idx, address.getPod() <= 0);
				ps.setInt(++idx, address.getPod());
				ps.setBoolean(++idx, Utils.isBlankString(address.getFlat()));
				ps.setString(++idx, address.getFlat());
				ps.setBoolean(++idx, Utils.isBlankString(address.getRoom()));
				ps.setString(++idx, address.getRoom());
			}
		}
		return idx;
	}
}
