/*
 * Single-method callback through which asynchronous code hands back a CommonProtoBufResult.Map
 * result.
 */
package com.taldario.framework.util;

import com.taldario.framework.entity.CommonProtoBufResult;

public interface ICommonAsyUpCallBack {
	public void getCallBack(CommonProtoBufResult.Map result);
}
