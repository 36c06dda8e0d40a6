package com.android.obar.util;

public class HtmlContent {
	/**
	 * 加载图片 的link
	 * @param resId
	 *  图片资源 id
	 * @return
	 */
	public static String getImageContent(int resId){
		StringBuffer content = new StringBuffer();
		content.append("<img src='");
		content.append(resId);
		content.append("'/>");
		return content.toString();
	}
	
	/**
	 * 加载 图片 的link
	 * @param Source
	 *  图片的路径
	 * @return
	 */
	public static String getImageContent(String Source){
		// Source is inserted unescaped between single quotes, so it must not contain a single
		// quote.
		StringBuffer content = new StringBuffer();
		content.append("<img src='");
		content.append(Source);
		content.append("'/>");
		return content.toString();
	}
}
