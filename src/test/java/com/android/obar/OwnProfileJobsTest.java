/*
 * Drives the own-profile tab and the screens it opens, against the test server reached through
 * ServerDaoImpl and the inherited server handle. Each test seeds accounts, coins, gifts or photos
 * through the app's own request class and logs in. It then opens MainActivity and switches to the
 * profile tab with openProfileTab, taps views, and checks toasts, started intents, preferences and
 * what the server holds afterwards. Gallery picks are answered by pick with JPEG files written by
 * pictureFile, and grid cells are laid out by cell before they are tapped. Tests that pause and
 * resume main make the tab read its data again.
 */
package com.android.obar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.obar.bean.Photo;
import com.android.obar.bean.SelectItem;
import com.android.obar.dao.impl.ServerDaoImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own-profile tab (SetsActivity) and its editors, avatar, background and photos. */
public class OwnProfileJobsTest extends ObarTestCase {

	/**
	 * Controller of the main screen, set on each openProfileTab call and null before it. Calling
	 * pause().resume() on it makes the profile tab show what an editor just saved.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void profileShowsFieldsPhotosAndReceivedGifts() throws Exception {
		// The host gets two profile fields written straight to the server. The guest gets 100
		// coins so that its two gifts of 10 each can be paid for.
		final int host = user("Lily", "1", "1");
		server.setProfile(host, "signature", "hello there");
		server.setProfile(host, "college", "PKU");
		int guest = user("Tom", "0", "0");
		server.addCoins(guest, 100);
		logIn(guest);
		ServerDaoImpl dao = new ServerDaoImpl(prefs);
		// sendGift answers true on success. Both gifts go to the same host with the same kind "1",
		// and the gift list later merges them into one row.
		assertTrue(dao.sendGift(String.valueOf(host), 10, "1"));
		assertTrue(dao.sendGift(String.valueOf(host), 10, "1"));
		// Photos are uploaded as the host: two with type 0 and one with type 1, so the public
		// slots are the ones filled twice.
		logIn(host);
		assertEquals(1, dao.uploadPhoto(picture(), "111.jpg", 0));
		assertEquals(1, dao.uploadPhoto(picture(), "112.jpg", 0));
		assertEquals(1, dao.uploadPhoto(picture(), "113.jpg", 1));

		final SetsActivity sets = openProfileTab();
		assertEquals("Lily", text(sets, R.id.sets_name));
		assertEquals(String.valueOf(host), text(sets, R.id.sets_id));
		assertEquals("hello there", text(sets, R.id.sets_signature));
		assertEquals("PKU", text(sets, R.id.sets_college));
		// Only the start of the level line is compared.
		assertTrue(text(sets, R.id.sets_level).startsWith("[已聊"));
		// The slot listeners appear only after a later step, so the test waits for them instead of
		// checking at once. With two type-0 photos, open slot 2 is the last one that reacts.
		waitFor("photo slots", new Callable<Boolean>() {
			public Boolean call() {
				return sets.findViewById(R.id.sets_photo_open_2).hasOnClickListeners()
						&& sets.findViewById(R.id.sets_photo_secret_4).hasOnClickListeners();
			}
		});
		assertTrue(!sets.findViewById(R.id.sets_photo_open_3).hasOnClickListeners());
		// Two gifts of one kind show as a single row: its count reads the price times the number,
		// 10 coins by 2.
		waitFor("gifts", new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) sets.findViewById(R.id.set_gift)).getChildCount() == 1;
			}
		});
		// Logged in as the receiving host, the list carries the received-gifts title;
		// guestProfileShowsSentGifts sees the other title.
		assertEquals("收到的礼物", text(sets, R.id.set_gift_title));
		View row = ((LinearLayout) sets.findViewById(R.id.set_gift)).getChildAt(0);
		assertEquals("玫瑰", ((TextView) row.findViewById(R.id.member_gift_item_name)).getText().toString());
		assertEquals("10金币*2", ((TextView) row.findViewById(R.id.member_gift_item_count)).getText().toString());
		// The background image arrives after the fields, so the test waits for its drawable before
		// tapping a slot.
		waitFor("background", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) sets.findViewById(R.id.user_bg)).getDrawable() != null;
			}
		});
		// Open slot 2 starts the photo viewer at index 1, so slot numbers run one above the index.
		sets.findViewById(R.id.sets_photo_open_2).performClick();
		Intent photos = nextStarted(sets);
		assertEquals(SetsPhotosActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(1, photos.getIntExtra("index", -1));
	}

	@Test
	public void guestProfileShowsSentGifts() throws Exception {
		int host = user("Mia", "1", "1");
		final int guest = user("Sam", "0", "0");
		server.addCoins(guest, 100);
		logIn(guest);
		// The guest sends one gift of kind "3" at 20 coins. The tab is then opened still logged in
		// as the guest, so the list shows what it sent.
		assertTrue(new ServerDaoImpl(prefs).sendGift(String.valueOf(host), 20, "3"));

		final SetsActivity sets = openProfileTab();
		waitFor("gifts", new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) sets.findViewById(R.id.set_gift)).getChildCount() == 1;
			}
		});
		assertEquals("送出的礼物", text(sets, R.id.set_gift_title));
		View row = ((LinearLayout) sets.findViewById(R.id.set_gift)).getChildAt(0);
		assertEquals("巧克力", ((TextView) row.findViewById(R.id.member_gift_item_name)).getText().toString());
	}

	@Test
	public void editSignatureStoresItOnServerAndProfile() throws Exception {
		int me = user("Ann", "1", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_signature).performClick();
		SetsContentActivity editor = start(SetsContentActivity.class, nextStarted(sets));
		assertEquals("设置个性签名", text(editor, R.id.sets_content_title));
		((EditText) editor.findViewById(R.id.sets_content_edit)).setText(" 今天 天气好 & 晴 ");
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		waitForToast("恭喜您，设置成功");
		assertTrue(editor.isFinishing());
		// Only the ends are trimmed: the inner spaces and the ampersand reach both the preferences
		// and the server unchanged.
		assertEquals("今天 天气好 & 晴", prefs.getString("signature", ""));
		assertEquals("今天 天气好 & 晴", onServer(me).get("signature"));
		// The tab shows the new signature only after the main screen is paused and resumed.
		main.pause().resume();
		assertEquals("今天 天气好 & 晴", text(sets, R.id.sets_signature));
	}

	@Test
	public void editorRefusesEmptyHostFieldAndShowsServerRefusal() throws Exception {
		// A second account already holds the nickname that this test tries to take below.
		user("Taken", "0", "0");
		int me = user("Host", "1", "1");
		logIn(me);
		// Name as stored at login; the end of the test compares against it to show that the
		// refused change left it alone.
		String myName = prefs.getString("name", "");
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_name).performClick();
		SetsContentActivity editor = start(SetsContentActivity.class, nextStarted(sets));
		EditText edit = (EditText) editor.findViewById(R.id.sets_content_edit);
		// A value of spaces only is refused with its own toast.
		edit.setText("  ");
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		waitForToast("吧主资料必须填写完整");

		// a nickname that someone else has: the server refuses, the app says so
		edit.setText("Taken");
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		waitForToast("该昵称已被使用");
		// showedToast also finds earlier toasts, so the server's refusal text and the general
		// failure text were both shown.
		assertTrue(ShadowToast.showedToast("对不起，操作失败"));
		assertFalse(editor.isFinishing());
		assertEquals(myName, prefs.getString("name", ""));
		assertEquals(myName, onServer(me).get("name"));
	}

	@Test
	public void birthdayFromDatePicker() throws Exception {
		int me = user("Bea", "1", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_birthday_layout).performClick();
		SetsDateActivity date = start(SetsDateActivity.class, nextStarted(sets));
		// nothing picked yet: submit sends nothing
		date.findViewById(R.id.sets_date_btn_submit).performClick();
		// No toast is awaited here, so a short idle lets the submit act before the test checks
		// that the screen stayed open.
		idle(300);
		assertFalse(date.isFinishing());

		((DatePicker) date.findViewById(R.id.sets_date_edit)).updateDate(1992, 4, 9);
		date.findViewById(R.id.sets_date_btn_submit).performClick();
		waitForToast("恭喜您，设置成功");
		assertEquals("1992-05-09", onServer(me).get("birthday"));
		main.pause().resume();
		assertEquals("1992-05-09", text(sets, R.id.sets_birthday));
	}

	@Test
	public void regionFromTwoLevelServerList() throws Exception {
		int me = user("Cat", "1", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_region_layout).performClick();
		final SetsSelectActivity select = start(SetsSelectActivity.class, nextStarted(sets));
		// The province list comes from the server, and this toast marks its arrival.
		waitForToast("成功获取地区信息");
		final GridView grid = (GridView) select.findViewById(R.id.sets_select_grid);
		assertEquals("北京", item(grid, 0).getName());
		// Tapping a province replaces the grid contents with its cities, so position 0 turns into
		// the first city.
		clickItem(grid, 0);
		waitFor("cities of the province", new Callable<Boolean>() {
			public Boolean call() {
				return "东城".equals(item(grid, 0).getName());
			}
		});
		// City at position 3. The edit field then holds the province and the city joined by a
		// comma.
		clickItem(grid, 3);
		assertEquals("北京,海淀", text(select, R.id.sets_select_edit));
		select.findViewById(R.id.sets_select_btn_submit).performClick();
		waitForToast("恭喜您，设置成功");
		assertEquals("北京,海淀", onServer(me).get("region"));
		main.pause().resume();
		assertEquals("北京,海淀", text(sets, R.id.sets_region));
	}

	@Test
	public void avatarFromGalleryIsUploaded() throws Exception {
		int me = user("Dan", "0", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_icon).performClick();
		IconActivity icon = start(IconActivity.class, nextStarted(sets));
		// Submitting before any pick only shows a toast.
		icon.findViewById(R.id.icon_btn_submit).performClick();
		waitForToast("请先选择一张照片作为头像！");

		icon.findViewById(R.id.go_gallery).performClick();
		// (no preview check: Robolectric's legacy graphics answer a bounds-only decode with a
		// bitmap, where a device answers null and IconActivity then shows the preview)
		pick(icon, pictureFile("icon"));
		icon.findViewById(R.id.icon_btn_submit).performClick();
		waitForToast("头像上传成功！");
		assertTrue(icon.isFinishing());
		// The avatar is stored under the account id plus ".jpg", and that file name is what the
		// iconUrl preference holds.
		assertEquals(me + ".jpg", prefs.getString("iconUrl", ""));
		assertTrue(new File(server.filesDir(), "icon/" + me + ".jpg").isFile());
		main.pause().resume();
		// pictureFile draws nothing, so the first picture is black and its red channel stays under
		// 30.
		waitFor("first avatar on the tab", () -> Color.red(iconPixel(sets)) < 30);

		// a second change, to a red picture: the tab shows it, not the first one
		sets.findViewById(R.id.sets_icon).performClick();
		final IconActivity again = start(IconActivity.class, nextStarted(sets));
		again.findViewById(R.id.go_gallery).performClick();
		File red = pictureFile("icon");
		// The same file is overwritten with a 640 by 960 picture filled red. A red channel above
		// 200 later tells it apart from the black one, even after JPEG compression.
		BufferedImage image = new BufferedImage(640, 960, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 640, 960);
		ImageIO.write(image, "jpg", red);
		pick(again, red);
		again.findViewById(R.id.icon_btn_submit).performClick();
		// No toast is awaited for this upload; the editor finishing marks its end.
		waitFor("second upload", () -> again.isFinishing());
		main.pause().resume();
		waitFor("second avatar on the tab", () -> Color.red(iconPixel(sets)) > 200);
	}

	@Test
	public void avatarPickScalesLargeSquarePictureAndSkipsUnreadableOne() throws Exception {
		int me = user("Ken", "0", "0");
		logIn(me);
		// IconActivity is started on its own, without the profile tab.
		IconActivity icon = start(IconActivity.class, null);
		icon.findViewById(R.id.go_gallery).performClick();
		File square = pictureFile("square");
		// Square picture of 1600 by 1600. The preview that results from it is 800 pixels wide.
		ImageIO.write(new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB), "jpg", square);
		pick(icon, square);
		ImageView preview = (ImageView) icon.findViewById(R.id.icon_image);
		assertEquals(800, preview.getDrawable().getIntrinsicWidth());

		// gallery entries that no longer exist, or whose provider has no file path
		Uri gone = goneGalleryEntry(icon);
		Uri noPath = Uri.parse("content://media/external/images/media/405");
		shadowOf(icon.getContentResolver()).setCursor(noPath, new RoboCursor());
		// Each entry is answered as a successful gallery result for a fresh pick request.
		for (Uri uri : new Uri[] { gone, noPath }) {
			icon.findViewById(R.id.go_gallery).performClick();
			Intent request = shadowOf(icon).getNextStartedActivityForResult().intent;
			shadowOf(icon).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		}
		// Neither unreadable pick replaced the preview; it keeps the 800-pixel width from the
		// square.
		assertEquals(800, preview.getDrawable().getIntrinsicWidth());
	}

	/** A pixel of the avatar that the own-profile tab shows. */
	private static int iconPixel(SetsActivity sets) {
		Drawable d = ((ImageView) sets.findViewById(R.id.sets_icon)).getDrawable();
		// Reads pixel (1, 1) from the bitmap. Anything other than a BitmapDrawable gives 0, whose
		// red channel is 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) : 0;
	}

