/*
 * Lazily creates one shared instance. Only the first call stores the calling activity's
 * application, cast to DDApplication, in a static field.
 */
package com.taldario.ugc.dataconfig;

import android.app.Activity;

import com.taldario.ugc.application.DDApplication;

public class DateConfigure {
	static DateConfigure dc;
	public static DDApplication ddApplication;
	public static DateConfigure init(Activity mthis){
		if(dc == null){
			dc = new DateConfigure();
			ddApplication = (DDApplication)mthis.getApplication();
		    
		} 
		return dc;
	}
	
}
