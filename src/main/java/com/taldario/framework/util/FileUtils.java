package com.taldario.framework.util;

import java.io.File;

public class FileUtils {
	public static File createSDDir(String path) {
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}
}