	@Test
	public void backgroundFromGalleryIsUploaded() throws Exception {
		int me = user("Eve", "1", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.user_bg).performClick();
		BgActivity bg = start(BgActivity.class, nextStarted(sets));
		bg.findViewById(R.id.bg_btn_gallery).performClick();
		pick(bg, pictureFile("bg"));
		// The picked picture is shown before submitting.
		assertNotNull(((ImageView) bg.findViewById(R.id.bg_image)).getDrawable());
		bg.findViewById(R.id.bg_btn_submit).performClick();
		waitForToast("背景上传成功！");
		assertTrue(bg.isFinishing());
		// The background is stored with a "bg_" prefix before the account id, in the same folder
		// as avatars.
		assertTrue(new File(server.filesDir(), "icon/bg_" + me + ".jpg").isFile());

		// an id the server never gave: it refuses the upload, and the screen says so and stays
		prefs.edit().putString("id", "1").commit();
		// A fresh BgActivity, started on its own, uploads under the replaced id.
		bg = start(BgActivity.class, null);
		bg.findViewById(R.id.bg_btn_gallery).performClick();
		pick(bg, pictureFile("bg"));
		bg.findViewById(R.id.bg_btn_submit).performClick();
		waitForToast("对不起，上传失败");
		assertFalse(bg.isFinishing());
	}

