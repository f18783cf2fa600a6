/*
 * Shows a modal, non-cancelable popup with a title, a scrollable message and one button, whose
 * text and button action come from either a guest-login or a login response. Each constructor
 * styles and dims the window, records the display size, sizes the window in processSize, then
 * builds the view tree in createUI. The view tree is built from bundled asset images and text
 * scaled by one screen ratio. getLayoutDialogSpec computes that ratio into the scale field, which
 * getLayoutTextSize then reads, so the spec must be built first. Pressing the button either
 * dismisses the dialog and finishes the host activity, or notifies an OnFinishListener and
 * dismisses, depending on the action code.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Each instance is fed by exactly one of the two response types; the other is passed as null, and
 * the text and action helpers pick their source by checking which argument is null.
 */
public class C2SModuleSnsHubDialog extends Dialog {
	
	/**
	 * Design width in pixels of the phone artwork; getLayoutDialogSpec divides the usable screen
	 * span by this to get the scale applied to every spec value.
	 */
	public static final int originBlockDialogWidthForPhone = 560;
	public static final int originBlockDialogHeightForPhone = 440;
	/**
	 * Tablet counterpart of the phone design width, chosen when isTablet returns true.
	 */
	public static final int originBlockDialogWidthForTablet = 716;
	public static final int originBlockDialogHeightForTablet = 566;
	
	private static Context context = null;
	
	/**
	 * Read only at the moment the button is pressed with action 2, so it may be set at any time
	 * after construction.
	 */
	private OnFinishListener mlistener = null;
	
	/**
	 * Overwritten by processSize with the clamped window size.
	 */
	private int width = 690;
	private int height = 690;	
	
	private ImageView ivArticleMain = null;
	private ImageView ivBottomBtnNormal = null;
	private ImageView ivBottomBtnClicked = null;
	
	/**
	 * Hold the scaled bitmaps shown by the three image views.
	 */
	private Bitmap articleMainImg = null;
	private Bitmap bottomBtnNormalImg = null;
	private Bitmap bottomBtnClickedImg = null;
	
	
	/**
	 * Filled in by the constructors before createUI runs, because getLayoutDialogSpec derives the
	 * scale from them.
	 */
	public int device_width = 0;
	public int device_height = 0;	//NON Immersive Mode Height.
	
	/**
	 * Fraction of the span left as margin on each side; for example 0.078125 of a 1080 px width is
	 * 84.375 px per side.
	 */
	private float marginRatioWidthPortrait = 0.078125f;
	private float marginRatioWidthLandscape = 0.21875f;
	private float marginRatioWidthPortrait_Tablet = 0.265625f;
	private float marginRatioWidthLandscape_Tablet = 0.32421875f;
	
	/**
	 * Set by getLayoutDialogSpec and read by getLayoutTextSize; it stays 1 until the spec has been
	 * computed.
	 */
	private float scale = 1f;
	
