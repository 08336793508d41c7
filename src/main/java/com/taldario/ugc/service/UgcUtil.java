/*
 * Keeps a shared static list of activity class names, seeded with one entry when the class loads.
 */
package com.taldario.ugc.service;

import java.util.ArrayList;

public class UgcUtil {

	public static ArrayList<String> CanStartActivitys=new ArrayList<String>();
    
    static{    	
    	CanStartActivitys.add("com.taldario.ugc.activity.LogoActivity");
    }

}
