/*
 * Hands out new long primary keys through the platform's ID service.
 */
package kd.mmc.fmm.common.util;

import kd.bos.id.ID;

/**
 * 主键生成
 */
public class IDGenerator {
	public static long gen() {
		return ID.genLongId();
	}
}
