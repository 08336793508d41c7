package com.taldario.framework.listener;

import com.taldario.framework.entity.CommonProtoBufResult;

public interface OnGetBinListener {
	public void onGet(int index);

	public void onGetFinish(CommonProtoBufResult.rs bin, byte[] bt);

	public void onGetBinError(String msg);
}
