/*
 * Shows a filter dialog with four single-choice groups of image buttons and reports the chosen tag
 * strings through a callback. The groups hold two sex, three age, five profession and twelve star
 * buttons. createDialog inflates the layout, tags every button with its option value, makes this
 * object their click listener, preselects one button per group, and shows the dialog, keeping it
 * in a field. Each tap reaches onClick, which toggles the tapped button through checkSelect,
 * stores the returned value in that group's field and clears the group's other buttons, so at most
 * one button per group stays selected. Picking a sex option also swaps some age and profession
 * icons, and the submit button hands the four fields and the dialog to OnFilterItemClick.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.obar.R;

/**
 * One instance owns the four selection fields and the dialog, and is the shared click listener for
 * all 22 option buttons. Its fields and the dialog lookups in onClick only make sense after
 * createDialog has run.
 */
public class FilterDialog implements View.OnClickListener {
	//附近筛选对话框
	private Context context = null;
	/**
	 * Assigned in createDialog before show. onClick and checkImageViewStyle find sibling buttons
	 * through it, and taps can only arrive once the dialog is shown, so it is set by then.
	 */
	private CustomDialog2 dialog;
	/**
	 * Each of these four fields holds the tag string of the selected view in its group, or "0"
	 * after that selection has been cleared; sex, whose "0" is the first option, holds "" then.
	 */
	private String sex = "1";//0为男，1为女
	private String age = "2";//1为萝莉 2少女 3美女
	private String profession = "5";//以下是职业
	/**
	 *1:平面模特 4:舞蹈妹子 5:公司立领
	 */
	private String birthday = "1";
	/**
	 * 星座，取值1~12
	 */
	
	public FilterDialog(Context context){
		this.context = context;
	}
	
