/*
 * A full-screen translucent Android dialog that shows either a review popup or a more-games popup,
 * each built from a MercuryPopupLayout. The seven-string constructor fills the per-type text
 * slots, then Initialize picks the layout for the type, sets it as content and records the dialog
 * in the static instance field. The getters return text and image paths indexed by popupType. The
 * button index stored with setUserSelected is mapped to a word by getUserInput. Dismissing clears
 * Mercury.isPopupOpened.
 */
package com.daldavel.module.mercury;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import java.util.HashMap;

public class MercuryPopupDialog extends Dialog {
	
	/**
	 * These values are used directly as array indices, so MERCURY_POPUP_MAX must stay one past the
	 * largest real type.
	 */
	static final int		MERCURY_POPUP_REVIEW					= 0;
	static final int		MERCURY_POPUP_MOREGAMES					= 1;
	static final int		MERCURY_POPUP_MAX						= 2;
	static final int		MERCURY_POPUP_NULL						= -1;

	/**
	 * Static, so each Initialize call overwrites it and the last dialog built wins.
	 */
	private static Context	context									= null;
	public static MercuryPopupDialog			instance			= null;
	private MercuryPopupLayout				popupLayoutReview		= null;
	private MercuryPopupLayout				popupLayoutMoregames		= null;
	
	int						popupType								= MERCURY_POPUP_NULL;
	
	/**
	 * One slot per popup type. Only the seven-string constructor fills them, so after the
	 * two-argument constructor getPopupLayoutText maps every key to null.
	 */
	LayoutText				ltMainTitle[]							= new LayoutText[MERCURY_POPUP_MAX];
	LayoutText				ltSubTitle[]							= new LayoutText[MERCURY_POPUP_MAX];
	LayoutText				ltTextButton1[]							= new LayoutText[MERCURY_POPUP_MAX];
	LayoutText				ltTextButton2[]							= new LayoutText[MERCURY_POPUP_MAX];
	LayoutText				ltTextButton3[]							= new LayoutText[MERCURY_POPUP_MAX];
	
	class LayoutText {
		String  str;
		int 	size;
		int 	color;
		int 	gravity;
		
		/**
		 * A null str becomes an empty string, and gravity defaults to LEFT. This form is used for
		 * the titles.
		 */
		LayoutText(String str, int color, int size) {
			String temp = ( str == null ) ? "" : str;
			this.str = new String(temp);
			this.color = color;
			this.size = size;
			this.gravity = android.view.Gravity.LEFT;
		}
		
		/**
		 * Button texts use this overload so they can be centered.
		 */
		LayoutText(String str, int color, int size, int gravity) {
			this.str = new String(str);
			this.color = color;
			this.size = size;
			this.gravity = gravity;
		}
		
		public String getString() {
			return this.str;
		}
		
		public int getColor() {
			return this.color;
		}
		
		public int getSize() {
			return this.size;
		}
		
		public int getGravity() {
			return this.gravity;
		}
	};
	
	private String			strUrl									= null;
	/**
	 * Stays -1 until setUserSelected is called, and getUserInput uses it as a column index.
	 */
	private int				nButtonUserSelected						= -1;
	

