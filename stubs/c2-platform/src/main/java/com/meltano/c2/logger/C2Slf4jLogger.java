/*
 * Fields are written as key=value pairs, including the request URI.
 */
package com.meltano.c2.logger;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身：C2平台logger的操作日志记录器，通过slf4j把每条操作日志写成一行。
 */
public class C2Slf4jLogger {

	private static final Logger logger = LoggerFactory.getLogger("C2OperationLog");

	public static void logOperation(OpLogObject op, HttpServletRequest request) {
		logger.info("userId={} userName={} opType={} objType={} objId={} objName={} opstatus={} latency={}ms uri={} content={}",
				op.getUserId(), op.getUserName(), op.getOpType(), op.getObjType(), op.getObjId(), op.getObjName(),
				op.getOpstatus(), op.getLatency(), request.getRequestURI(), op.getContent());
	}
}
