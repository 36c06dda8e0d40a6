/*
 * Defines the external-storage cache folders and maps user levels to level icons. The static block
 * runs once, on first use of the class, and creates any missing cache folder.
 */
package com.android.obar.cons;

import android.os.Environment;

import com.android.obar.R;

import java.io.File;

/**
 * SD卡路径与缓存目录
 */
public class Constants {

	/**
	 * SD卡根目录
	 */
	public static final String SDCARD_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/";

	/**
	 * 缓存根目录
	 */
	public static final String CAHCE_SDCARD = SDCARD_PATH + "ouba/";

	/**
	 * 文件缓存目录(聊天文件与礼物)
	 */
	public static final String CAHCE_FILE = CAHCE_SDCARD + "file/";

	/**
	 * 头像缓存目录
	 */
	public static final String CAHCE_ICON = CAHCE_SDCARD + "icon/";

	/**
	 * 照片缓存目录
	 */
	public static final String CAHCE_PHOTO = CAHCE_SDCARD + "photo/";

	/**
	 * 聊天图片缓存目录
	 */
	public static final String CAHCE_IMAGE = CAHCE_SDCARD + "image/";

	/**
	 * 级别图标, 下标为级别
	 */
	private static final int[] LEVEL_ICONS = { R.drawable.level_0,
			R.drawable.level_1, R.drawable.level_2 };

	static {
		// 缓存目录在第一次使用时创建
		String[] paths = { CAHCE_FILE, CAHCE_ICON, CAHCE_PHOTO, CAHCE_IMAGE };
		// Each cache folder is checked separately, so one failing folder does not stop the others.
		for (String path : paths) {
			File dir = new File(path);
			// The .nomedia file is only written when this run creates the folder; a folder that
			// already exists is left as it is.
			if (!dir.exists() && dir.mkdirs()) {
				try {
					// A failed .nomedia create is ignored; the folder is still used.
					new File(path + ".nomedia").createNewFile();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 根据级别获得级别图标
	 */
	public static int getLevelIcon(String level) {
		// Null or non-numeric levels fall back to 0 because the parse error is swallowed.
		int index = 0;
		try {
			index = Integer.parseInt(level);
		} catch (Exception e) {
		}
		// Out-of-range levels are clamped to the table: "-1" gives level_0, "5" gives level_2.
		if (index < 0) {
			index = 0;
		} else if (index >= LEVEL_ICONS.length) {
			index = LEVEL_ICONS.length - 1;
		}
		return LEVEL_ICONS[index];
	}
}