	public MercuryPopupDialog(Context context, int popupType) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		Initialize(context, popupType);
	}
	
	/**
	 * popupType indexes the length-2 text arrays before Initialize checks it, so a value outside
	 * 0..1 throws ArrayIndexOutOfBoundsException. On a tablet the title is 36 instead of 30, and
	 * the other texts are 28 instead of 22.
	 */
	public MercuryPopupDialog(Context context, int popupType, String strTitle, String strSubTitle, String strBtn1, String strBtn2, String strBtn3) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		boolean			isTablet			= Mercury.instance.isTablet();
		
		this.ltMainTitle[popupType] = new LayoutText(strTitle, Color.rgb(0x44, 0x44, 0x44), isTablet ? 36 : 30);
		this.ltSubTitle[popupType] = new LayoutText(strSubTitle, Color.rgb(0x77, 0x77, 0x77), isTablet ? 28 : 22);
		this.ltTextButton1[popupType] = new LayoutText(strBtn1, Color.rgb(0x44, 0x44, 0x44), (isTablet ? 28 : 22), android.view.Gravity.CENTER);
		this.ltTextButton2[popupType] = new LayoutText(strBtn2, Color.rgb(0x44, 0x44, 0x44), (isTablet ? 28 : 22), android.view.Gravity.CENTER);
		this.ltTextButton3[popupType] = new LayoutText(strBtn3, Color.rgb(0x2A, 0x84, 0xD8), (isTablet ? 28 : 22), android.view.Gravity.CENTER);

		Initialize(context, popupType);
	}

	public int getUserSelected() {
		return this.nButtonUserSelected;
	}
	
	public void setUserSelected(int nUserSelected) {
		this.nButtonUserSelected = nUserSelected;
	}
	
	/**
	 * An unknown type sets no content view and leaves popupType as MERCURY_POPUP_NULL.
	 */
	public void Initialize(Context context, int popupType) {
		
		// Although written through this, both fields are static and are shared by every dialog.
		this.context = context;
		this.instance = this;
		
		switch (popupType) {
		case MERCURY_POPUP_REVIEW:
			
			this.popupType = popupType;
			this.popupLayoutReview = new MercuryPopupLayout(this.context, MERCURY_POPUP_REVIEW);
			this.popupLayoutReview.setLayout();
			
			setContentView	(this.popupLayoutReview);
			break;
			
		case MERCURY_POPUP_MOREGAMES:
			
			this.popupType = popupType;
			this.popupLayoutMoregames = new MercuryPopupLayout(this.context, MERCURY_POPUP_MOREGAMES);
			this.popupLayoutMoregames.setLayout();
			
			setContentView	(this.popupLayoutMoregames);
			break;
			
		default:
			
			this.popupType = MERCURY_POPUP_NULL;
			break;
		}
	}
	
	public void setStrUrl(String strUrl) {
		// Copies the string, so a null argument throws here.
		this.strUrl = new String(strUrl);
	}
	
	public String getStrUrl() {
		return this.strUrl;
	}
	
	/**
	 * The switch has only a default branch, so every type takes the same path. With popupType at
	 * MERCURY_POPUP_NULL the -1 index throws.
	 */
	public HashMap<String, LayoutText> getPopupLayoutText() {
		HashMap<String, LayoutText> retVal		= new HashMap<String, LayoutText>();
		
		switch (this.popupType) {
		default:
			retVal.put("mainTitle", ltMainTitle[this.popupType]);
			retVal.put("subTitle", ltSubTitle[this.popupType]);
			retVal.put("textButton1", ltTextButton1[this.popupType]);
			retVal.put("textButton2", ltTextButton2[this.popupType]);
			retVal.put("textButton3", ltTextButton3[this.popupType]);
			break;
		}
		
		return retVal;
	}
	
	public HashMap<String, String> getPopupImgPath() {
		HashMap<String, String> retVal		= new HashMap<String, String>();
		// Rows: phone, pad; columns: review, moregames
		String articleImgPath[][]		= {		
				{"common/mercury/popup_box_review_phone_0_article.png", "common/mercury/popup_box_end_phone_0_article.png"},
				{"common/mercury/popup_box_review_pad_0_article.png", "common/mercury/popup_box_end_pad_0_article.png"}
		};
		
		String leftBtnImgPath[][]		= {		
				{"common/mercury/popup_box_review_phone_1_btn_left.png", "common/mercury/popup_box_end_phone_1_btn_left.png"},
				{"common/mercury/popup_box_review_pad_1_btn_left.png", "common/mercury/popup_box_end_pad_1_btn_left.png"}
		};
		
		String centerBtnImgPath[][]		= {		
				{"common/mercury/popup_box_review_phone_2_btn_center.png", "common/mercury/popup_box_end_phone_2_btn_center.png"},
				{"common/mercury/popup_box_review_pad_2_btn_center.png", "common/mercury/popup_box_end_pad_2_btn_center.png"}
		};
		
		String rightBtnImgPath[][]		= {		
				{"common/mercury/popup_box_review_phone_3_btn_right.png", "common/mercury/popup_box_end_phone_3_btn_right.png"},
				{"common/mercury/popup_box_review_pad_3_btn_right.png", "common/mercury/popup_box_end_pad_3_btn_right.png"}
		};
		
		// Converts the device kind to a row index. For example, a tablet showing more-games reads
		// row 1, column 1, which gives the pad "end" images.
		int isTablet = Mercury.instance.isTablet() ? 1 : 0;
		
		retVal.put("articleImgPath", articleImgPath[isTablet][this.popupType]);
		retVal.put("leftBtnImgPath", leftBtnImgPath[isTablet][this.popupType]);
		retVal.put("centerBtnImgPath", centerBtnImgPath[isTablet][this.popupType]);
		retVal.put("rightBtnImgPath", rightBtnImgPath[isTablet][this.popupType]);
		
		return retVal;
	}
	
	/**
	 * Rows follow the popup type and columns follow the selected button. For example, REVIEW with
	 * button 2 selected returns "ok".
	 */
	public String getUserInput(int popupType) {
		String[][] userInput	= {
				{
					"next", "no", "ok"						// MERCURY_POPUP_REVIEW
				},
				{
					"close", "cancel", "more"				// MERCURY_POPUP_MOREGAMES
				}
			};
			
		return userInput[popupType][this.nButtonUserSelected];
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void close() {
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		Mercury.isPopupOpened		= false;
	}
}
