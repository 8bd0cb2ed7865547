/*
 * Turns metadata titles into text for messages: localised captions become their current-locale
 * value, and missing ones fall back to empty text or to the key.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 元数据标题工具：字段与操作的显示名称
 */
public class CaptionUtils {
	public static String toString(LocaleString caption) {
		return caption == null ? "" : caption.getLocaleValue();
	}

	/** 字段（表头或分录）的标题，找不到字段时为字段标识 */
	public static String getFieldCaption(MainEntityType entityType, String fieldKey) {
		IDataEntityProperty property = entityType.findProperty(fieldKey);
		// A key the entity type cannot find is returned as is, so messages still name the field.
		return property == null ? fieldKey : toString(property.getDisplayName());
	}

	/** 操作的名称：元数据没有操作标题，为操作标识 */
	public static String getOperationName(MainEntityType entityType, String opKey) {
		// Returns the operation key as given.
		return opKey;
	}
}
