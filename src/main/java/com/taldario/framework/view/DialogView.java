/*
 * Lazily creates one DialogView on the first getInstance call and returns that same object on
 * later calls.
 */
package com.taldario.framework.view;

public class DialogView {
	private static DialogView mDialogView = null;

	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized DialogView getInstance(){
		if(mDialogView == null){
			mDialogView = new DialogView();
		}
		return mDialogView;
	}

	
}
