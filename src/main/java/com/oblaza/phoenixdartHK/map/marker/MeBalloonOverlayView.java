/*
 * Builds the "me" map balloon: one text view shows an OverlayItem's title, and tapping the balloon
 * hides it. The constructor inflates the layout into an inner LinearLayout, attaches the
 * tap-to-hide listener and adds that layout to this FrameLayout; setData sets the text and shows
 * the balloon again after any earlier tap.
 */
package com.oblaza.phoenixdartHK.map.marker;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.R;

public class MeBalloonOverlayView extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	
	/**
	 * Create a new "me" balloon overlay view.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public MeBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Horizontal padding is fixed at 10 pixels; the bottom padding is the caller's offset.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.balloon_me_overlay, layout);
		title = (TextView)v.findViewById(R.id.txt_explain);

		LinearLayout balloon_inner_layout = (LinearLayout)v.findViewById(R.id.balloon_main_layout);
		balloon_inner_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the inner layout leaves this view in place, so setData can bring the
				// balloon back.
				layout.setVisibility(View.GONE);
			}
		});
		
		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	public void setData(OverlayItem item) {
		layout.setVisibility(VISIBLE);
		// A null title hides the text view; otherwise the title is shown.
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}
	}
}
