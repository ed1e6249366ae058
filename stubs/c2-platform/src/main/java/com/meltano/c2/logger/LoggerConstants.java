package com.meltano.c2.logger;

/**
 * 替身：C2平台logger的常量。
 */
public interface LoggerConstants {
	//操作成功
	public static final String OP_STATUS_SUCCESS = "success";
}