	/**
	 * Builds and shows a new dialog on each call and replaces the dialog field. itemClick is held
	 * by the submit handler and runs later, once per submit tap.
	 */
	public void createDialog(final OnFilterItemClick itemClick,String sex,String age,String professionId,String birthdayId){
		CustomDialog2.Builder builder = new CustomDialog2.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with a null parent and handed to the builder below as content. The buttons are
		// looked up on this view because the dialog does not exist yet.
		View view = inflater.inflate(R.layout.near_filter, null);
		
		ImageView sex1 = (ImageView)view.findViewById(R.id.near_filter_sex_1);
		ImageView sex2 = (ImageView)view.findViewById(R.id.near_filter_sex_2);
		ImageView age1 = (ImageView)view.findViewById(R.id.near_filter_age_1);
		ImageView age2 = (ImageView)view.findViewById(R.id.near_filter_age_2);
		ImageView age3 = (ImageView)view.findViewById(R.id.near_filter_age_3);
		ImageView profession1 = (ImageView)view.findViewById(R.id.near_filter_profession_1);
		ImageView profession2 = (ImageView)view.findViewById(R.id.near_filter_profession_2);
		ImageView profession3 = (ImageView)view.findViewById(R.id.near_filter_profession_3);
		ImageView profession4 = (ImageView)view.findViewById(R.id.near_filter_profession_4);
		ImageView profession5 = (ImageView)view.findViewById(R.id.near_filter_profession_5);
		ImageView birthday1 = (ImageView)view.findViewById(R.id.near_filter_star_1);
		ImageView birthday2 = (ImageView)view.findViewById(R.id.near_filter_star_2);
		ImageView birthday3 = (ImageView)view.findViewById(R.id.near_filter_star_3);
		ImageView birthday4 = (ImageView)view.findViewById(R.id.near_filter_star_4);
		ImageView birthday5 = (ImageView)view.findViewById(R.id.near_filter_star_5);
		ImageView birthday6 = (ImageView)view.findViewById(R.id.near_filter_star_6);
		ImageView birthday7 = (ImageView)view.findViewById(R.id.near_filter_star_7);
		ImageView birthday8 = (ImageView)view.findViewById(R.id.near_filter_star_8);
		ImageView birthday9 = (ImageView)view.findViewById(R.id.near_filter_star_9);
		ImageView birthday10 = (ImageView)view.findViewById(R.id.near_filter_star_10);
		ImageView birthday11 = (ImageView)view.findViewById(R.id.near_filter_star_11);
		ImageView birthday12 = (ImageView)view.findViewById(R.id.near_filter_star_12);
		
		// Each tag is the value checkSelect returns when its button becomes selected, so tags must
		// be Strings; tapping star 10 yields "10". Tag values repeat across groups, for example
		// "1" appears in all four, which is why onClick routes by view id and not by tag.
		sex1.setOnClickListener(this);
		sex1.setTag("0");
		sex2.setOnClickListener(this);
		sex2.setTag("1");
		age1.setOnClickListener(this);
		age1.setTag("1");
		age2.setOnClickListener(this);
		age2.setTag("2");
		age3.setOnClickListener(this);
		age3.setTag("3");
		profession1.setOnClickListener(this);
		profession1.setTag("1");
		profession2.setOnClickListener(this);
		profession2.setTag("2");
		profession3.setOnClickListener(this);
		profession3.setTag("3");
		profession4.setOnClickListener(this);
		profession4.setTag("4");
		profession5.setOnClickListener(this);
		profession5.setTag("5");
		birthday1.setOnClickListener(this);
		birthday1.setTag("1");
		birthday2.setOnClickListener(this);
		birthday2.setTag("2");
		birthday3.setOnClickListener(this);
		birthday3.setTag("3");
		birthday4.setOnClickListener(this);
		birthday4.setTag("4");
		birthday5.setOnClickListener(this);
		birthday5.setTag("5");
		birthday6.setOnClickListener(this);
		birthday6.setTag("6");
		birthday7.setOnClickListener(this);
		birthday7.setTag("7");
		birthday8.setOnClickListener(this);
		birthday8.setTag("8");
		birthday9.setOnClickListener(this);
		birthday9.setTag("9");
		birthday10.setOnClickListener(this);
		birthday10.setTag("10");
		birthday11.setOnClickListener(this);
		birthday11.setTag("11");
		birthday12.setOnClickListener(this);
		birthday12.setTag("12");
		
		// On a freshly built instance these four preselected buttons match the initial field
		// values (sex "1", age "2", profession "5", birthday "1"), so submitting without a tap
		// reports exactly those values.
		sex2.setSelected(true);
		age2.setSelected(true);
		profession5.setSelected(true);
		birthday1.setSelected(true);
		
		// The fields are read when submit is tapped, not captured here, so the callback sees every
		// change made by onClick. The dialog goes out as a DialogInterface, and nothing in this
		// class dismisses it.
		view.findViewById(R.id.near_filter_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClick.onClick(FilterDialog.this.sex, FilterDialog.this.age, FilterDialog.this.profession,
						FilterDialog.this.birthday, FilterDialog.this.dialog);
			}
		});
		
		builder.setContentView(view);
		// The dialog field has to be set here, because from now on onClick resolves the other
		// buttons of a group through dialog.findViewById.
		dialog = builder.create();
		// The window animation is set before show, so it applies when the dialog opens.
		dialog.getWindow().setWindowAnimations(R.style.RecommendwindowAnimation);// 设置窗口弹出动画
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Routes by view id, and every group case follows one pattern: toggle the tapped button
		// with checkSelect, store the result, then deselect the rest of the group. For example,
		// with age "2" and age_2 selected, tapping age_3 selects it and checkSelect returns "3".
		// age_1 and age_2 are then cleared and age becomes "3". Tapping age_3 again deselects it,
		// and age becomes "0".
		switch (v.getId()) {
		case R.id.near_filter_sex_1:
			// checkSelect returns "0" both when sex_1 is newly selected and when any sex button is
			// deselected. The isSelected test that follows sees the state after the toggle and
			// tells the two apart, storing "" when nothing is chosen.
			sex = checkSelect(v);
			if(!v.isSelected()) sex = "";
			dialog.findViewById(R.id.near_filter_sex_2).setSelected(false);
			break;
		case R.id.near_filter_sex_2:
			// Example: sex is "1" and sex_2 is selected. Tapping sex_1 selects it, returns "0",
			// swaps in the male icon set and clears sex_2, so sex becomes "0". Tapping sex_1 again
			// deselects it and sex becomes "". Tapping sex_2 while it is selected also gives "".
			sex = checkSelect(v);
			if(!v.isSelected()) sex = "";
			dialog.findViewById(R.id.near_filter_sex_1).setSelected(false);
			break;
		// Unlike sex, a cleared age is left as the "0" from checkSelect. That value is unambiguous
		// here because the age tags are only "1" to "3".
		case R.id.near_filter_age_1:
			age = checkSelect(v);
			dialog.findViewById(R.id.near_filter_age_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_age_2).setSelected(false);
			break;
		case R.id.near_filter_age_2:
			age = checkSelect(v);
			dialog.findViewById(R.id.near_filter_age_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_age_3).setSelected(false);
			break;
		case R.id.near_filter_age_3:
			age = checkSelect(v);
			dialog.findViewById(R.id.near_filter_age_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_age_2).setSelected(false);
			break;
		// Profession tags run from "1" to "5", so "0" after a second tap means no profession is
		// chosen. Each of the five cases clears the other four.
		case R.id.near_filter_profession_1:
			profession = checkSelect(v);
			dialog.findViewById(R.id.near_filter_profession_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_5).setSelected(false);
			break;
		case R.id.near_filter_profession_2:
			profession = checkSelect(v);
			dialog.findViewById(R.id.near_filter_profession_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_5).setSelected(false);
			break;
		case R.id.near_filter_profession_3:
			profession = checkSelect(v);
			dialog.findViewById(R.id.near_filter_profession_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_5).setSelected(false);
			break;
		case R.id.near_filter_profession_4:
			profession = checkSelect(v);
			dialog.findViewById(R.id.near_filter_profession_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_5).setSelected(false);
			break;
		case R.id.near_filter_profession_5:
			profession = checkSelect(v);
			dialog.findViewById(R.id.near_filter_profession_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_profession_4).setSelected(false);
			break;
		// Each of the twelve star cases clears the other eleven buttons. Adding or removing a star
		// button means editing every one of these cases as well as the tag setup in createDialog.
		case R.id.near_filter_star_1:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_2:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_3:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_4:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_5:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_6:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_7:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_8:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_9:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_10:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_11:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_12).setSelected(false);
			break;
		case R.id.near_filter_star_12:
			birthday = checkSelect(v);
			dialog.findViewById(R.id.near_filter_star_1).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_2).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_3).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_4).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_5).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_6).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_7).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_8).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_9).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_10).setSelected(false);
			dialog.findViewById(R.id.near_filter_star_11).setSelected(false);
			break;

		// Ids that belong to none of the four groups change no field and no selection.
		default:
			break;
		}
	}
	/**
	 * Called by the submit button with the four current values, each a tag string or "0" (sex:
	 * ""), and the open dialog.
	 */
	public interface OnFilterItemClick{
		/**
		 * Called on every submit tap, so it can run more than once for one dialog. The values
		 * arrive as the raw tag strings and are not parsed into numbers.
		 */
		public void onClick(String sex, String age, String profession, String birthday,DialogInterface dialog);
	}
	
	/**
	 * Toggles one button and returns the group's new value. That value is the button's tag when
	 * the tap selects it, and "0" otherwise. The icon swap only runs on the selecting path, so
	 * deselecting a sex button keeps whichever icon set was applied last. A view that is not an
	 * ImageView keeps its selection state and yields "0".
	 */
	private String checkSelect(View v) {
		String s = "0";
		if(v instanceof ImageView){
			// isSelected here is the state before the tap, so a selected button is switched off
			// and the default "0" is kept.
			if(v.isSelected()){
				v.setSelected(false);
			}else{
				v.setSelected(true);
				// The cast relies on the tag being a String, which createDialog sets on every
				// option button.
				s = (String)v.getTag();
				// Runs after setSelected, but checkImageViewStyle only looks at the view id, so
				// the order does not affect which icons are chosen.
				checkImageViewStyle(v);//换图标
			}
		}else{
			Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT);
		}
		return s;
	}

	/**
	 * Only the two sex ids have any effect, and every other id falls through both branches. Each
	 * branch changes the images of the three age buttons and professions 1, 4 and 5, and leaves
	 * professions 2 and 3 as they are. Selection state is not touched, so a chosen age or
	 * profession value survives a sex switch even though its icon changes.
	 */
	private void checkImageViewStyle(View v) {
		if(v != null){
			if(v.getId() == R.id.near_filter_sex_1){//更换成男的限制图标
				// The casts and lookups go through the dialog field, so this must run only after
				// createDialog has stored the dialog, which holds because it is reached from a
				// tap.
				ImageView age1 = (ImageView)dialog.findViewById(R.id.near_filter_age_1);
				age1.setImageResource(R.drawable.filter_man_boy);
				ImageView age2 = (ImageView)dialog.findViewById(R.id.near_filter_age_2);
				age2.setImageResource(R.drawable.filter_man_handsome);
				ImageView age3 = (ImageView)dialog.findViewById(R.id.near_filter_age_3);
				age3.setImageResource(R.drawable.filter_man_much);
				ImageView profession1 = (ImageView)dialog.findViewById(R.id.near_filter_profession_1);
				profession1.setImageResource(R.drawable.filter_man_model);
				ImageView profession4 = (ImageView)dialog.findViewById(R.id.near_filter_profession_4);
				profession4.setImageResource(R.drawable.filter_man_dancer);
				ImageView profession5 = (ImageView)dialog.findViewById(R.id.near_filter_profession_5);
				profession5.setImageResource(R.drawable.filter_man_collar);
			}else if(v.getId() == R.id.near_filter_sex_2){
				ImageView age1 = (ImageView)dialog.findViewById(R.id.near_filter_age_1);
				age1.setImageResource(R.drawable.filter_lori_btn);
				ImageView age2 = (ImageView)dialog.findViewById(R.id.near_filter_age_2);
				age2.setImageResource(R.drawable.filter_girl_btn);
				ImageView age3 = (ImageView)dialog.findViewById(R.id.near_filter_age_3);
				age3.setImageResource(R.drawable.filter_famal_btn);
				ImageView profession1 = (ImageView)dialog.findViewById(R.id.near_filter_profession_1);
				profession1.setImageResource(R.drawable.filter_model_btn);
				ImageView profession4 = (ImageView)dialog.findViewById(R.id.near_filter_profession_4);
				profession4.setImageResource(R.drawable.filter_dancer_btn);
				ImageView profession5 = (ImageView)dialog.findViewById(R.id.near_filter_profession_5);
				profession5.setImageResource(R.drawable.filter_collar_btn);
			}
		}
	}
}
