/*
 * Builds the popup's view tree from MercuryPopupDialog.instance, which must be set before
 * setLayout runs. A translucent full-size backdrop centers a rounded box holding the optional
 * article image, two text lines and three buttons. The article's width sets one scale factor that
 * every later size and margin goes through, so the image has to be laid out first. Missing assets
 * drop the image or leave a button with the plain default look, and each click records the
 * button's index before closing the dialog.
 */
package com.daldavel.module.mercury;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The content of a MercuryPopupDialog: the article image, the title, the subtitle and a row of
 * three buttons, built from the texts and image paths of MercuryPopupDialog.instance (the dialog
 * being initialized). Each button stores its index (0 left, 1 center, 2 right) as the user's
 * choice and closes the dialog. Sizes are the art's pixel sizes, scaled down when the article is
 * wider than 90% of the screen. The popup type picks nothing here: the dialog's getters already
 * answer for its type.
 */
public class MercuryPopupLayout extends LinearLayout {

	/**
	 * The two arrays are index-matched, so index i gives button i both its text key and its image
	 * key.
	 */
	private static final String[] TEXT_KEYS = {"textButton1", "textButton2", "textButton3"};
	private static final String[] IMG_KEYS = {"leftBtnImgPath", "centerBtnImgPath", "rightBtnImgPath"};

	private final Context context;
	/**
	 * Stays at 1 unless the article is wider than the limit, and it is set before any other size
	 * is computed.
	 */
	private float scale = 1.0f;

	public MercuryPopupLayout(Context context, int popupType) {
		super(context);
		this.context = context;
	}

	public void setLayout() {
		final MercuryPopupDialog dialog = MercuryPopupDialog.instance;
		HashMap<String, MercuryPopupDialog.LayoutText> layoutText = dialog.getPopupLayoutText();
		HashMap<String, String> imgPath = dialog.getPopupImgPath();

		// The layout itself is the dimming backdrop and centers the box inside it.
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(0xCC, 0, 0, 0));

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		GradientDrawable boxBackground = new GradientDrawable();
		boxBackground.setColor(Color.rgb(0xF2, 0xF2, 0xF2));
		boxBackground.setCornerRadius(16);
		box.setBackground(boxBackground);

		// Without an article image the scale stays at 1 and the box starts with the title.
		Bitmap article = loadBitmap(imgPath.get("articleImgPath"));
		if (article != null) {
			// For example, a 1080 px screen gives a limit of 972, so a 1200x600 article gets a
			// scale of 972/1200 = 0.81 and is shown at 972x486.
			int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			if (article.getWidth() > maxWidth) {
				scale = (float) maxWidth / article.getWidth();
			}
			ImageView articleView = new ImageView(context);
			articleView.setImageBitmap(article);
			// FIT_XY stretches the bitmap to exactly the scaled size set by the layout params.
			articleView.setScaleType(ImageView.ScaleType.FIT_XY);
			box.addView(articleView, new LayoutParams(scaled(article.getWidth()), scaled(article.getHeight())));
		}

		box.addView(makeText(layoutText.get("mainTitle")));
		box.addView(makeText(layoutText.get("subTitle")));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		for (int i = 0; i < 3; i++) {
			// A final copy of i, so each listener keeps its own index.
			final int selected = i;
			Button button = new Button(context);
			MercuryPopupDialog.LayoutText text = layoutText.get(TEXT_KEYS[i]);
			button.setText(text.getString());
			button.setTextColor(text.getColor());
			// Text sizes are raw pixels scaled like the art, so the text shrinks along with the
			// images.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(text.getSize()));
			button.setGravity(text.getGravity());
			button.setPadding(0, 0, 0, 0);
			Bitmap image = loadBitmap(imgPath.get(IMG_KEYS[i]));
			// Without an image the button keeps its default background and wraps its text.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (image != null) {
				button.setBackground(makeStates(image));
				params = new LayoutParams(scaled(image.getWidth()), scaled(image.getHeight()));
			}
			// Margins are scaled too, so at 0.81 the side margin scaled(5) comes out as 4 px.
			params.setMargins(scaled(5), scaled(10), scaled(5), scaled(10));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The choice is stored before close so that it is already set while the dialog
					// closes.
					dialog.setUserSelected(selected);
					dialog.close();
				}
			});
			buttons.addView(button, params);
		}
		box.addView(buttons);

		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** A text line from a LayoutText. */
	private TextView makeText(MercuryPopupDialog.LayoutText text) {
		TextView view = new TextView(context);
		view.setText(text.getString());
		view.setTextColor(text.getColor());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(text.getSize()));
		view.setGravity(text.getGravity());
		view.setPadding(scaled(20), scaled(8), scaled(20), 0);
		return view;
	}

	/** The button image, and the same image darkened while pressed. */
	private StateListDrawable makeStates(Bitmap image) {
		BitmapDrawable pressed = new BitmapDrawable(getResources(), image);
		// Multiplying by mid grey darkens every channel for the pressed state.
		pressed.setColorFilter(Color.rgb(0xA0, 0xA0, 0xA0), PorterDuff.Mode.MULTIPLY);
		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable takes the first state that matches, and the empty set matches
		// everything, so the pressed state must be added first.
		states.addState(new int[] {android.R.attr.state_pressed}, pressed);
		states.addState(new int[] {}, new BitmapDrawable(getResources(), image));
		return states;
	}

	/** The asset at path, or null when it can't be read (the part is then left out or plain). */
	private Bitmap loadBitmap(String path) {
		// Any failure, including a null or missing path, gives null.
		try {
			InputStream in = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private int scaled(int size) {
		// The cast truncates toward zero, so small sizes can shrink to 0 at low scales.
		return (int) (size * scale);
	}
}
