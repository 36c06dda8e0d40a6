/*
 * Reuses the member photo viewer for the user's own album, and hides the like button once the
 * parent has built the screen.
 */
package com.android.obar;

import android.os.Bundle;
import android.view.View;

/**
 * 查看我的照片<br>
 * 全屏逐张浏览自己的公开或私密相册，从 index 开始：与查看会员照片相同，只是不能给自己点赞
 */
public class IndexPhotosActivity extends MemberPhotosActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.member_photos_like).setVisibility(View.GONE);
	}
}
