/*
 * Shows the card slots for the current session (one main card, four sub cards and one league card)
 * from the /cards/list response, and lets the user open a web page for a card or delete one. On
 * every resume, clearAndReload re-inflates the layout, empties mCardsList and calls
 * requestCardsList. The answer arrives in onReceiveCompleted, which copies it into mCardsList and
 * switches each slot from its empty view to its registered view. A single onClick reads mCardsList
 * to build MobileWebNaviView URLs or confirm a delete, and a successful /cards/destroy triggers
 * another reload. Both requests share receiveLock and the progress dialog mCpd, so only one runs
 * at a time.
 */
package com.oblaza.phoenixdartHK.menu0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MobileWebNaviView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.CardsList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.apis._CardInfo;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardlistView extends Activity implements Webservice.OnApiResponseListener, View.OnClickListener {
	protected static String	TAG = "CardlistView";
	
	/**
	 * Progress dialog created when a request is sent; both callbacks dismiss it if it is still
	 * showing.
	 */
	private	CustomProgressDialog	mCpd = null;
	/**
	 * True from the moment a request is sent until onReceiveCompleted or onReceiveFailed runs.
	 * While it is set, requestCardsList and requestCardsDestroy return without sending, so taps
	 * during a load are dropped rather than queued.
	 */
	private boolean		receiveLock = false;
	private	ImageLoader		mImageLoader;
	/**
	 * Model behind the slots. onClick reads rfid and card_number from it by slot index, so it must
	 * match what the layout shows. clearAndReload empties it and the /cards/list response refills
	 * it.
	 */
	private	CardsList		mCardsList;
	
	/**
	 * Must run after every setContentView, because inflating the layout creates new title buttons
	 * with no listener. That is why clearAndReload calls it again.
	 */
	private void titleView() {
		TextView txv = (TextView) findViewById(R.id.txt_title);
		txv.setText(getString(R.string.cl_cardlist));
		Button btnLeft = (Button) findViewById(R.id.left_btn);
		btnLeft.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.right_btn);
		btnRight.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
		btnRight.setText(getString(R.string.cl_manage));
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m0_cardlist);
		
		G.getInstance();
		G.mActivity = this;
		titleView();
		
		mImageLoader = new ImageLoader(this);

		// Starts with an empty primary card and empty lists, so clearAndReload can call clear()
		// and onReceiveCompleted can call addAll() without null checks. No request is sent here;
		// the first load comes from onResume, which follows onCreate.
		mCardsList = new CardsList();
		mCardsList.primary_card = new _CardInfo();
		mCardsList.sub_cards = new ArrayList<_CardInfo>();
		mCardsList.league_cards = new ArrayList<_CardInfo>();
	}

	/**
	 * Sends /cards/list with the session key; the answer comes back through onReceiveCompleted or
	 * onReceiveFailed with api equal to that path. Does nothing while receiveLock is set, for
	 * example when the update item is chosen while a load is still pending.
	 */
	private void requestCardsList() {		
		if (receiveLock == false) {
			// The dialog and the lock are set before the call, so a second tap during the round
			// trip finds the lock already held.
			mCpd = CustomProgressDialog.show(CardlistView.this);
			receiveLock = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			
			Webservice.requestObjectRemoteWeb(this, params, this, "/cards/list", null, null, false);
		}
	}
	
	/**
	 * Same pattern as requestCardsList, but for /cards/destroy with the card's rfid added; it also
	 * does nothing when there is no session. Success leads to a toast and a full reload.
	 */
	private void requestCardsDestroy(String rfid) {		
		if (receiveLock == false) {
			if (G.getInstance().session != null) {
				mCpd = CustomProgressDialog.show(CardlistView.this);
				receiveLock = true;
				Map<String, String> params = new HashMap<String, String>();
				params.put("session_key", G.getInstance().session.session_key);
				params.put("rfid", rfid);
				
				Webservice.requestObjectRemoteWeb(this, params, this, "/cards/destroy", null, null, false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//top
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:  //CHANGE
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				// With CLEAR_TOP and SINGLE_TOP, if a MobileWebNaviView is already in the task,
				// the activities above it are finished and that instance receives this intent
				// instead of a new one being created.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "CARD");
				// The session key is appended directly after the constant, with no separator added
				// here.
				intent.putExtra("URL", Webservice.WEB_CARD_CHANGE + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
			
		//empty slots
		case R.id.btn_main_card_empty:         //EMPTY
		case R.id.btn_sub_card_empty_1:        //EMPTY
		case R.id.btn_sub_card_empty_2:        //EMPTY
		case R.id.btn_sub_card_empty_3:        //EMPTY
		case R.id.btn_sub_card_empty_4:        //EMPTY
		case R.id.btn_league_card_empty:       //EMPTY
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "CARD ADDITION");
				intent.putExtra("URL", Webservice.WEB_CARD_ADD + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
			
		//main
		case R.id.layout_main_card_reg:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "MAIN CARD");
				// The detail URL is the constant, then the card's rfid, then "&session_key=" and
				// the key. If the response had no primary card, this layout is never made visible,
				// so this branch is not reached in that case.
				intent.putExtra("URL", Webservice.WEB_CARD_DETAIL + mCardsList.primary_card.rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		
		//sub A
		case R.id.layout_sub_card_cell_reg_1:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "SUB CARD");
				// Slot A shows sub_cards index 0; slots B, C and D use indexes 1, 2 and 3. Each
				// registered layout is only made visible when the list holds at least that many
				// entries.
				intent.putExtra("URL", Webservice.WEB_CARD_DETAIL + mCardsList.sub_cards.get(0).rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_sub_card_reg_1:               //DELETE
			if (mCardsList.sub_cards.size() > 0) {
				// Delete asks for confirmation first. The message is the card number inside 「」
				// followed by the confirm string. Only Yes sends a request; No, or cancelling with
				// back, just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(CardlistView.this);
		        builder.setMessage("「" + mCardsList.sub_cards.get(0).card_number + "」"+ getString(R.string.cl_confirm_card_delete))
		               .setCancelable(true)
		               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   // The rfid is read when Yes is tapped, not when the dialog opened,
		                	   // so it comes from whatever mCardsList holds at that moment.
		                	   requestCardsDestroy(mCardsList.sub_cards.get(0).rfid);
		                   }
		               })
		               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			break;
			
		//sub B
		case R.id.layout_sub_card_cell_reg_2:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "SUB CARD");
				// Same as sub A, using index 1 of sub_cards.
				intent.putExtra("URL", Webservice.WEB_CARD_DETAIL + mCardsList.sub_cards.get(1).rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_sub_card_reg_2:               //DELETE
			if (mCardsList.sub_cards.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CardlistView.this);
		        builder.setMessage("「" + mCardsList.sub_cards.get(1).card_number + "」"+ getString(R.string.cl_confirm_card_delete))
		               .setCancelable(true)
		               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   requestCardsDestroy(mCardsList.sub_cards.get(1).rfid);
		                   }
		               })
		               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			break;

		//sub C
		case R.id.layout_sub_card_cell_reg_3:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "SUB CARD");
				// Same as sub A, using index 2 of sub_cards.
				intent.putExtra("URL", Webservice.WEB_CARD_DETAIL + mCardsList.sub_cards.get(2).rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_sub_card_reg_3:               //DELETE
			if (mCardsList.sub_cards.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CardlistView.this);
		        builder.setMessage("「" + mCardsList.sub_cards.get(2).card_number + "」"+ getString(R.string.cl_confirm_card_delete))
		               .setCancelable(true)
		               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   requestCardsDestroy(mCardsList.sub_cards.get(2).rfid);
		                   }
		               })
		               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			break;
			
		//sub D
		case R.id.layout_sub_card_cell_reg_4:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "SUB CARD");
				// Same as sub A, using index 3 of sub_cards.
				intent.putExtra("URL", Webservice.WEB_CARD_DETAIL + mCardsList.sub_cards.get(3).rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_sub_card_reg_4:               //DELETE
			if (mCardsList.sub_cards.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CardlistView.this);
		        builder.setMessage("「" + mCardsList.sub_cards.get(3).card_number + "」"+ getString(R.string.cl_confirm_card_delete))
		               .setCancelable(true)
		               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   requestCardsDestroy(mCardsList.sub_cards.get(3).rfid);
		                   }
		               })
		               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			break;

		//league
		case R.id.layout_league_card_reg:       //REGISTERED
			if (G.getInstance().session != null) {
				Intent intent = new Intent(CardlistView.this, MobileWebNaviView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("TITLE", "LEAGUE CARD");
				// The league card uses WEB_CARD_LEAGUE instead of WEB_CARD_DETAIL, and only the
				// first entry of league_cards.
				intent.putExtra("URL", Webservice.WEB_CARD_LEAGUE + mCardsList.league_cards.get(0).rfid + "&session_key=" + G.getInstance().session.session_key);
				startActivity(intent);
			}
			break;
		case R.id.btn_league_card_reg:               //DELETE
			if (mCardsList.league_cards.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CardlistView.this);
		        builder.setMessage("「" + mCardsList.league_cards.get(0).card_number + "」"+ getString(R.string.cl_confirm_card_delete))
		               .setCancelable(true)
		               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   requestCardsDestroy(mCardsList.league_cards.get(0).rfid);
		                   }
		               })
		               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onReceiveCompleted(String api, Object obj) {
		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}
		receiveLock = false;

		if (!TextUtils.isEmpty(api) && obj != null) {
			if (api.equals("/cards/list")) {
				CardsList responseObj = (CardsList) obj;
				
				//final result
				mCardsList.primary_card = responseObj.primary_card;
				// Appends rather than replaces, so the lists must be cleared beforehand.
				// clearAndReload does this before each request; otherwise cards would appear twice
				// and the indexes used in onClick would point at the wrong entries.
				mCardsList.sub_cards.addAll(responseObj.sub_cards);
				mCardsList.league_cards.addAll(responseObj.league_cards);

				//Primary Card
				if (responseObj.primary_card != null) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_main_card_empty);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_main_card_reg);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					
					ImageView img_photo = (ImageView) findViewById(R.id.img_main_photo);
					mImageLoader.DisplayImage(mCardsList.primary_card.image_url, img_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_main_card_top);
					txt1.setText(mCardsList.primary_card.name);
					TextView txt2 = (TextView) findViewById(R.id.txt_main_card_bottom);
					txt2.setText(mCardsList.primary_card.card_number);
				} else {
					Button btn_main_card_empty = (Button)findViewById(R.id.btn_main_card_empty);
					btn_main_card_empty.setOnClickListener(this);
				}
				
				//Subcard
				int subCardCount = responseObj.sub_cards.size();
				//A
				if (1 <= subCardCount) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_empty_1);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_reg_1);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					Button btn_sub_card_reg_1 = (Button)findViewById(R.id.btn_sub_card_reg_1);
					btn_sub_card_reg_1.setOnClickListener(this);
					btn_sub_card_reg_1.setVisibility(View.GONE);

					ImageView img_sub_photo = (ImageView) findViewById(R.id.img_photo_1);
					mImageLoader.DisplayImage(mCardsList.sub_cards.get(0).image_url, img_sub_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_card_top_1);
					txt1.setText(mCardsList.sub_cards.get(0).name);
					TextView txt2 = (TextView) findViewById(R.id.txt_card_bottom_1);
					txt2.setText(mCardsList.sub_cards.get(0).card_number);
				} else {
					Button btn_sub_card_empty_1 = (Button)findViewById(R.id.btn_sub_card_empty_1);
					btn_sub_card_empty_1.setOnClickListener(this);
				}
				//B
				if (2 <= subCardCount) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_empty_2);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_reg_2);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					Button btn_sub_card_reg_2 = (Button)findViewById(R.id.btn_sub_card_reg_2);
					btn_sub_card_reg_2.setOnClickListener(this);
					btn_sub_card_reg_2.setVisibility(View.GONE);

					ImageView img_sub_photo = (ImageView) findViewById(R.id.img_photo_2);
					mImageLoader.DisplayImage(mCardsList.sub_cards.get(1).image_url, img_sub_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_card_top_2);
					txt1.setText(mCardsList.sub_cards.get(1).name);
					TextView txt2 = (TextView) findViewById(R.id.txt_card_bottom_2);
					txt2.setText(mCardsList.sub_cards.get(1).card_number);
				} else {
					Button btn_sub_card_empty_2 = (Button)findViewById(R.id.btn_sub_card_empty_2);
					btn_sub_card_empty_2.setOnClickListener(this);
				}
				//C
				if (3 <= subCardCount) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_empty_3);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_reg_3);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					Button btn_sub_card_reg_3 = (Button)findViewById(R.id.btn_sub_card_reg_3);
					btn_sub_card_reg_3.setOnClickListener(this);
					btn_sub_card_reg_3.setVisibility(View.GONE);

					ImageView img_sub_photo = (ImageView) findViewById(R.id.img_photo_3);
					mImageLoader.DisplayImage(mCardsList.sub_cards.get(2).image_url, img_sub_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_card_top_3);
					txt1.setText(mCardsList.sub_cards.get(2).name);
					TextView txt2 = (TextView) findViewById(R.id.txt_card_bottom_3);
					txt2.setText(mCardsList.sub_cards.get(2).card_number);
				} else {
					Button btn_sub_card_empty_3 = (Button)findViewById(R.id.btn_sub_card_empty_3);
					btn_sub_card_empty_3.setOnClickListener(this);
				}
				//D
				if (4 <= subCardCount) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_empty_4);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_sub_card_cell_reg_4);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					Button btn_sub_card_reg_4 = (Button)findViewById(R.id.btn_sub_card_reg_4);
					btn_sub_card_reg_4.setOnClickListener(this);
					btn_sub_card_reg_4.setVisibility(View.GONE);

					ImageView img_sub_photo = (ImageView) findViewById(R.id.img_photo_4);
					mImageLoader.DisplayImage(mCardsList.sub_cards.get(3).image_url, img_sub_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_card_top_4);
					txt1.setText(mCardsList.sub_cards.get(3).name);
					TextView txt2 = (TextView) findViewById(R.id.txt_card_bottom_4);
					txt2.setText(mCardsList.sub_cards.get(3).card_number);
				} else {
					Button btn_sub_card_empty_4 = (Button)findViewById(R.id.btn_sub_card_empty_4);
					btn_sub_card_empty_4.setOnClickListener(this);
				}

				//League
				if (1 <= responseObj.league_cards.size()) {
					LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_league_card_empty);
					layout1.setVisibility(View.GONE);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout_league_card_reg);
					layout2.setVisibility(View.VISIBLE);
					layout2.setOnClickListener(this);
					Button btn_league_card_reg = (Button)findViewById(R.id.btn_league_card_reg);
					btn_league_card_reg.setOnClickListener(this);
					btn_league_card_reg.setVisibility(View.GONE);

					ImageView img_league_photo = (ImageView) findViewById(R.id.img_photo_league);
					mImageLoader.DisplayImage(mCardsList.league_cards.get(0).image_url, img_league_photo, 0);
					TextView txt1 = (TextView) findViewById(R.id.txt_card_top_league);
					txt1.setText(mCardsList.league_cards.get(0).name);
					TextView txt2 = (TextView) findViewById(R.id.txt_card_bottom_league);
					txt2.setText(mCardsList.league_cards.get(0).card_number);
				} else {
					Button btn_league_card_empty = (Button)findViewById(R.id.btn_league_card_empty);
					btn_league_card_empty.setOnClickListener(this);
				}
			} else if (api.equals("/cards/destroy")) {
				// After a delete succeeds, the whole screen is rebuilt from a fresh /cards/list
				// instead of removing the slot locally.
				Toast.makeText(CardlistView.this, getString(R.string.cl_deleted_card), Toast.LENGTH_SHORT).show();
				clearAndReload();
			}
		}
	}

	@Override
	public void onReceiveFailed(String api, int errcode, String errmsg) {
		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}
		receiveLock = false;

		if (api.equals("/cards/list")) {
			
		} else if (api.equals("/cards/destroy")) {
			
		}
		L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + errmsg);
	}
	
	/**
	 * The order of steps matters. setContentView discards the views and listeners from the last
	 * response, and titleView rewires the new title bar. The model is then emptied before the
	 * request, so the next response's addAll starts from zero. Called from onResume, from the
	 * update menu item and after a successful delete.
	 */
	private void clearAndReload() {
		setContentView(R.layout.m0_cardlist);
		titleView();
		
		mCardsList.primary_card = new _CardInfo();
		mCardsList.sub_cards.clear();
		mCardsList.league_cards.clear();
		
		requestCardsList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates R.menu.menu; its update item is handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The update item reloads the screen; any other item goes to the default handling.
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.update:
			clearAndReload();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed by returning true. A short press, and every
		// other key, gets the default handling.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (event.isLongPress()) {
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Reloads on every resume: the first one after onCreate, and each return from
		// MobileWebNaviView. Changes made on those web pages therefore show up when the user comes
		// back.
		super.onResume();
		L.e(TAG, "onResume");
		
		clearAndReload();
	}

	@Override
	public void onPause() {
		super.onPause();
		L.e(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		// Drops the model and its lists. releaseView has no body and runs before the superclass
		// call.
		mCardsList.primary_card = null;
		mCardsList.sub_cards = null;
		mCardsList.league_cards = null;
		mCardsList = null;
		
		releaseView();
		
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
	
	private void releaseView() {
		
	}
}
