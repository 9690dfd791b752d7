/*
 * Named int constants for the status codes the server returns to the client. The values are
 * standard HTTP numbers, though 401 is named FORBIDDEN and 403 RECEIPTLIST_EMPTY.
 */
package com.galrevex.paysdk.utils;

/**
 * 服务器端返回给客户端的状态码
 */
public class PtNetStatus {
	public static final int OK = 200;
	public static final int CREATED = 201;
	public static final int DELETED = 204;
	public static final int BAD_REQUEST = 400;
	public static final int FORBIDDEN = 401;
	public static final int RECEIPTLIST_EMPTY = 403;
	public static final int NOT_FOUND = 404;
	public static final int GONE = 410;
	public static final int CONFLICT = 409;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int THROTTLED = 503;

}
