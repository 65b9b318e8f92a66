/*
 * Bean for one row of the jsapiticket table; JdbcUtil.insert writes to a table named after the
 * lowercased class name, which is exactly jsapiticket.
 */
package com.norlavia.shriety.wx_sdk.pojo;

/**
 * 表jsapiticket的一行
 */
public class Jsapiticket {

	private String ticket;
	private long expiresin;// 过期时刻（毫秒）

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public long getExpiresin() {
		return expiresin;
	}

	public void setExpiresin(long expiresin) {
		this.expiresin = expiresin;
	}
}
