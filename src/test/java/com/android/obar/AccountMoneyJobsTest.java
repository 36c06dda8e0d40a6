/*
 * Robolectric tests that drive MainActivity's account tab and every screen it opens: balance,
 * recharge page, spending record, host application, host income, coins-to-cash exchange, payout
 * account editing, and setting, changing or resetting passwords. Each test creates accounts on the
 * test server through user(), logs in, and starts each next screen from the intent the previous
 * one fired (startedFrom, then start). It then types, clicks and polls until a label, toast or
 * dialog shows the expected text, and finally checks what the server stored. The static helpers at
 * the bottom wrap view lookup and polling. mainController is the one piece of state shared between
 * accountTab and the tests that pause and resume MainActivity.
 */
package com.android.obar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.obar.cons.Constants;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.tool.FileTool;
import com.android.obar.view.SharedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and money jobs, from MainActivity's account tab.
 */
public class AccountMoneyJobsTest extends ObarTestCase {

	/**
	 * Seeded on the server under the profile key "password" and read back with field(...,
	 * "payPassword"). payPasswordChangeNeedsTheOldOne compares the two directly.
	 */
	private static final String PAY_PASSWORD = "pay321";

	/**
	 * Set only by accountTab. JUnit builds a fresh test instance per method, so a test that calls
	 * mainController.pause().resume() must have called accountTab first or it hits null.
	 */
	private ActivityController<MainActivity> mainController;

	// ------------------------------------------------------------------ balance

	@Test
	public void balanceIsReadOnResumeAndOnTap() throws Exception {
		// The account is created with flags "1", "0" and shows the normal layout, not the host
		// layout. Accounts built with "1", "1" show the host layout in
		// hostIncomeShowsCoinsAndExchangeState.
		int id = user("Gina", "1", "0");
		server.addCoins(id, 300);
		AccountActivity account = accountTab(id);
		assertEquals(View.VISIBLE, account.findViewById(R.id.account_normal_layout).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.account_master_layout).getVisibility());
		// The balance label is filled after the tab appears, so it is polled rather than read
		// once.
		waitForText(account, R.id.account_current_gold, "300 金币");

		// 300 + 200 = 500: only the tap on account_normal re-reads the balance, and the label must
		// show the sum.
		server.addCoins(id, 200);
		click(account, R.id.account_normal);
		waitForText(account, R.id.account_current_gold, "500 金币");