	@Test
	public void ownPhotosGridOpensViewerAtTappedPhoto() throws Exception {
		int me = user("Fay", "1", "0");
		logIn(me);
		ServerDaoImpl dao = new ServerDaoImpl(prefs);
		assertEquals(1, dao.uploadPhoto(picture(), "201.jpg", 0));
		assertEquals(1, dao.uploadPhoto(picture(), "202.jpg", 0));
		assertEquals(1, dao.uploadPhoto(picture(), "203.jpg", 1));
		SetsActivity sets = openProfileTab();
		// The open-photo row starts SetsPhotosActivity for the public photos.
		sets.findViewById(R.id.sets_open_photo_layout).performClick();
		SetsPhotosActivity photos = start(SetsPhotosActivity.class, nextStarted(sets));
		assertEquals("我的公开照片", text(photos, R.id.sets_photos_title));
		// Only the two type-0 photos appear; the type-1 one belongs to the private grid.
		GridView grid = waitForPhotos(photos, 2);
		// Tapping index 1 starts the viewer and finishes the grid screen.
		clickItem(grid, 1);
		Intent show = nextStarted(photos);
		assertEquals(IndexPhotosActivity.class.getName(), show.getComponent().getClassName());
		assertTrue(photos.isFinishing());

		IndexPhotosActivity viewer = start(IndexPhotosActivity.class, show);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.member_photos_pager);
		// The pager's adapter is set after the screen starts, so the test waits for it. Two pages,
		// with page 1 current, matches the tapped position.
		waitFor("viewer pages", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null;
			}
		});
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void uploadPhotoFromGallery() throws Exception {
		int me = user("Gus", "0", "0");
		logIn(me);
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_secret_photo_layout).performClick();
		// Built with a controller so that the grid can be paused and resumed after the upload.
		ActivityController<SetsPhotosActivity> grid = Robolectric.buildActivity(
				SetsPhotosActivity.class, nextStarted(sets)).setup();
		waitForPhotos(grid.get(), 0);
		grid.get().findViewById(R.id.sets_photos_btn_add).performClick();
		Intent intent = nextStarted(grid.get());
		// The add screen takes its title from the grid's intent.
		assertEquals("上传我的私密照片", intent.getStringExtra("title"));
		SetsPhotosAddActivity add = start(SetsPhotosAddActivity.class, intent);
		// Submitting before any pick only shows a toast.
		add.findViewById(R.id.sets_photos_add_btn_submit).performClick();
		waitForToast("请先选择一张照片");

		add.findViewById(R.id.sets_photos_add_btn_select_photo).performClick();
		pick(add, pictureFile("photo"));
		add.findViewById(R.id.sets_photos_add_btn_submit).performClick();
		waitForToast("上传成功！");
		assertTrue(add.isFinishing());
		// getPhotos takes the type second: one photo of type 1 and none of type 0 shows that the
		// private grid uploads with type 1.
		assertEquals(1, new ServerDaoImpl(prefs).getPhotos(String.valueOf(me), 1, 100).size());
		assertEquals(0, new ServerDaoImpl(prefs).getPhotos(String.valueOf(me), 0, 100).size());
		// The grid shows the new photo only after a pause and resume.
		grid.pause().resume();
		waitForPhotos(grid.get(), 1);
	}

	@Test
	public void deletePhotoByLongPressAndMark() throws Exception {
		int me = user("Hal", "1", "0");
		logIn(me);
		ServerDaoImpl dao = new ServerDaoImpl(prefs);
		assertEquals(1, dao.uploadPhoto(picture(), "301.jpg", 0));
		assertEquals(1, dao.uploadPhoto(picture(), "302.jpg", 0));
		SetsActivity sets = openProfileTab();
		sets.findViewById(R.id.sets_open_photo_layout).performClick();
		SetsPhotosActivity photos = start(SetsPhotosActivity.class, nextStarted(sets));
		GridView grid = waitForPhotos(photos, 2);
		// Deletes the first cell, 301.jpg, leaving 302.jpg as the only photo on the server.
		longPressAndTapMark(grid, 0);
		grid = waitForPhotos(photos, 1);
		List<Photo> left = dao.getPhotos(String.valueOf(me), 0, 100);
		assertEquals(1, left.size());
		assertEquals("302.jpg", left.get(0).getPhoto_url());

		// already gone on the server (deleted elsewhere): the app says the deletion failed
		assertEquals(1, dao.deletePhoto("302.jpg"));
		longPressAndTapMark(grid, 0);
		waitForToast("对不起，操作失败");
	}

	@Test
	public void photosScreenOfflineLeavesNoProgressDialog() throws Exception {
		int me = user("Ida", "1", "0");
		logIn(me);
		// A null active network makes the device look offline to the screen.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		start(SetsPhotosActivity.class, photosIntent(0));
		idle(200);
		// Any progress dialog that was shown must no longer be showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	@Test
	public void longPressIsTheWholeGestureWhenTheFingerLifts() throws Exception {
		int me = user("Ivo", "1", "0");
		logIn(me);
		assertEquals(1, new ServerDaoImpl(prefs).uploadPhoto(picture(), "401.jpg", 0));
		SetsPhotosActivity photos = start(SetsPhotosActivity.class, photosIntent(0));
		GridView grid = waitForPhotos(photos, 1);
		View cell = cell(grid, 0);
		// Centre of the cell, in grid coordinates, because cell laid the grid out from (0, 0).
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Runs the main looper past the long-press timeout plus one second, so the long press
		// fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1000));
		// The up event keeps the down time of the gesture and carries the current time as its
		// event time.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// lifting the finger after the long press taps nothing: no viewer opens
		assertNull(nextStarted(photos));
		assertFalse(photos.isFinishing());
	}

	@Test
	public void secondPickThatCannotBeReadLeavesNoRecycledPreview() throws Exception {
		int me = user("Jon", "0", "0");
		logIn(me);
		SetsPhotosAddActivity add = start(SetsPhotosAddActivity.class,
				new Intent(context, SetsPhotosAddActivity.class).putExtra("title", "上传我的公开照片").putExtra("type", 0));
		add.findViewById(R.id.sets_photos_add_btn_select_photo).performClick();
		pick(add, pictureFile("photo"));
		add.findViewById(R.id.sets_photos_add_btn_select_photo).performClick();
		// A file name that was never written, so this second pick cannot be decoded.
		pick(add, new File(System.getProperty("java.io.tmpdir"), "gone" + System.nanoTime() + ".jpg"));
		Drawable shown = ((ImageView) add.findViewById(R.id.sets_photos_add_image)).getDrawable();
		Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
		// Either no bitmap or one that is still usable is accepted; a recycled bitmap in the
		// preview fails.
		assertTrue(bitmap == null || !bitmap.isRecycled());
	}

	// ------------------------------------------------------------------ helpers

	private Intent photosIntent(int type) {
		// Extras as SetsPhotosActivity reads them: a title and the photo type, 0 for public.
		return new Intent(context, SetsPhotosActivity.class).putExtra("title", "我的公开照片").putExtra("type", type);
	}

	/** A profile as the server holds it, read through the app's own member request. */
	private Map<String, String> onServer(int id) {
		return new ServerDaoImpl(prefs).getMember(String.valueOf(id));
	}

	private static SelectItem item(GridView grid, int position) {
		// The region grid's adapter hands out SelectItem objects.
		return (SelectItem) grid.getAdapter().getItem(position);
	}

	/** Taps a grid cell as the user does (the cell's view when it is laid out). */
	private static void clickItem(GridView grid, int position) {
		View cell = cell(grid, position);
		grid.performItemClick(cell, position, grid.getAdapter().getItemId(position));
		// Runs whatever the click posted to the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View cell(GridView grid, int position) {
		// Measures at exactly 1080 wide and at most 1920 tall, then lays out, so that the grid
		// creates child views.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
		// GridView keeps children only for visible cells, so the child index is the position minus
		// the first visible one. A position outside the visible range gives null.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** Long-presses a photo (the delete mark shows) and taps the mark. */
	private static void longPressAndTapMark(GridView grid, int position) {
		View cell = cell(grid, position);
		// The item long-click listener is called directly, with the position passed as the id as
		// well.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
		View mark = cell.findViewById(R.id.photo_item_select);
		// The long press has to show the delete mark before it can be tapped.
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
	}

	private static GridView waitForPhotos(Activity photos, final int count) throws Exception {
		final GridView grid = (GridView) photos.findViewById(R.id.sets_photos_grid);
		waitFor(count + " photos", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the adapter holds exactly count photos; a count that is never
				// reached fails the wait.
				return grid.getAdapter().getCount() == count;
			}
		});
		return grid;
	}

	/** Answers the gallery pick the activity just asked for with a picture file. */
	private static void pick(Activity activity, File picture) {
		// Takes the latest pick request, so each pick needs its own prior tap on a gallery button.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// Answers with RESULT_OK and a file Uri, as a gallery would.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
	}

	/** Starts the main screen logged in and switches to the own-profile tab. */
	private SetsActivity openProfileTab() throws Exception {
		// Builds a new MainActivity on every call and replaces main, so later pause().resume()
		// calls act on the latest one.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.main_menu_sets).performClick();
		// Gives the tab switch time to run before the current activity is read.
		idle(100);
		return (SetsActivity) main.get().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A JPEG picture file, as the gallery or the camera leaves one. */
	private static File pictureFile(String name) throws Exception {
		// nanoTime in the name keeps every file distinct, and the files are deleted when the JVM
		// exits.
		File file = new File(System.getProperty("java.io.tmpdir"), name + System.nanoTime() + ".jpg");
		// A new TYPE_INT_RGB image starts with every pixel zero, so the JPEG is plain black.
		ImageIO.write(new BufferedImage(640, 960, BufferedImage.TYPE_INT_RGB), "jpg", file);
		file.deleteOnExit();
		return file;
	}

	private static Bitmap picture() throws Exception {
		// Decodes a fresh picture file into the Bitmap that uploadPhoto takes.
		return BitmapFactory.decodeFile(pictureFile("pic").getPath());
	}
}
