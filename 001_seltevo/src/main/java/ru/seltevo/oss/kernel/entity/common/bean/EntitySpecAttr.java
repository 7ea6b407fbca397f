/*
 * Describes an attribute definition with an integer type code and a comment, and groups such
 * definitions by that code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;

public class EntitySpecAttr extends IdTitle
{
	/**
	 * The shown attribute classes return these codes from getType, with EntityAttrDate giving
	 * TYPE_DATE and EntityAttrHouse giving TYPE_HOUSE.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_HOUSE = 5;
	public static final int TYPE_ADDRESS = 6;

	private int type;

	private String comment;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Buckets the list by getType, creating a list the first time a type is seen and keeping input
	 * order inside each bucket. For example, items a, b, c with types 4, 1, 4 give {4: [a, c], 1:
	 * [b]}. Types that have no entries get no key, and a null input list throws
	 * NullPointerException in the loop.
	 */
	public static Map<Integer, List<EntitySpecAttr>> toTypeMap(List<EntitySpecAttr> entitySpecAttrList)
	{
		Map<Integer, List<EntitySpecAttr>> result = new HashMap<Integer, List<EntitySpecAttr>>();
		for (EntitySpecAttr sa : entitySpecAttrList) {
			List<EntitySpecAttr> list = result.get(sa.getType());
			if (list == null)
				result.put(sa.getType(), list = new ArrayList<EntitySpecAttr>());
			list.add(sa);
		}
		return result;
	}

}
