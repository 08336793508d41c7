package com.taldario.framework.util;

public interface ILoginCallBack {
	public void OnLogin();
}