	@SuppressWarnings("deprecation")
	public C2SModuleSnsHubDialog(Activity context, ResponseGuestloginData recvBlockData) {
		super(context);
		
		// Android requires window features to be requested before any content is set, so this must
		// precede setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The back key cannot close the dialog, so the button's action is the way out.
		this.setCancelable(false);
		
		// A transparent window background lets the artwork's own edges show, while the 0.8 dim
		// darkens the activity behind it.
		this.getWindow().setBackgroundDrawable (new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = this.getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		this.getWindow().setAttributes(lpWindow);
		
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.device_width = dm.widthPixels;
		this.device_height = dm.heightPixels;
		
		// Arguments are evaluated left to right, so processSize stores the window size before
		// createUI builds the views.
		this.setContentView(
				createUI(
						context, 
						recvBlockData, 
						null, 
						processSize(context)));
	}
	
	@SuppressWarnings("deprecation")
	public C2SModuleSnsHubDialog(Activity context, ResponseLoginData recvBlockData) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setCancelable(false);
		
		this.getWindow().setBackgroundDrawable (new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = this.getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		this.getWindow().setAttributes(lpWindow);
		
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.device_width = dm.widthPixels;
		this.device_height = dm.heightPixels;
		
		this.setContentView(
				createUI(
						context, 
						null, 
						recvBlockData, 
						processSize(context)));
	}
	
	
	/**
	 * Callback fired when the button's action code is 2, just before the dialog dismisses.
	 */
	public static interface OnFinishListener {
		public void onFinish();
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		mlistener = listener;
	}
	
	/**
	 * Takes 90% of each display side, caps both at 690, squares them to the smaller, then keeps
	 * 78% as height; for example 1080x1920 gives 972 and 1728, both capped to 690, so width 690
	 * and height (int)(690*0.78) = 538.
	 */
	private WindowManager.LayoutParams processSize(
			Activity context) {
		
        WindowManager.LayoutParams params = getWindow().getAttributes();

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics (dm);

        int width = (int) (dm.widthPixels * 0.9);
        int height = (int) (dm.heightPixels * 0.9);

        if(width >690) width = 690;
        if(height>690) height = 690;
        if(width >height) width = height;
        else height = width;

        params.width = width;
        
        params.height = (int) (height * 0.78);

        this.width = width;
        this.height = (int) (height * 0.78);
        return params;
	}
	
	/**
	 * Decides phone versus tablet; the result selects design sizes, asset paths and text sizes
	 * elsewhere in this class.
	 */
	public boolean isTablet(Activity context){
		
		Point screenSize = getScreenSize(context);
		
		int x = screenSize.x;
		int y = screenSize.y;
		int portrait_width_pixel = Math.min(x, y);
		
		int dots_per_virtual_inch = context.getResources().getDisplayMetrics().densityDpi;		
	    // Both operands are int, so the quotient is truncated before it becomes a float: 1080 px
	    // at 480 dpi gives 2, which is not above 2, so the device counts as a phone.
	    float portrait_width_inch = portrait_width_pixel / dots_per_virtual_inch;

	    if(portrait_width_inch > 2){
	    	return true;
	    } else{
	    	return false;
	    }
	}
	
	/**
	 * Returns the display's pixel size from resource display metrics, except on API 11 and 12
	 * where the decor view's current size is used.
	 */
	public Point getScreenSize(Activity context) {
		 Point retVal = new Point();
		 int screenWidth;
		 int screenHeight;

		 View curView = context.getWindow().getDecorView();
		 // On Honeycomb (API 11/12) use the decor view's size
		 if ((Build.VERSION.SDK_INT == 11) || (Build.VERSION.SDK_INT == 12) ) {
			 int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
			 int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
			 screenWidth = curView.getWidth();
			 screenHeight = curView.getHeight();
		 } 
		 else {
			 curView.getWidth();
			 curView.getHeight(); 
			 screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			 screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		 }
		 retVal.x=screenWidth;
		 retVal.y=screenHeight;     
		 
		 return retVal;
	}
	
	/**
	 * Returns the root view for setContentView; any IOException from opening an asset falls
	 * through to an empty LinearLayout, so the dialog then shows nothing.
	 */
	private View createUI(Activity context, ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData, WindowManager.LayoutParams params) {

		try {
			// Must run before getLayoutTextSize below, since it sets the scale field that the text
			// sizes are multiplied by.
			final HashMap<String, Integer> layoutSpec = getLayoutDialogSpec(context);
			final HashMap<String, Integer> layoutNumData = getLayoutNumData(recvGuestBlockData, recvLoginBlockData);
			final HashMap<String, String> layoutText = getLayoutText(recvGuestBlockData, recvLoginBlockData);
			HashMap<String, String> layoutPath = getLayoutImgPath(context);
			HashMap<String, Integer> textSize = getLayoutTextSize(context);
				
			final Activity activity = context;
				
			// The full-screen vertical root centres two stacked blocks: the article area above and
			// the button area below.
			LinearLayout llFirstLayer = new LinearLayout(context);
			llFirstLayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			llFirstLayer.setGravity(Gravity.CENTER);
			llFirstLayer.setBackgroundColor(Color.TRANSPARENT);
			llFirstLayer.setOrientation(LinearLayout.VERTICAL);
				
			LinearLayout llSecondLayer1 = new LinearLayout(context);
			llSecondLayer1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			llSecondLayer1.setOrientation(LinearLayout.VERTICAL);
			llFirstLayer.addView(llSecondLayer1);
			
			LinearLayout llSecondLayer2 = new LinearLayout(context);
			llSecondLayer2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			llSecondLayer2.setOrientation(LinearLayout.VERTICAL);		
			llFirstLayer.addView(llSecondLayer2);
			
			// A RelativeLayout lets the title and message views be drawn on top of the article
			// image.
			RelativeLayout rlThirdLayer1 = new RelativeLayout(context);
			rlThirdLayer1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			llSecondLayer1.addView(rlThirdLayer1);			
			
			RelativeLayout rlThirdLayer2 = new RelativeLayout(context);
			rlThirdLayer2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			llSecondLayer2.addView(rlThirdLayer2);			
			
			ivArticleMain = new ImageView(context);
			ivArticleMain.setTag("ivArticleMain");
			// Fixed ids let RelativeLayout rules refer to these views; the text label below aligns
			// to id 10001.
			ivArticleMain.setId(10000);
			{
				String articleMainImgPath = layoutPath.get("articleImg");
				InputStream articleMainStream = context.getAssets().open(articleMainImgPath);
				articleMainImg = BitmapFactory.decodeStream(articleMainStream);
				articleMainStream.close();
				// Rescaled to the spec size so the artwork matches the computed layout rather than
				// its native pixel size.
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, layoutSpec.get("AW") , layoutSpec.get("AH"), true);				
				ivArticleMain.setImageBitmap(articleMainImg);
			}				
			rlThirdLayer1.addView(ivArticleMain);
			
			ivBottomBtnNormal = new ImageView(context);
			ivBottomBtnNormal.setTag("ivBottomBtn");
			ivBottomBtnNormal.setId(10001);
			{
				String bottomBtnNormalImgPath = layoutPath.get("btnImg");
				InputStream bottomBtnNormalStream = context.getAssets().open(bottomBtnNormalImgPath);
				bottomBtnNormalImg = BitmapFactory.decodeStream(bottomBtnNormalStream);
				bottomBtnNormalStream.close();
				bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, layoutSpec.get("BBW") , layoutSpec.get("BBH"), true);
				ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
			}			
			rlThirdLayer2.addView(ivBottomBtnNormal);
						
			// Aligning all four edges to the normal button image makes the label cover the same
			// box, so the whole button area receives touches.
			RelativeLayout.LayoutParams bottomBtnTextLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
			bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
			bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());
			bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());
			
			final TextView titleText = new TextView(context);
			final TextView messageText = new TextView(context);

			// Both title and message align to the parent's top and are placed by their top
			// margins, so the title sits above the message inside the article image.
			RelativeLayout.LayoutParams titleTextLayout = new RelativeLayout.LayoutParams(layoutSpec.get("TTW"), LayoutParams.WRAP_CONTENT);
			titleTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			titleTextLayout.setMargins(layoutSpec.get("TTLM"), layoutSpec.get("TTTM"), layoutSpec.get("TTRM"), 0);
			
			titleText.setLayoutParams(titleTextLayout);
			titleText.setText(layoutText.get("title"));
			titleText.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.get("title"));
			titleText.setPaintFlags(titleText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			titleText.setGravity(Gravity.CENTER);
			
			rlThirdLayer1.addView(titleText);
			
			
			
			// The message box has a fixed height; wrapping the text in a ScrollView lets longer
			// messages scroll instead of overflowing the artwork.
			RelativeLayout.LayoutParams messageTextLayout = new RelativeLayout.LayoutParams(layoutSpec.get("MTW"), 
								layoutSpec.get("MTH"));
			messageTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			messageTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			messageTextLayout.setMargins(layoutSpec.get("MTLM"), layoutSpec.get("MTTM"), layoutSpec.get("MTRM"), 0);
			
			ScrollView messageTextScroll = new ScrollView(context);
			messageTextScroll.setSmoothScrollingEnabled(true);
			messageTextScroll.setLayoutParams(messageTextLayout);				
			
			messageText.setText(layoutText.get("message"));
			messageText.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.get("message"));
			// The first argument adds that many pixels between lines on top of the normal line
			// height.
			messageText.setLineSpacing(textSize.get("spacing"), 1.0f);
			messageText.setGravity(Gravity.CENTER);
			messageTextScroll.addView(messageText);				
			rlThirdLayer1.addView(messageTextScroll);
			
			TextView bottomBtnText = new TextView(context);
			
			
			bottomBtnText.setText(layoutText.get("btn"));
			bottomBtnText.setTextColor(Color.rgb(0x2A, 0x84, 0xD8));
			bottomBtnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.get("btn"));
			bottomBtnText.setGravity(Gravity.CENTER);
			bottomBtnText.setLayoutParams(bottomBtnTextLayout);
			rlThirdLayer2.addView(bottomBtnText);
			
			// Pressed-state image, the same size as the normal one, kept hidden until a touch
			// starts.
			ivBottomBtnClicked = new ImageView(context);
			ivBottomBtnClicked.setTag("ivBottomBtnClicked");
			ivBottomBtnClicked.setId(10010);
			{
				String bottomClickedImgPath = layoutPath.get("btnClickedImg");
				InputStream bottomBtnClickedStream = context.getAssets().open(bottomClickedImgPath);
				bottomBtnClickedImg = BitmapFactory.decodeStream(bottomBtnClickedStream);
				bottomBtnClickedStream.close();
				bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, layoutSpec.get("BBW"), layoutSpec.get("BBH"), true);
				
				ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
				ivBottomBtnClicked.setVisibility(View.INVISIBLE);
			}
			
			// It has no layout rules, so it sits at the top-left exactly over the normal image,
			// and being added after the label it is drawn above it.
			rlThirdLayer2.addView(ivBottomBtnClicked);

  	        bottomBtnText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
		            	// The action runs on press rather than release, right after the pressed
		            	// image is shown.
		            	case MotionEvent.ACTION_DOWN:
		            		ivBottomBtnClicked.setVisibility(View.VISIBLE);
		            		switch((int)layoutNumData.get("action")){
		            		case 1:
		            			// Action 1 closes the dialog and also finishes the activity that
		            			// hosts it.
		            			dismiss();
		            			activity.finish();
		            			break;
		            		case 2:
		            			// Action 2 notifies the listener if one is set, then closes only
		            			// the dialog.
		            			if(mlistener != null){
		            				mlistener.onFinish();
		            			}
		            			dismiss();
		            			break;
	            			// Any other action code only shows the pressed image, leaving the
	            			// dialog open.
	            			default:
	            				break;
		            		}
		            		break;
		            	case MotionEvent.ACTION_UP:
		            		ivBottomBtnClicked.setVisibility(View.INVISIBLE);
		            		break;
					}
					// Consuming every event keeps this listener receiving the rest of the gesture,
					// including the ACTION_UP that hides the pressed image.
					return true;
					}
		  	});
		

			return llFirstLayer;
		} catch (IOException e) {
			e.printStackTrace();
		}
		LinearLayout tempLayout = new LinearLayout(context);

		return tempLayout;
	}
	
	private HashMap<String, Integer> getLayoutDialogSpec(Activity context) {
		
		// Each two-element array holds the phone design size at index 0 and the tablet size at
		// index 1, picked by isTablet.
		int[] MainTitleTextWidth = {480, 616};
		int[] MainTitleTextMarginX = {40, 50};
		int[] MainTitleTextMarginY = {50, 64};
		
		int[] BtnTextSize = {28, 34};
		
		int[] MessageTextMarginX = {40, 50};
		int[] MessageTextMarginY = {108, 140};
		int[] MessageTextWidth = {480, 616};
		int[] MessageTextHeight = {220, 276};
		
		//Zoomed Image Dimension
		int[] ArticleBoxImgWidth = {560, 716};
		int[] ArticleBoxImgHeight = {358, 460};
		int[] BottomBtnImgWidth = {560, 716};
		int[] BottomBtnImgHeight = {82, 106};
		
		//Dialog Layout Ratio Size Based on Width for Portrait Mode
		//Dialog Layout Ratio Size Based on Height for Landscape Mode (Immersive)
		
		int isTablet;
		int iArticleBoxW;
		if(isTablet(context)){
			isTablet = 1;
			iArticleBoxW = originBlockDialogWidthForTablet;
			//using fixed size for tablet ui.
			
		} else{
			isTablet = 0;
			iArticleBoxW = originBlockDialogWidthForPhone;
		}
		
		//Calculating Real Device Ratio 
		//Portrait Mode used real device_width, for Landscape Mode(Immersive Mode) used real device_height.
		float ratioBmToReal;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if(isTablet == 1){
				ratioBmToReal = (device_width - (device_width * marginRatioWidthPortrait_Tablet * 2)) / iArticleBoxW;			
			} else{
				ratioBmToReal = (device_width - (device_width * marginRatioWidthPortrait * 2)) / iArticleBoxW;	
			}
		}	
		else{
			if(isTablet == 1){
				ratioBmToReal = (device_height - (device_height * marginRatioWidthPortrait_Tablet * 2)) / iArticleBoxW;		
			}
			else{
				ratioBmToReal = (device_height - (device_height * marginRatioWidthPortrait * 2)) / iArticleBoxW;		
			}	
		}
					
		// Portrait phone example: width 1080 minus two 84.375 px margins is 911.25, divided by 560
		// gives about 1.627.
		scale = ratioBmToReal;

		HashMap<String, Integer> retVal = new HashMap<String, Integer>();
		// With a ratio of about 1.627 on a phone, AW is 911, AH is (int)(358*1.627) = 582 and BBH
		// is 133.
		retVal.put("AW",  (int) (ArticleBoxImgWidth[isTablet] * ratioBmToReal));
		retVal.put("AH",  (int) (ArticleBoxImgHeight[isTablet] * ratioBmToReal));
		retVal.put("BBW", (int) (BottomBtnImgWidth[isTablet] * ratioBmToReal));
		retVal.put("BBH", (int) (BottomBtnImgHeight[isTablet] * ratioBmToReal));		
		retVal.put("TTW", (int) (MainTitleTextWidth[isTablet] * ratioBmToReal));
		retVal.put("TTLM", (int) (MainTitleTextMarginX[isTablet] * ratioBmToReal));
		retVal.put("TTTM", (int) (MainTitleTextMarginY[isTablet] * ratioBmToReal));
		// The right margin reuses the left value, so the title is inset equally on both sides.
		retVal.put("TTRM", (int) (MainTitleTextMarginX[isTablet] * ratioBmToReal));	
		retVal.put("MTW", (int) (MessageTextWidth[isTablet] * ratioBmToReal));
		retVal.put("MTH", (int) (MessageTextHeight[isTablet] * ratioBmToReal));
		retVal.put("MTLM", (int) (MessageTextMarginX[isTablet] * ratioBmToReal));
		retVal.put("MTRM", (int) (MessageTextMarginX[isTablet] * ratioBmToReal));
		retVal.put("MTTM", (int) (MessageTextMarginY[isTablet] * ratioBmToReal));
		
		return retVal;

	}
	
	/**
	 * The guest fields are used when login data is null, and the login fields otherwise; the keys
	 * match those read in createUI.
	 */
	private HashMap<String, String> getLayoutText(ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		HashMap<String, String> retVal = new HashMap<String, String>();
		if(recvGuestBlockData == null){
			retVal.put("title", recvLoginBlockData.block_title);	
			retVal.put("message", recvLoginBlockData.block_message);
			retVal.put("btn", recvLoginBlockData.block_button);
		} else if(recvLoginBlockData == null){
			retVal.put("title", recvGuestBlockData.block_title);	
			retVal.put("message", recvGuestBlockData.block_message);
			retVal.put("btn", recvGuestBlockData.block_button);
		}
		
		
		return retVal;
	}	
	
	/**
	 * Paths are relative to the app's assets folder and differ only in the phone or tablet
	 * variant.
	 */
	private HashMap<String, String> getLayoutImgPath(Activity context) {		
		HashMap<String, String> retVal = new HashMap<String, String>();
		if(isTablet(context)){			
			retVal.put("articleImg", "common/SnsHub/popup_box_sanctions_pad_0_article.png");
			retVal.put("btnImg", "common/SnsHub/popup_box_sanctions_pad_1_btn.png");
			retVal.put("btnClickedImg", "common/SnsHub/popup_box_pad_1_touch.png");
		} else{
			retVal.put("articleImg", "common/SnsHub/popup_box_sanctions_phone_0_article.png");
			retVal.put("btnImg", "common/SnsHub/popup_box_sanctions_phone_1_btn.png");
			retVal.put("btnClickedImg", "common/SnsHub/popup_box_phone_1_touch.png");
		}		
		
		return retVal;
	}
	
	/**
	 * Pixel text sizes scaled by the ratio; for example a phone title at scale 1.627 is
	 * (int)(30*1.627) = 48 px.
	 */
	private HashMap<String, Integer> getLayoutTextSize(Activity context) {
		HashMap<String, Integer> retVal = new HashMap<String, Integer>();
		if(isTablet(context)){			
			retVal.put("title", (int) (36 * scale));
			retVal.put("message", (int) (28 * scale));
			retVal.put("btn", (int) (34 * scale));
			retVal.put("spacing", (int) (10 * scale));
		} else{
			retVal.put("title", (int) (30 * scale));
			retVal.put("message", (int) (22 * scale));
			retVal.put("btn", (int) (28 * scale));
			retVal.put("spacing", (int) (8 * scale));
		}
		
		return retVal;
	}
	
	/**
	 * Holds the block action code that the button's touch handler switches on, taken from
	 * whichever response is non-null.
	 */
	private HashMap<String, Integer> getLayoutNumData(ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		HashMap<String, Integer> retVal = new HashMap<String, Integer>();
		
		
		if(recvLoginBlockData == null){
			retVal.put("action", recvGuestBlockData.block_action);	
		} else if(recvGuestBlockData == null){
			retVal.put("action", recvLoginBlockData.block_action);	
		}
		return retVal;
	}
	
}