		// an account the server does not know: the refresh fails
		prefs.edit().putString("id", "1").commit();
		click(account, R.id.account_normal);
		waitForToast("对不起，刷新失败");
		// A failed refresh shows the toast but leaves the last good value (500) in the label.
		assertEquals("500 金币", text(account, R.id.account_current_gold));
	}

	// ------------------------------------------------------------------ recharge

	@Test
	public void rechargePageStaysUnpaidAndBalanceIsReadOnReturn() throws Exception {
		int id = user("Rita", "1", "0");
		AccountActivity account = accountTab(id);
		waitForText(account, R.id.account_current_gold, "0 金币");

		click(account, R.id.account_btn_recharge);
		Intent next = startedFrom(account, RechargeWebViewActivity.class);
		RechargeWebViewActivity recharge = start(RechargeWebViewActivity.class, next);
		WebView web = (WebView) recharge.findViewById(R.id.wvRecharge);
		// The payment page address carries the user id as its only parameter.
		String payment = "http://m.service.example/payment.php?userid=" + id;
		assertEquals(payment, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Loading the recharge page never credits coins by itself.
		assertEquals(0, server.getCoins(id));

		// The prize button swaps the WebView to the reward page and swaps which of the two buttons
		// is visible. recharge_btn then brings the payment page back.
		click(recharge, R.id.Prize_btn);
		String prize = "http://api.service.example/appAPI/reward?device=android&userId=" + id;
		assertEquals(prize, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, recharge.findViewById(R.id.recharge_btn).getVisibility());
		assertEquals(View.GONE, recharge.findViewById(R.id.Prize_btn).getVisibility());
		click(recharge, R.id.recharge_btn);
		assertEquals(payment, shadowOf(web).getLastLoadedUrl());

		// coins come only from the test's own call; back on the tab the balance is read again
		server.addCoins(id, 1000);
		click(recharge, R.id.recharge_btn_return);
		assertTrue(recharge.isFinishing());
		// Pausing and resuming MainActivity makes the account tab read the balance again, which
		// picks up the 1000 coins added on the server.
		mainController.pause().resume();
		waitForText(account, R.id.account_current_gold, "1000 金币");
	}

	// ------------------------------------------------------------------ spending record

	@Test
	public void spendingRecordShowsWhatTheGuestSpent() throws Exception {
		// Gift 1 costs 10 coins, so the guest's 100 drops to 90. The gift is sent with
		// ServerDaoImpl over the logged-in prefs, so it counts as the guest's spending.
		int host = user("Hana", "1", "1");
		int guest = user("Gus", "0", "0");
		server.addCoins(guest, 100);
		AccountActivity account = accountTab(guest);
		// a rose (gift 1, 10 coins) bought through the app's own call
		assertTrue(new ServerDaoImpl(prefs).sendGift(String.valueOf(host), 10, "1"));

		click(account, R.id.account_btn_buy_log);
		ConsumeActivity consume = start(ConsumeActivity.class, startedFrom(account, ConsumeActivity.class));
		// The chat total is polled first because it arrives with the rest. Once it reads 10 the
		// gift and message counts are already set.
		waitForText(consume, R.id.consume_chat_sum_num, "10");
		assertEquals("10", text(consume, R.id.consume_gift_gold_num));
		assertEquals("1", text(consume, R.id.consume_gift_sum_num));
		assertEquals("0", text(consume, R.id.consume_mess_gold_num));
		assertEquals("0", text(consume, R.id.consume_mess_sum_num));
		assertEquals(90, server.getCoins(guest));
	}

	// ------------------------------------------------------------------ host application status

	@Test
	public void hostApplicationStatusPicksMessageOrScreen() throws Exception {
		// With no profile filled in, the application button shows the incomplete-profile alert
		// instead of opening a screen.
		int id = user("Amy", "1", "0");
		AccountActivity account = accountTab(id);

		click(account, R.id.account_btn_master_invent);
		AlertDialog incomplete = waitForAlert("您的资料不够完善！");
		incomplete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The alert's positive button switches MainActivity to the "sets" tab. The short idle lets
		// that switch finish before the tag is read.
		idle(200);
		assertEquals("sets", mainController.get().getTabHost().getCurrentTabTag());

		// complete profile, no application yet: the conditions screen
		completeProfile(id);
		click(account, R.id.account_btn_master_invent);
		InventActivity invent = start(InventActivity.class, startedFrom(account, InventActivity.class));
		assertEquals("申请条件和流程：", text(invent, R.id.invent_alert));
		assertEquals("开始申请", text(invent, R.id.invent_btn_submit));

		// rejected: a dialog offers to apply again
		server.decideMaster(id, false, "照片不清晰");
		click(account, R.id.account_btn_master_invent);
		AlertDialog rejected = waitForAlert("您的申请未通过！");
		rejected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		startedFrom(account, InventPaymentActivity.class);
	}

	// ------------------------------------------------------------------ host application

	@Test
	public void hostApplicationReachesServerAndStatusReadsWaiting() throws Exception {
		int id = user("Bea", "1", "0");
		completeProfile(id);
		AccountActivity account = accountTab(id);
		click(account, R.id.account_btn_master_invent);
		InventActivity invent = start(InventActivity.class, startedFrom(account, InventActivity.class));
		click(invent, R.id.invent_btn_submit);
		InventPaymentActivity form = start(InventPaymentActivity.class,
				startedFrom(invent, InventPaymentActivity.class));
		// The form's fields stay disabled until the notice dialog has been confirmed.
		unlock(form);

		// the real photo: PaymentPhotoActivity, picked from the gallery
		click(form, R.id.invent_payment_photo_check_layout);
		Intent photoRequest = startedFrom(form, PaymentPhotoActivity.class);
		PaymentPhotoActivity photo = start(PaymentPhotoActivity.class, photoRequest);
		click(photo, R.id.payment_photo_btn_gallery);
		Intent pick = nextStarted(photo);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery pick is answered with a file Uri to a real JPEG, so the photo screen gets
		// decodable image data.
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
		click(photo, R.id.payment_photo_btn_submit);
		assertTrue(photo.isFinishing());
		// The photo screen's result code and intent are handed to the form by the test itself. The
		// form's photo name label then reads "<id>_master.jpg".
		shadowOf(form).receiveResult(photoRequest, shadowOf(photo).getResultCode(),
				shadowOf(photo).getResultIntent());
		assertEquals(id + "_master.jpg", text(form, R.id.invent_payment_photo_name));

		fill(form, "招商银行北京分行", "6225000011112222", "贝贝", "15", "13800138000", "bea@pay.example",
				PAY_PASSWORD, PAY_PASSWORD);
		click(form, R.id.invent_master_submit);
		waitForToast("已成功递交审核，请耐心等待审核结果!");
		assertTrue(form.isFinishing());
		// A successful submit stores every form field on the server and sets the review state. The
		// photo is uploaded under master/<id>_master.jpg in the server's files.
		assertEquals("审核中", server.field(id, "masterState"));
		assertEquals("招商银行北京分行", server.field(id, "bankName"));
		assertEquals("6225000011112222", server.field(id, "bankNo"));
		assertEquals("bea@pay.example", server.field(id, "alipay"));
		assertEquals(PAY_PASSWORD, server.field(id, "payPassword"));
		assertTrue(new File(server.filesDir(), "master/" + id + "_master.jpg").isFile());

		// Once the state is pending, the same button only shows the waiting alert.
		click(account, R.id.account_btn_master_invent);
		waitForAlert("正在申请中，请耐心等待…");
	}

	@Test
	public void hostApplicationFormChecksEachField() throws Exception {
		int id = user("Cleo", "1", "0");
		logIn(id);
		// Started with no intent, so the form reads the user only from the logged-in prefs.
		InventPaymentActivity form = start(InventPaymentActivity.class, null);
		assertFalse(form.findViewById(R.id.invent_payment_bank_info).isEnabled());
		unlock(form);

		submitExpecting(form, "请先认证真实照片!");
		click(form, R.id.invent_payment_photo_check_layout);
		Intent photoRequest = startedFrom(form, PaymentPhotoActivity.class);
		// A result code of 202 with the "success" extra is what the form takes as a verified
		// photo. It skips the photo screen entirely.
		shadowOf(form).receiveResult(photoRequest, 202, new Intent().putExtra("success", true));

		// Each submit reports only the first missing field, so the fields are filled in the form's
		// own check order: bank, card number, name, fee, phone, account, password, repeat.
		submitExpecting(form, "开户支行不能为空!");
		type(form, R.id.invent_payment_bank_info, "工商银行");
		submitExpecting(form, "银行卡号不能为空!");
		type(form, R.id.invent_payment_bank_num, "6222");
		submitExpecting(form, "账户名称不能为空!");
		type(form, R.id.invent_payment_name, "克娄");
		submitExpecting(form, "单条信息扣费不能为空!");
		type(form, R.id.invent_payment_singlepay, "35");
		// type() fires the field's text watcher, which caps the per-message fee. 35 becomes 20 at
		// once.
		assertEquals("20", text(form, R.id.invent_payment_singlepay));
		type(form, R.id.invent_payment_singlepay, "123456789012");
		// A twelve-digit value, beyond the int range of 2147483647, is capped to 20 as well.
		assertEquals("20", text(form, R.id.invent_payment_singlepay));
		submitExpecting(form, "手机号码不能为空!");
		type(form, R.id.invent_payment_phone, "13900000000");
		submitExpecting(form, "支付宝账号不能为空!");
		type(form, R.id.invent_payment_alipay, "cleo@pay.example");
		submitExpecting(form, "提现密码不能为空!");
		type(form, R.id.invent_payment_pay_password, "aaa111");
		submitExpecting(form, "请再次输入提现密码");
		type(form, R.id.invent_payment_pay_repassword, "bbb222");
		submitExpecting(form, "两次输入的密码不相同");
		// A password mismatch clears both password fields.
		assertEquals("", text(form, R.id.invent_payment_pay_password));
		assertEquals("", text(form, R.id.invent_payment_pay_repassword));

		// the form is complete, but no photo was saved
		type(form, R.id.invent_payment_pay_password, "aaa111");
		type(form, R.id.invent_payment_pay_repassword, "aaa111");
		click(form, R.id.invent_master_submit);
		waitForToast("请先上传吧主头像!");
		// The photo flag is set but no file exists at CAHCE_ICON + id + "_master.jpg". Submitting
		// stops there: no file appears and the server's state stays empty.
		assertFalse(new File(Constants.CAHCE_ICON + id + "_master.jpg").exists());
		assertEquals("", server.field(id, "masterState"));
	}

	@Test
	public void hostApplicationRefusedByServerKeepsTheForm() throws Exception {
		int id = user("Dora", "1", "0");
		logIn(id);
		// an account the server does not know: it refuses the application
		prefs.edit().putString("id", "1").commit();
		InventPaymentActivity form = start(InventPaymentActivity.class, null);
		unlock(form);
		// The photo file is named after the stored id, so it must be "1_master.jpg" here for the
		// form's photo check to pass.
		FileTool.copyFile(jpeg().getPath(), Constants.CAHCE_ICON + "1_master.jpg");
		click(form, R.id.invent_payment_photo_check_layout);
		shadowOf(form).receiveResult(startedFrom(form, PaymentPhotoActivity.class), 202,
				new Intent().putExtra("success", true));
		fill(form, "招商银行北京分行", "6225000011112222", "朵拉", "15", "13800138000", "dora@pay.example",
				PAY_PASSWORD, PAY_PASSWORD);
		click(form, R.id.invent_master_submit);
		waitForToast("申请递交失败，请检查输入信息及网络连接!");
		// After a refused submit the form stays open with its input, so the user can try again.
		assertFalse(form.isFinishing());
	}

	// ------------------------------------------------------------------ income

	@Test
	public void hostIncomeShowsCoinsAndExchangeState() throws Exception {
		int host = user("Ivy", "1", "1");
		server.addCoins(host, 800);
		AccountActivity account = accountTab(host);
		assertEquals(View.VISIBLE, account.findViewById(R.id.account_master_layout).getVisibility());
		// The host layout shows a fixed 50% share. The income label ends with a space, which the
		// expected text must match.
		assertEquals("分成比例：50%", text(account, R.id.account_current_master_devide));
		waitForText(account, R.id.account_current_master_gold, "800金币 ");

		click(account, R.id.account_btn_sale_log);
		SaleActivity sale = start(SaleActivity.class, startedFrom(account, SaleActivity.class));
		// On a fresh host account all 800 coins are exchangeable, and none are exchanging,
		// exchanged or paid out.
		waitForText(sale, R.id.sale_gold_can_exchange, "800 金币");
		assertEquals("800", text(sale, R.id.sale_chat_sum_num));
		assertEquals("0 金币", text(sale, R.id.sale_gold_exchanging));
		assertEquals("0 金币", text(sale, R.id.sale_gold_exchanged));
		assertEquals("0", text(sale, R.id.sale_rmb_sum_num));

		// a gift and a paid message arrive: 刷新 shows the new income
		int fan = user("Fay", "0", "0");
		server.addCoins(fan, 100);
		server.setProfile(host, "singlePay", "5");
		// A separate prefs file holding only the fan's id lets ServerDaoImpl act as the fan
		// without touching the logged-in host's prefs.
		SharedPreferences fanPrefs = context.getSharedPreferences("user_" + fan, 0);
		fanPrefs.edit().putString("id", fan + "").commit();
		ServerDaoImpl fanDao = new ServerDaoImpl(fanPrefs);
		fanDao.sendGift(host + "", 10, "1");
		// With singlePay set to 5, this paid message credits 5 coins to the host.
		assertTrue(fanDao.sendMessage(host + "", 0));
		click(sale, R.id.refresh_account);
		// The sale screen only shows the new gift and message totals after the refresh tap: gift
		// 10 coins ×1, message 5 coins ×1.
		waitForText(sale, R.id.sale_gift_gold_num, "10 金币");
		assertEquals("1", text(sale, R.id.sale_gift_sum_num));
		assertEquals("5 金币", text(sale, R.id.sale_mess_gold_num));
		assertEquals("1", text(sale, R.id.sale_mess_sum_num));

		// The first tap on rmb_sum_layout reveals the notes row, and info_change opens a dialog.
		click(sale, R.id.rmb_sum_layout);
		assertEquals(View.VISIBLE, sale.findViewById(R.id.rmb_notes_layout).getVisibility());
		click(sale, R.id.info_change);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// ------------------------------------------------------------------ coins to cash

	@Test
	public void coinsToCashReachesServer() throws Exception {
		int host = user("Jade", "1", "1");
		server.addCoins(host, 800);
		server.setProfile(host, "password", PAY_PASSWORD);
		logIn(host);
		// SaleActivity is built through a controller so it can be paused and resumed after the
		// exchange.
		ActivityController<SaleActivity> saleController = Robolectric.buildActivity(SaleActivity.class).setup();
		SaleActivity sale = saleController.get();
		waitForText(sale, R.id.sale_gold_can_exchange, "800 金币");

		click(sale, R.id.unchanged_layout);
		ChangeContentActivity change = start(ChangeContentActivity.class,
				startedFrom(sale, ChangeContentActivity.class));
		waitForText(change, R.id.change_content_gold, "800 金币");
		type(change, R.id.change_content_edit_gold, "300");
		type(change, R.id.change_content_edit_password, PAY_PASSWORD);
		click(change, R.id.change_content_btn_submit);
		waitForToast("已成功提交兑换申请，请耐心等待审核！");
		assertTrue(change.isFinishing());
		// Submitting 300 of 800 coins takes them off the balance at once, leaving 500.
		assertEquals(500, server.getCoins(host));

		saleController.pause().resume();
		// On resume the sale screen moves the 300 into "exchanging" and shows 500 as still
		// exchangeable.
		waitForText(sale, R.id.sale_gold_exchanging, "300 金币");
		assertEquals("500 金币", text(sale, R.id.sale_gold_can_exchange));
	}

	@Test
	public void coinsToCashChecksAmountAndPayPassword() throws Exception {
		int host = user("Kiki", "1", "1");
		server.addCoins(host, 100);
		server.setProfile(host, "password", PAY_PASSWORD);
		logIn(host);
		ChangeContentActivity change = start(ChangeContentActivity.class, null);
		waitForText(change, R.id.change_content_gold, "100 金币");

		// The checks run in order: empty amount, amount above balance (101 > 100), empty password,
		// wrong password. None of them spends coins.
		click(change, R.id.change_content_btn_submit);
		waitForToast("请输入兑换的金币数");
		type(change, R.id.change_content_edit_gold, "101");
		click(change, R.id.change_content_btn_submit);
		waitForToast("可兑换金币不足");
		type(change, R.id.change_content_edit_gold, "100");
		click(change, R.id.change_content_btn_submit);
		waitForToast("提现密码不能为空!");
		type(change, R.id.change_content_edit_password, "wrong1");
		click(change, R.id.change_content_btn_submit);
		waitForToast("提现密码输入不正确");
		assertFalse(change.isFinishing());
		assertEquals(100, server.getCoins(host));
	}

	// ------------------------------------------------------------------ exchange records

	@Test
	public void exchangeRecordsShowTheirReviewState() throws Exception {
		int host = user("Lulu", "1", "1");
		server.addCoins(host, 1000);
		// three exchanges as ChangeContentActivity posts them: one done, one failed, one pending
		applyExchange(host, 100);
		server.decideExchanges(host, true, "");
		applyExchange(host, 200);
		server.decideExchanges(host, false, "账户信息有误");
		applyExchange(host, 300);
		logIn(host);

		SaleActivity sale = start(SaleActivity.class, null);
		// Only the succeeded exchange counts as exchanged.
		waitForText(sale, R.id.sale_gold_exchanged, "100 金币");
		click(sale, R.id.rmb_sum_layout);
		// The notes row must first be revealed by tapping rmb_sum_layout, and it then opens the
		// record list.
		click(sale, R.id.rmb_notes_layout);
		ChangeListActivity records = start(ChangeListActivity.class, startedFrom(sale, ChangeListActivity.class));
		final ListView list = (ListView) records.findViewById(R.id.changelistView);
		waitFor("exchange rows", new Callable<Boolean>() {
			public Boolean call() {
				// Polls for exactly three rows, one per applyExchange call.
				return list.getAdapter().getCount() == 3;
			}
		});
		// In every row the yuan column is the coin amount divided by 100: 100→1, 200→2, 300→3.
		String[][] rows = { { "审核成功", "100金币", "1元" }, { "审核失败", "200金币", "2元" },
				{ "正在审核", "300金币", "3元" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.change_state)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.change_gold)).getText().toString());
			assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.change_rmb)).getText().toString());
		}

		// Position 1 is the failed exchange. Its dialog shows the state as the title and the
		// server's reason as the text.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("审核失败", text(dialog, R.id.alert_sale_info_tv_title));
		assertEquals("账户信息有误", text(dialog, R.id.alert_sale_info_tv_text));
		dialog.findViewById(R.id.alert_sale_info_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	// ------------------------------------------------------------------ payout account, verify

	@Test
	public void payoutAccountEditIsStoredOnServer() throws Exception {
		int host = user("Mia", "1", "1");
		server.setProfile(host, "password", PAY_PASSWORD);
		server.setProfile(host, "bankName", "工商银行");
		AccountActivity account = accountTab(host);
		click(account, R.id.account_btn_pay_modify);
		ActivityController<ChargeInfoActivity> chargeController = Robolectric.buildActivity(
				ChargeInfoActivity.class, startedFrom(account, ChargeInfoActivity.class)).setup();
		ChargeInfoActivity charge = chargeController.get();
		// The bank row is filled from the server profile and cannot be clicked until the pay
		// password is verified.
		waitForText(charge, R.id.charge_info_account_bank, "工商银行");
		assertFalse(charge.findViewById(R.id.charge_info_account_bank_layout).isClickable());

		// "编辑": confirm, then the pay password unlocks the rows
		click(charge, R.id.charge_info_edit);
		// The confirm dialog's button leads to ValidationCodeActivity. A correct password there
		// switches the edit button to "完成", changes the title and makes the rows clickable.
		ShadowDialog.getLatestDialog().findViewById(R.id.charge_info_submit).performClick();
		ValidationCodeActivity validation = start(ValidationCodeActivity.class,
				startedFrom(charge, ValidationCodeActivity.class));
		type(validation, R.id.validation_code_password, PAY_PASSWORD);
		click(validation, R.id.validation_code_submit);
		waitForText(charge, R.id.charge_info_edit, "完成");
		assertTrue(validation.isFinishing());
		assertEquals("编辑收款账户信息", text(charge, R.id.charge_info_title));
		assertTrue(charge.findViewById(R.id.charge_info_account_bank_layout).isClickable());

		click(charge, R.id.charge_info_account_bank_layout);
		Intent edit = startedFrom(charge, ChargeInfo_Content_Activity.class);
		// The row's editor is told what to edit through the "title" extra.
		assertEquals("设置开户支行", edit.getStringExtra("title"));
		ChargeInfo_Content_Activity content = start(ChargeInfo_Content_Activity.class, edit);
		type(content, R.id.chargeinfo_content_edit, "招商银行");
		click(content, R.id.chargeinfo_content_btn_submit);
		assertTrue(content.isFinishing());
		// The edited value only reaches the bank row after ChargeInfoActivity resumes.
		chargeController.pause().resume();
		assertEquals("招商银行", text(charge, R.id.charge_info_account_bank));

		// A second tap on the edit button, now labelled "完成", submits. It shows two toasts and
		// stores the new bank name on the server.
		click(charge, R.id.charge_info_edit);
		waitForToast("完成修改");
		assertTrue(ShadowToast.showedToast("提交成功"));
		assertEquals("招商银行", server.field(host, "bankName"));
	}

	@Test
	public void payoutAccountEditTappedTwice_eachConfirmClosesItsOwnDialog() throws Exception {
		int host = user("Mia", "1", "1");
		server.setProfile(host, "password", PAY_PASSWORD);
		logIn(host);
		ChargeInfoActivity charge = start(ChargeInfoActivity.class, null);
		// a quick double tap on "编辑" opens the confirm dialog twice
		click(charge, R.id.charge_info_edit);
		// Each tap creates its own dialog. Confirming the newer one must not leave the older one
		// open.
		Dialog first = ShadowDialog.getLatestDialog();
		click(charge, R.id.charge_info_edit);
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.charge_info_submit).performClick();
		assertFalse(second.isShowing());
		first.findViewById(R.id.charge_info_submit).performClick();
		assertFalse(first.isShowing());
	}

	@Test
	public void payoutAccountEditSendsNoUnreadValueAndShowsRefusal() throws Exception {
		int host = user("Una", "1", "1");
		server.setProfile(host, "bankNo", "6222000033334444");
		server.setProfile(host, "singlePay", "15");
		logIn(host);
		// the device holds no payout values and reading them fails (an account the server does not know)
		prefs.edit().remove("bankName").remove("bankNo").remove("alipay").remove("phone").remove("singlePay")
				.putString("id", "1").commit();
		ActivityController<ChargeInfoActivity> chargeController = Robolectric.buildActivity(
				ChargeInfoActivity.class).setup();
		ChargeInfoActivity charge = chargeController.get();
		idle(500);
		// An unread field shows the placeholder rather than a value.
		assertEquals("未设置", text(charge, R.id.charge_info_account_number));
		// the pay password checked out (ValidationCodeActivity's answer): the rows unlock
		context.sendBroadcast(new Intent("com.android.obar.ChargeInfoActivity").putExtra("validation", true));
		waitForText(charge, R.id.charge_info_edit, "完成");
		click(charge, R.id.charge_info_account_bank_layout);
		ChargeInfo_Content_Activity content = start(ChargeInfo_Content_Activity.class,
				startedFrom(charge, ChargeInfo_Content_Activity.class));
		type(content, R.id.chargeinfo_content_edit, "建设银行");
		click(content, R.id.chargeinfo_content_btn_submit);
		chargeController.pause().resume();

		// the server refuses: the screen stays for another try
		click(charge, R.id.charge_info_edit);
		// The server refuses the unknown id. The screen stays open and keeps the edit, so the
		// later submit with the real id still sends it.
		waitForToast("对不起，操作失败");
		assertFalse(charge.isFinishing());
		prefs.edit().putString("id", String.valueOf(host)).commit();
		click(charge, R.id.charge_info_edit);
		waitForToast("完成修改");
		assertEquals("建设银行", server.field(host, "bankName"));
		// Only the bank name was edited. The server keeps the card number and fee it was seeded
		// with, so fields that were never read are not sent over them.
		assertEquals("6222000033334444", server.field(host, "bankNo"));
		assertEquals("15", server.field(host, "singlePay"));
	}

	@Test
	public void payoutFieldEditorChecksEmptyValueAndFeeCap() throws Exception {
		int host = user("Nora", "1", "1");
		// setLevels(host, 0, 1) makes the login store masterLevel "1", which sets the fee cap
		// checked below.
		server.setLevels(host, 0, 1);
		logIn(host);
		assertEquals("1", prefs.getString("masterLevel", ""));
		ChargeInfo_Content_Activity content = start(ChargeInfo_Content_Activity.class,
				new Intent(context, ChargeInfo_Content_Activity.class).putExtra("title", "设置每条消息费用")
						.putExtra("value", "singlePay"));
		click(content, R.id.chargeinfo_content_btn_submit);
		waitForToast("请输入内容");
		assertFalse(content.isFinishing());
		type(content, R.id.chargeinfo_content_edit, "80");
		// With masterLevel "1" the text watcher caps the fee at 50 and shows a toast. A
		// twelve-digit value is capped to 50 too.
		assertEquals("50", text(content, R.id.chargeinfo_content_edit));
		assertTrue(ShadowToast.showedToast("正式吧主最高可设置为50金币"));
		type(content, R.id.chargeinfo_content_edit, "123456789012");
		assertEquals("50", text(content, R.id.chargeinfo_content_edit));
		click(content, R.id.chargeinfo_content_btn_submit);
		// The saved value is the capped text, not what was typed.
		assertEquals("50", prefs.getString("singlePay", ""));
	}

	@Test
	public void wrongOrEmptyPayPasswordIsRefused() throws Exception {
		int host = user("Olga", "1", "1");
		server.setProfile(host, "password", PAY_PASSWORD);
		logIn(host);
		final ValidationCodeActivity validation = start(ValidationCodeActivity.class, null);
		click(validation, R.id.validation_code_submit);
		// An empty password is refused with a toast before any server check.
		waitForToast("输入密码为空!");
		type(validation, R.id.validation_code_password, "nope12");
		click(validation, R.id.validation_code_submit);
		// A wrong password changes the remind line instead of showing a toast, and the screen
		// stays open.
		waitForText(validation, R.id.validation_code_remind, "支付密码验证失败");
		assertFalse(validation.isFinishing());
		// the hint comes back after 1.5 s
		waitForText(validation, R.id.validation_code_remind, "您输入的密码如果有误可以重新输入,验证成功将自动返回");
	}

	// ------------------------------------------------------------------ set the pay password

	@Test
	public void payPasswordIsSetWhenNoneExists() throws Exception {
		int host = user("Pia", "1", "1");
		logIn(host);
		ChargeInfoActivity charge = start(ChargeInfoActivity.class, null);
		click(charge, R.id.charge_info_edit);
		ShadowDialog.getLatestDialog().findViewById(R.id.charge_info_submit).performClick();
		// no pay password yet: the notice, then the screen that sets it
		waitFor("notice", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.invent_payment_submit) != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.invent_payment_submit).performClick();
		Intent next = startedFrom(charge, setsAplipayActivity.class);
		setsAplipayActivity set = start(setsAplipayActivity.class, next);
		assertEquals("请设置提现密码", text(set, R.id.sets_aplipay_title));

		click(set, R.id.sets_aplipay_btn_submit);
		waitForToast("密码输入不能为空");
		type(set, R.id.sets_aplipay_edit, "new111");
		type(set, R.id.sets_aplipay_edit_re, "new222");
		click(set, R.id.sets_aplipay_btn_submit);
		// A mismatch is refused before anything is sent, so the server's payPassword is still
		// empty.
		waitForToast("两次输入的密码不一致");
		assertEquals("", server.field(host, "payPassword"));
		type(set, R.id.sets_aplipay_edit_re, "new111");
		click(set, R.id.sets_aplipay_btn_submit);
		waitForToast("提交成功");
		assertTrue(set.isFinishing());
		assertEquals("new111", server.field(host, "payPassword"));
	}

	// ------------------------------------------------------------------ change, reset by email

	@Test
	public void payPasswordChangeNeedsTheOldOne() throws Exception {
		int host = user("Quin", "1", "1");
		server.setProfile(host, "password", PAY_PASSWORD);
		logIn(host);
		ModifyCashPasswordActivity modify = start(ModifyCashPasswordActivity.class, null);

		click(modify, R.id.modify_cash_password_submit);
		waitForToast("密码不能为空");
		type(modify, R.id.modify_cash_password_old, "wrong9");
		type(modify, R.id.modify_cash_password_new, "next11");
		type(modify, R.id.modify_cash_password_new2, "next12");
		click(modify, R.id.modify_cash_password_submit);
		// The new-password match is checked before the old password. The mismatch toast appears
		// even though the old password is also wrong.
		waitForToast("两次密码输入不一致");
		type(modify, R.id.modify_cash_password_new2, "next11");
		click(modify, R.id.modify_cash_password_submit);
		waitForToast("旧提现密码输入不正确");
		// A wrong old password leaves the stored one unchanged.
		assertEquals(PAY_PASSWORD, server.field(host, "payPassword"));

		type(modify, R.id.modify_cash_password_old, PAY_PASSWORD);
		click(modify, R.id.modify_cash_password_submit);
		waitForToast("密码修改成功");
		assertTrue(modify.isFinishing());
		assertEquals("next11", server.field(host, "payPassword"));
	}

	@Test
	public void payPasswordResetMailGoesToTheGivenAddress() throws Exception {
		int host = user("Rosa", "1", "1");
		logIn(host);
		ModifyCashPasswordActivity modify = start(ModifyCashPasswordActivity.class, null);
		click(modify, R.id.modify_cash_password_forget);
		AccontModifyCashPasswordActivity reset = start(AccontModifyCashPasswordActivity.class,
				startedFrom(modify, AccontModifyCashPasswordActivity.class));
		assertEquals("重置提现密码", text(reset, R.id.password_content_title));

		click(reset, R.id.password_content_btn_submit);
		waitForToast("邮箱不能为空！");
		type(reset, R.id.password_content_edit, "nobody@mail.example");
		click(reset, R.id.password_content_btn_submit);
		// An unknown address gives two toasts and leaves the screen open.
		waitForToast("该邮箱未注册");
		assertTrue(ShadowToast.showedToast("对不起，操作失败"));
		assertFalse(reset.isFinishing());

		type(reset, R.id.password_content_edit, emailOf(host));
		click(reset, R.id.password_content_btn_submit);
		waitForToast("恭喜您，发送成功");
		assertTrue(reset.isFinishing());
		// The cash-password reset uses the "findPayPassword" mail and never the login one.
		assertTrue(server.resetMailSent("findPayPassword", emailOf(host)));
		assertFalse(server.resetMailSent("findPassword", emailOf(host)));
	}

	// ------------------------------------------------------------------ reset the login password

	@Test
	public void loginPasswordResetMailGoesToTheGivenAddress() throws Exception {
		int id = user("Sara", "1", "0");
		logIn(id);
		Accont_reset_password_Activity reset = start(Accont_reset_password_Activity.class, null);
		assertEquals("重置登陆密码", text(reset, R.id.password_content_title));
		type(reset, R.id.password_content_edit, emailOf(id));
		click(reset, R.id.password_content_btn_submit);
		// After the tap the button counts down; it is polled while it shows 5.
		waitForText(reset, R.id.password_content_btn_submit, "发送(5)");
		waitForToast("恭喜您，发送成功");
		assertTrue(reset.isFinishing());
		assertTrue(server.resetMailSent("findPassword", emailOf(id)));
	}

	// ------------------------------------------------------------------ share for a reward

	@Test
	public void shareForRewardOnceAndServerMessageAfter() throws Exception {
		int host = user("Tina", "1", "1");
		server.setProfile(host, "singlePay", "20");
		int guest = user("Tom", "0", "0");
		logIn(guest);
		ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class)
				.putExtra("friendId", String.valueOf(host)).putExtra("friendName", "Tina")
				.putExtra("friendIcon", host + ".jpg").putExtra("friendSex", "1")
				.putExtra("singlePay", "20"));
		// the first message is free, the second costs 20 coins the guest does not have
		send(chat, "你好");
		// Polls until exactly one body has reached the host. The idle keeps the second send apart
		// from the first.
		waitFor("first message", bodiesTo(host, 1));
		idle(300);
		send(chat, "在吗");
		final Dialog noCoins = waitForDialogWith(R.id.dialog_nogoin_share);
		assertEquals("金币不足", text(noCoins, R.id.dialog_nogoin_message));
		// The no-coin dialog offers a share button, which opens the share dialog.
		assertEquals(View.VISIBLE, noCoins.findViewById(R.id.dialog_nogoin_share).getVisibility());

		noCoins.findViewById(R.id.dialog_nogoin_share).performClick();
		Dialog share = waitForDialogWith(R.id.wechat);
		share.findViewById(R.id.wechat).performClick();
		waitForToast("分享成功");
		// The first share of the day is rewarded once on the server.
		assertEquals(1, server.rewardedShares(guest));

		// a second share the same day: the server's message
		SharedDialog.newInstance(chat).createDialog();
		waitForDialogWith(R.id.qq).findViewById(R.id.qq).performClick();
		waitForToast("今天已领取");
		assertEquals(1, server.rewardedShares(guest));
		assertEquals(0, server.getCoins(guest));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in and opens MainActivity's account tab. */
	private AccountActivity accountTab(int id) throws Exception {
		// logIn must run before MainActivity is built, since the tabs read the logged-in prefs
		// when they are set up.
		logIn(id);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		// The account tab is opened by its menu button. The idle lets the tab switch land before
		// its tag is checked.
		main.findViewById(R.id.main_menu_account).performClick();
		idle(100);
		assertEquals("account", main.getTabHost().getCurrentTabTag());
		// The tab hosts AccountActivity as a child activity, fetched through the
		// LocalActivityManager so the helpers can find its views.
		return (AccountActivity) main.getLocalActivityManager().getActivity("account");
	}

	/** Fills the eight profile fields the host application needs, as the profile editors store them. */
	private void completeProfile(int id) throws Exception {
		String[][] fields = { { "birthday", "1995-05-05" }, { "college", "北京大学" }, { "company", "示例公司" },
				{ "hobby", "游泳" }, { "introduction", "你好" }, { "profession", "程序员" }, { "region", "海淀" },
				{ "signature", "开心每一天" } };
		// assertTrue on setProfile stops the test early if the server rejects a key. Local prefs
		// get the same value so both copies agree.
		for (String[] f : fields) {
			assertTrue(server.setProfile(id, f[0], f[1]));
			prefs.edit().putString(f[0], f[1]).commit();
		}
	}

	/** The first tap on the application form shows its notice; its button unlocks the fields. */
	private void unlock(InventPaymentActivity form) {
		// The first submit tap on a fresh form shows the notice instead of submitting. Confirming
		// it relabels the button "完成" and enables the fields.
		click(form, R.id.invent_master_submit);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("您的支付宝账户或提现密码尚未设置,为了您的安全,请尽快设置!", text(notice, R.id.invent_payment_body));
		notice.findViewById(R.id.invent_payment_submit).performClick();
		assertEquals("完成", text(form, R.id.invent_master_submit));
		assertTrue(form.findViewById(R.id.invent_payment_bank_info).isEnabled());
	}

	private void fill(InventPaymentActivity form, String bank, String bankNo, String name, String fee,
			String phone, String alipay, String password, String repassword) {
		// Fills the fields in the same order the form checks them. It never submits.
		type(form, R.id.invent_payment_bank_info, bank);
		type(form, R.id.invent_payment_bank_num, bankNo);
		type(form, R.id.invent_payment_name, name);
		type(form, R.id.invent_payment_singlepay, fee);
		type(form, R.id.invent_payment_phone, phone);
		type(form, R.id.invent_payment_alipay, alipay);
		type(form, R.id.invent_payment_pay_password, password);
		type(form, R.id.invent_payment_pay_repassword, repassword);
	}

	private void submitExpecting(InventPaymentActivity form, String message) throws Exception {
		// Each call must produce the given toast, so a different check order fails the test.
		click(form, R.id.invent_master_submit);
		waitForToast(message);
	}

	private void send(ChatActivity chat, String text) {
		type(chat, R.id.activitychat_buttom_editor, text);
		click(chat, R.id.activitychat_buttom_send);
	}

	private Callable<Boolean> bodiesTo(final int toId, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Demands exactly count bodies, so an extra message also keeps the wait from
				// passing.
				return server.chatBodies(toId).size() == count;
			}
		};
	}

	/** An exchange request as ChangeContentActivity posts it. */
	private void applyExchange(int userId, int coins) throws Exception {
		// Posts straight to the exchange endpoint, skipping the UI. The values are integers, so
		// they need no URL encoding.
		String answer = post("http://api.service.example:80/api/applyExchangeCash", "userId=" + userId
				+ "&goldCoin=" + coins);
		// The server's answer is used as the failure message, so a refused request shows what the
		// server said.
		assertTrue(answer, answer.contains("\"result\":0"));
	}

	private static File jpeg() throws Exception {
		// Each call makes a new 60×80 RGB temp file that decodes as a real JPEG. The files are not
		// deleted.
		File file = File.createTempFile("master", ".jpg");
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	private static String post(String url, String form) throws Exception {
		// The body is sent as a form post. getInputStream throws on an HTTP error status, so a
		// failed request ends the test.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return read(conn.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		// Collects all bytes before decoding, so a multibyte UTF-8 character split across two
		// 4096-byte reads still decodes correctly.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	static void click(Activity activity, int id) {
		// A view id missing from the activity ends the test with a NullPointerException.
		activity.findViewById(id).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void waitForText(final Activity activity, final int id, final String expected) throws Exception {
		// Polls until the label equals the expected text exactly, spaces and case included.
		waitFor("text " + expected, new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(activity, id));
			}
		});
	}

	/** The next activity started from this one, which must be of the given class. */
	static Intent startedFrom(final Activity activity, Class<?> type) throws Exception {
		// A one-element array lets the anonymous Callable hand the intent back.
		final Intent[] next = new Intent[1];
		waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// Polls nextStarted until an intent appears. The first intent found must be of the
				// expected class, or the assertion fails.
				next[0] = nextStarted(activity);
				return next[0] != null;
			}
		});
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static AlertDialog waitForAlert(final String message) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor("dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				// Scans all shown dialogs, not only the latest, because other dialogs may have
				// opened after the one being waited for.
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof AlertDialog && d.isShowing()
							&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
						found[0] = (AlertDialog) d;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	static Dialog waitForDialogWith(final int viewId) throws Exception {
		final Dialog[] found = new Dialog[1];
		waitFor("dialog with view " + viewId, new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					// The first showing dialog in getShownDialogs order that contains the view
					// wins.
					if (d.isShowing() && d.findViewById(viewId) != null) {
						found[0] = d;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

}
