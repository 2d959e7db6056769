/*
 * Builds the image save directory from the root file path, ending with a slash only when an SD
 * card is present.
 */
package com.vv.imageloader.util;

public class FileManager {


	public static String getSaveFilePath(){
		return CommonUtil.hasSDCard() ? CommonUtil.getRootFilePath()+"VV"+"/image/" : CommonUtil.getRootFilePath()+"VV"+"/image";
	}
}
