/*
 * Immutable pair of code and data; toString writes a JSON object with those two keys, for example
 * code 0 with data "Session is null".
 */
package com.norlavia.shriety.wx_sdk.pojo;

import com.alibaba.fastjson.JSONObject;

public class ReturnData {

	private final int code;
	private final Object data;

	public ReturnData(int code, Object data) {
		this.code = code;
		this.data = data;
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", code);
		jsonObject.put("data", data);
		return jsonObject.toJSONString();
	}
}
