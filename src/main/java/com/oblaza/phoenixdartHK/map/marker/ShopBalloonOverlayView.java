/*
 * Shows a shop balloon on the map with name, address and photo, plus a detail button that opens
 * DetailShop. setData takes an OverlayItem whose title and snippet each pack several parts joined
 * by one fixed separator string; it splits both, fills the text views, sets up the button and
 * loads the photo through ImageLoader. A tap on the balloon hides only the inner layout, and the
 * next setData call shows it again.
 */
package com.oblaza.phoenixdartHK.map.marker;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu1.DetailShop;

public class ShopBalloonOverlayView extends FrameLayout {
	private LinearLayout layout;
	private TextView title;
	private Button mBtnDetail;
	private TextView snippet;

	private ImageLoader mImageLoader;
	private ImageView mImgPhoto;

	/**
	 * Kept so the detail button's listener can build its Intent and start the activity.
	 */
	private Context ct;

	/**
	 * Create a new shop balloon overlay view.
	 *
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public ShopBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.balloon_shop_overlay, layout);
		title = (TextView)v.findViewById(R.id.txt_shop_name);
		snippet = (TextView)v.findViewById(R.id.txt_address);

		LinearLayout balloon_inner_layout = (LinearLayout)v.findViewById(R.id.balloon_inner_layout);
		balloon_inner_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
			}
		});
		ct = context;
		mBtnDetail = (Button)v.findViewById(R.id.btn_detail);

		mImgPhoto = (ImageView)v.findViewById(R.id.img_photo);
		mImageLoader = new ImageLoader(context);

		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	public void setData(OverlayItem item) {
		// Title holds name, address and image url; snippet holds shop id, coordinates and shop flags
		final String[] st = item.getTitle().split("w28K0g4M5z9r");
		// Snippet parts in order: shop id, latitude, longitude, then the vs, vss and new-shop
		// flags, where "1" means true.
		final String[] ss = item.getSnippet().split("w28K0g4M5z9r");
		// Any exception in this block, such as an index past the end of st or ss when a part is
		// missing, is caught and only printed, so the views set before it keep their new values.
		try{
			layout.setVisibility(VISIBLE);
			if (item.getTitle() != null) {
				title.setVisibility(VISIBLE);
				title.setText(st[0]);
			} else {
				title.setVisibility(GONE);
			}
			if (item.getSnippet() != null) {
				snippet.setVisibility(VISIBLE);
				// The address shown here is the title's second part, st[1], not the snippet, whose
				// parts are ids and coordinates.
				snippet.setText(st[1]);
			} else {
				snippet.setVisibility(GONE);
			}
			//Setting button
			if(ss[0].equals("0")){
				mBtnDetail.setVisibility(GONE);

				title.setMaxWidth((int)getResources().getDimension(R.dimen.shop_bubble_max_width_250dp));
				snippet.setMaxWidth((int)getResources().getDimension(R.dimen.shop_bubble_max_width_250dp));
			}else{
				mBtnDetail.setVisibility(VISIBLE);
				mBtnDetail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The extras are parsed when the button is tapped, outside setData's try
						// block. Example: snippet parts "5", "1.5", "2.5", "1", "0", "0" give
						// SHOP_ID 5, LATITUDE 1.5, LONGITUDE 2.5, IS_VS_SHOP true and the other
						// two flags false.
						Intent intent = new Intent(ct, DetailShop.class);
						intent.putExtra("SHOP_NAME", st[0]);
						intent.putExtra("SHOP_ADDRESS", st[1]);
						intent.putExtra("IMAGE_URL", st[2]);
						intent.putExtra("SHOP_ID", Integer.parseInt(ss[0]));
						intent.putExtra("LATITUDE", Double.parseDouble(ss[1]));
						intent.putExtra("LONGITUDE", Double.parseDouble(ss[2]));
						intent.putExtra("IS_VS_SHOP", ss[3].equals("1"));
						intent.putExtra("IS_VSS_SHOP", ss[4].equals("1"));
						intent.putExtra("IS_NEW_SHOP", ss[5].equals("1"));
						ct.startActivity(intent);
					}
				});
			}
			//Setting photo
			mImageLoader.DisplayImage(st[2], mImgPhoto, 0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
