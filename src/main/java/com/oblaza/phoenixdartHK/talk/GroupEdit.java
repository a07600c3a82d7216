/*
 * Screen for creating a group or editing an existing one. It shows a name field, an introduction
 * field, a group photo, and one list that mixes pending request entries, joined members and
 * invited accounts. The OPERATION extra picks the mode. In edit mode onResume normally sends
 * /groups/show, and onReceiveCompleted rebuilds mGroupsShow.members and sets the controls by the
 * owner flag; in create mode the list holds only request entries. Every server call goes through
 * Webservice and comes back by api path to onReceiveCompleted or onReceiveFailed, with mLockList
 * blocking clicks in between. The photo goes from the camera or album through the crop activity,
 * shared-preference keys that hold file paths, and showCropedImage, while saveGroupEditInfo and
 * restoreGroupEditInfo carry the typed text and request list across those launches in fields
 * reached through G.getInstance().
 */
package com.oblaza.phoenixdartHK.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MakeRoundFrame;
import com.oblaza.phoenixdartHK.MobileWebSimpleView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.GroupsCreate;
import com.oblaza.phoenixdartHK.apis.GroupsShow;
import com.oblaza.phoenixdartHK.apis.GroupsUpdate;
import com.oblaza.phoenixdartHK.apis.ProfileShow;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.DownloadImageTask;
import com.oblaza.phoenixdartHK.utils.L;
import com.oblaza.phoenixdartHK.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives its own button and list clicks, row long presses and Webservice results through the
 * interfaces it implements, so every handler below runs on this one instance and shares its
 * fields.
 */
public class GroupEdit extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Webservice.OnApiResponseListener {
    protected static String TAG = "GroupEdit";
    /**
     * Loads remote thumbnails into the header photo and the list rows; its memory cache is cleared
     * before each camera, album or crop launch.
     */
    private ImageLoader mImageLoader;
    private ListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Set true by each request method and reset to false only in onReceiveCompleted and
     * onReceiveFailed. Button handlers and the update menu ignore input while it is true, so the
     * UI starts one request at a time.
     */
    private boolean mLockList = false;

    // POP_UP_DIALOG
    private ProfileShow mProfileShow;
    /**
     * Public and static, so it can be reached without this instance. onCreate replaces it with a
     * fresh object holding three empty lists, and onDestroy nulls it and its lists. request holds
     * pending entries that are sent to /group_requests/create after a create or update succeeds,
     * invited comes from the server, and members is the list the adapter actually shows.
     */
    public static GroupsShow mGroupsShow;
    /**
     * Row count that the adapter returns from getCount. It does not follow members.size() on its
     * own, so every change to members must reassign it before notifyDataSetChanged, or the list
     * shows a stale number of rows.
     */
    private int mLoadedCount;   //실재 listitem의 크기
    /**
     * Index into mGroupsShow.members of the last clicked or long-pressed row, that is the list
     * position minus one for the header. The confirm dialog and both profile popups read it later,
     * after the click handler has returned.
     */
    private int mPosition;

    /**
     * Copied from the last /groups/show reply. The talk button passes them as extras to ChatView,
     * and mName also appears in the delete confirmation; they stay zero or null until that reply
     * arrives.
     */
    private int mGroupChannelID;
    private int mGroupID;
    private String mName;
    private String mMembers;
    private String mPhotoURL;
    /**
     * Mode from the OPERATION extra. Most code tests it against "CREATE" and treats anything else
     * as editing, but the update menu and the invite result reload from the server only for
     * "UPDATE".
     */
    private String mOperation;
    /**
     * Number of pending request entries. It is recomputed from mGroupsShow.request in several
     * places, guards removal in the long-press dialog, and is the count shown in the type 3
     * section bar.
     */
    private int mRequestCount = 0;
    /**
     * Counts from the latest /groups/show reply, shown in the section bars of the first joined row
     * and the first invited row; the request entries are not included in mMesmbersCount.
     */
    private int mMesmbersCount = 0;
    private int mInvitedCount = 0;

    /**
     * Set when MemberInviteAdd is started, or when any activity result is not RESULT_OK. onResume
     * clears it and skips both the reload and the crop step for that one resume.
     */
    private boolean mNowReturnMemberInviteAdd = false;
    /**
     * Set together with the first flag, and only on the 102 result. onResume clears the first flag
     * before the /groups/show reply arrives, so this flag is what tells onReceiveCompleted to keep
     * the current photo and skip goCropProcess; that method then clears both flags.
     */
    private boolean mNowReturnMemberInviteAdd2 = false;

    /////////////////////////////////////////////////////////////////////////////
    //	Photo관련 리소스
    private File mPhotoFile;
    /**
     * Request codes for onActivityResult. The album picker uses PICK_FROM_ALBUM and doCrop chooses
     * between the two crop codes. The camera is started with startActivity, so its photo is picked
     * up on resume by goCropProcess rather than through a result.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int CROP_FROM_ALBUM = 3;
    /////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////
    // 다이얼로그
    private CustomProgressDialog mCpd = null;

    /**
     * Builds the view for both modes, then reads the extras and restores saved edits. The restore
     * must come after mGroupsShow is recreated, because it appends the saved request entries into
     * it. The first group load is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_group_edit);

        //////////////////////////////////////////
        //	전역변수 초기화 시작
        //////////////////////////////////////////
        G g = G.getInstance();
        g.mActivity = this;
        //////////////////////////////////////////
        //	전역변수 초기화 끝
        //////////////////////////////////////////

        TextView title = (TextView) findViewById(R.id.txt_title);

        Button backButton = (Button) findViewById(R.id.left_btn);
        backButton.setBackgroundResource(R.drawable.selector_bt_title_bar_back);
        backButton.setOnClickListener(this);

        Button rightButton = (Button) findViewById(R.id.right_btn);
        rightButton.setBackgroundResource(R.drawable.selector_bt_title_bar_oval);
        rightButton.setOnClickListener(this);
        // Hidden at first. Create mode shows it below; edit mode shows it only when /groups/show
        // reports the caller as owner.
        rightButton.setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mListAdapter = new ListAdapter(R.layout.talk_group_edit_cell);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The header takes list position 0 and the footer comes after the last member, so member
        // rows sit at positions 1 to mLoadedCount; the click handlers subtract one to index
        // members.
        mListView.addHeaderView(inflater.inflate(R.layout.talk_group_edit_header, null));
        mListView.addFooterView(inflater.inflate(R.layout.talk_group_edit_footer, null));
        mListView.setAdapter(mListAdapter);

        // Header
        Button btn_group_photo = (Button) findViewById(R.id.btn_group_photo);
        btn_group_photo.setOnClickListener(this);
        // Photo picking stays off until create mode or an owner reply makes the button clickable;
        // the listener is already attached, so clickability alone turns it on.
        btn_group_photo.setClickable(false);

        // Footer
        Button btn_talk_only = (Button) findViewById(R.id.btn_talk_only);
        btn_talk_only.setOnClickListener(this);
        btn_talk_only.setVisibility(View.GONE);

        Button btn_invite_only = (Button) findViewById(R.id.btn_invite_only);
        btn_invite_only.setOnClickListener(this);
        btn_invite_only.setVisibility(View.GONE);

        Button btn_invite = (Button) findViewById(R.id.btn_invite);
        btn_invite.setOnClickListener(this);
        btn_invite.setVisibility(View.GONE);

        Button btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_delete.setVisibility(View.GONE);

        // 그룹명,그룹소개
        EditText edit_group_name = (EditText) findViewById(R.id.edit_group_name);
        edit_group_name.addTextChangedListener(twName);
        // Both fields start disabled, which matches the non-owner state. twName and twIntro keep
        // the character counters in step with every change, including setText calls from restores
        // and replies.
        edit_group_name.setEnabled(false);

        EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);
        edit_group_intro.addTextChangedListener(twIntro);
        edit_group_intro.setEnabled(false);

        mImageLoader = new ImageLoader(this);

        // 전 activity 에서 넘어온 arguments
        try {
            // GROUP_ID is read only when present, so in create mode mGroupID stays 0. Any
            // exception here is printed, and onCreate carries on with the values read so far.
            Intent i = getIntent();
            Bundle extras = i.getExtras();

            mOperation = extras.getString("OPERATION");
            if (i.hasExtra("GROUP_ID")) {
                mGroupID = extras.getInt("GROUP_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new object is made for each onCreate, so rows from an earlier instance of this screen
        // are not carried over through the static field; restoreGroupEditInfo refills request from
        // the saved copy.
        mGroupsShow = new GroupsShow();
        mGroupsShow.request = new ArrayList<>();
        mGroupsShow.members = new ArrayList<>();
        mGroupsShow.invited = new ArrayList<>();

        mProfileShow = new ProfileShow();

        //////////////////////////////////////////////////////////
        //	그룹 포토의 라운딩
        ImageView img_group_photo = (ImageView) findViewById(R.id.img_group_photo);
        img_group_photo.setImageResource(R.drawable.img_group_medium);
        // The placeholder resource is swapped for a rounded copy of its bitmap. The value 3 is
        // also the last argument DisplayImage receives when the remote group photo is shown.
        BitmapDrawable drawable = (BitmapDrawable) img_group_photo.getDrawable();
        Bitmap bm = MakeRoundFrame.getRoundedCornerBitmap(drawable.getBitmap(), 3);
        img_group_photo.setImageBitmap(bm);

        // Create mode enables the save button, photo button, invite button and both fields at
        // once. Edit mode only changes labels here and leaves the controls to the owner check in
        // the /groups/show reply.
        if (mOperation.equals("CREATE")) {
            // 그룹생성인 경우
            title.setText(getString(R.string.talk_group_create));
            //---------------------------------------------
            rightButton.setText(getString(R.string.talk_complete));
            rightButton.setVisibility(View.VISIBLE);
            //---------------------------------------------
            btn_group_photo.setClickable(true);
            //---------------------------------------------
            // Footer설정
            btn_talk_only.setVisibility(View.GONE);
            btn_invite_only.setVisibility(View.VISIBLE);
            btn_invite.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            //---------------------------------------------
            // 그룹명,그룹소개
            edit_group_name.setEnabled(true);
            edit_group_intro.setEnabled(true);

            ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
            // No group is loaded in create mode, so the footer spinner is hidden at once instead
            // of waiting for a reply.
            pb_footer_progress_icon.setVisibility(View.GONE);
        } else {
            // 그룹수정인 경우
            title.setText(getString(R.string.talk_group_edit));
            //---------------------------------------------
            rightButton.setText(getString(R.string.save));

        }
        //---------------------------------------------
        restoreGroupEditInfo();
    }

    /**
     * 그룹상세를 요청한다.
     *
     * @param group_id 그룹ID
     */
    private void addItemsGroupsShow(final int group_id) {
        // Sends /groups/show for the given group; onReceiveCompleted handles the reply and
        // rebuilds the member list and header. It is called from onResume in edit mode, from the
        // update menu, and after members are added in MemberInviteAdd.
        mLockList = true;

        // A new progress dialog is shown only when none is showing, so overlapping requests share
        // one dialog, which the first reply dismisses.
        if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
            mCpd = CustomProgressDialog.show(this);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("group_id", group_id + "");
        Webservice.requestObjectRemoteWeb(this, params, this, "/groups/show", null, null, false);
    }

    /**
     * 그룹생성을 요청한다.
     *
     * @param group_name 그룹이름
     * @param group_intro 그룹소개
     */
    private void requestGuoupsCreate(final String group_name, final String group_intro) {
        // Sends /groups/create with the typed name. The introduction is added only when non-empty,
        // and the cropped photo goes up as a jpg file when one has been picked. Pending request
        // entries are sent later, once the reply gives the new group_id.
        mLockList = true;

        if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
            mCpd = CustomProgressDialog.show(this);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("name", group_name);
        if (group_intro != null && group_intro.length() > 0) {
            params.put("introduction", group_intro);
        }
        if (mPhotoFile != null) {
            Webservice.requestObjectRemoteWeb(this, params, this, "/groups/create", mPhotoFile, "jpg", false);
        } else {
            Webservice.requestObjectRemoteWeb(this, params, this, "/groups/create", null, null, false);
        }
    }

    /**
     * 그룹수정을 요청한다.
     *
     * @param group_name 그룹이름
     * @param group_introduction 그룹소개
     */
    private void requestGroupsUpdate(final String group_name, final String group_introduction) {
        // Same request shape as create plus group_id. An empty introduction is left out of params,
        // and a photo is uploaded only when a crop has set mPhotoFile.
        mLockList = true;

        if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
            mCpd = CustomProgressDialog.show(this);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("group_id", mGroupID + "");
        params.put("name", group_name);
        if (group_introduction != null && group_introduction.length() > 0) {
            params.put("introduction", group_introduction);
        }
        if (mPhotoFile != null) {
            Webservice.requestObjectRemoteWeb(this, params, this, "/groups/update",
                    mPhotoFile, "jpg", false);
        } else {
            Webservice.requestObjectRemoteWeb(this, params, this, "/groups/update",
                    null, null, false);
        }
    }

    /**
     * 직전에 요청한 request메버들의 요청요류로 요청한다.
     * @param members 멤버들
     * @param invite_group_id 그룹ID
     */
    private void requestGroupRequestsCreate(final String members, final int invite_group_id) {
        // Dismisses any progress dialog, sends /group_requests/create with the comma-joined
        // account ids, then finishes the screen right away without waiting for this reply.
        mLockList = true;

        if (mCpd != null && mCpd.isShowing()) {
            mCpd.dismiss();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("account_id", members);
        params.put("group_id", invite_group_id + "");
        Webservice.requestObjectRemoteWeb(this, params, this, "/group_requests/create", null, null, false);
        finish();
    }

    /**
     * 프로필상세를 요청한다.
     * @param account_id 아카운트ID
     */
    private void requestProfileShow(final String account_id) {
        // Fetches the profile of a tapped member. The reply chooses between the chat popup and the
        // plain popup, and both read mPosition, so mPosition must be set before this call.
        mLockList = true;

        if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
            mCpd = CustomProgressDialog.show(this);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("account_id", account_id);
        Webservice.requestObjectRemoteWeb(this, params, this, "/profile/show", null, null, false);
    }

    /**
     * 그룹삭제를 요청한다.
     * @param group_id Group - ID
     */
    private void requestGuoupsDelete(int group_id) {
        // Sends /groups/delete. On success the reply sets IS_THIS_GROUP_DELETE on the result and
        // finishes; a failure only unlocks the screen.
        mLockList = true;

        if (mCpd == null || (mCpd != null && !mCpd.isShowing())) {
            mCpd = CustomProgressDialog.show(this);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session_key", G.getInstance().session.session_key);
        params.put("group_id", group_id + "");
        Webservice.requestObjectRemoteWeb(this, params, this, "/groups/delete", null, null, false);
    }

    @Override
    public void onClick(View v) {
        // Moves focus off the text fields before any click is handled.
        setDummyFocus();

        switch (v.getId()) {
            case R.id.left_btn:
                // 좌측상단 backbutton이 눌리였을때
                if (mLockList != true) {
                    // Leaving with the back button drops any edit state saved for the camera or
                    // album round trip.
                    clearGroupEditInfo();
                    finish();
                }
                break;

            case R.id.right_btn:
                // 우측상단의 버튼(그룹생성 or 저장)이 눌리였을때
                if (mLockList != true) {
                    // Saved edit state is dropped before sending, because the values below are
                    // read straight from the fields.
                    clearGroupEditInfo();
                    EditText edit_group_name = (EditText) findViewById(R.id.edit_group_name);
                    EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the name field's window token; both fields share
                    // one window, so this also covers the introduction field.
                    imm.hideSoftInputFromWindow(edit_group_name.getWindowToken(), 0);

                    if (mOperation.equals("CREATE")) {
                        // 그룹제작시
                        if (edit_group_name.getText().toString().length() > 0) {
                            requestGuoupsCreate(edit_group_name.getText().toString(), edit_group_intro.getText().toString());
                        } else {
                            Toast.makeText(this, getString(R.string.talk_make_group_title), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 그룹수정시
                        if (edit_group_name.getText().toString().length() > 0) {
                            requestGroupsUpdate(edit_group_name.getText().toString(), edit_group_intro.getText().toString());
                        } else {
                            Toast.makeText(this, getString(R.string.talk_make_group_title), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

            case R.id.btn_group_photo:
                // 그룹화상이 눌리였을때
                if (mLockList != true) {
                    EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_group_intro.getWindowToken(), 0);

                    takePhotoDialog();
                }
                break;

            case R.id.btn_talk_only:
                // 톡하기가 눌리였을때
                if (mLockList != true) {
                    // Opens the group chat with the values stored from the last /groups/show
                    // reply. CLEAR_TOP with SINGLE_TOP reuses a ChatView already in the task, and
                    // this screen finishes.
                    Intent i = new Intent(this, ChatView.class);
                    i.putExtra("CHANNEL_ID", mGroupChannelID);
                    i.putExtra("NAME", mName);
                    i.putExtra("GROUP_ID", mGroupID);
                    i.putExtra("MEMBERS", mMembers);
                    i.putExtra("IMAGE_URL", mPhotoURL);
                    i.putExtra("TYPE", "group");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
                break;

            // Both invite buttons fall through to the same code; create mode shows the first, and
            // owners in edit mode see the second.
            case R.id.btn_invite_only:
                // 초대하기가 눌리였을때
            case R.id.btn_invite:
                // 멤버초대추가가 눌리였을때
                if (mLockList != true) {
                    // Set before launching, so the onResume that follows the return skips
                    // reloading and cropping; the 102 result then does its own reload or list
                    // rebuild.
                    mNowReturnMemberInviteAdd = true;
                    Intent i = new Intent(this, MemberInviteAdd.class);
                    i.putExtra("TYPE", "group");
                    i.putExtra("EXCEPTION_GROUP_ID", mGroupID);
                    i.putExtra("WHERE_IS_FROM",	"group_edit");
                    startActivityForResult(i, 102);
                }
                break;

            case R.id.btn_delete:
                // 그룹삭제가 눌리였을때
                if (mLockList != true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("「" + mName + "」" + getString(R.string.talk_confirm_group_delete))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // needRefreshFriendsTab3 is raised as soon as the user
                                    // confirms, before the delete reply arrives.
                                    G.getInstance().needRefreshFriendsTab3 = true;
                                    requestGuoupsDelete(mGroupID);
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

    /**
     * Ignores the header at position 0 and the footer beyond mLoadedCount. For example, with 3
     * members, positions 1 to 3 map to indexes 0 to 2 and position 4 is the footer. Any member
     * row, whatever its section, triggers a profile request.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 헤더(0)와 푸터는 멤버가 아니다
        if (mLoadedCount < position || position < 1) {
            return;
        }

        mPosition = position - 1;
		/*
		* 	그룹사람들을 click하였을때는 그 사람의 프로필상세를 요청한다.
		*/
        requestProfileShow(mGroupsShow.members.get(mPosition).account_id);
    }

    /**
     * Removes the first request entry whose account_id matches and refreshes mRequestCount; with
     * no match, the list and count stay as they were. It returns right after the removal, so the
     * loop never continues over shifted indexes.
     */
    private void removeInviteRequestMemeber(final String account_id) {
        mRequestCount = mGroupsShow.request.size();
        if (mRequestCount > 0) {
            for (int i=0; i<mRequestCount; i++) {
                if (mGroupsShow.request.get(i).account_id.equals(account_id)) {
                    mGroupsShow.request.remove(i);
                    mRequestCount = mGroupsShow.request.size();
                    return;
                }
            }
        }
    }

    /**
     * Only rows marked is_request_member can be removed, after a confirm dialog; other rows return
     * false, so the press is not consumed. Returning true for request rows keeps a normal click
     * from also firing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 헤더(0)와 푸터는 멤버가 아니다
        if (mLoadedCount < position || position < 1) {
            return false;
        }

        mPosition = position - 1;
        /* 	그룹원들을 길게 눌리엇을때 - 삭제한다
        * 	mGroupsShow 에서 삭제하고 mLoadedCount 를 다시 정의한다.
        */
        if (mGroupsShow.members.get(mPosition).is_request_member== true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("「" + mGroupsShow.members.get(mPosition).name + "」" + getString(R.string.talk_confirm_delete_group_edit))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Nothing is removed unless mRequestCount is positive. The entry
                            // leaves request by account id and members by index, then mLoadedCount
                            // is reassigned so the adapter loses one row.
                            if (mRequestCount > 0) {
                                removeInviteRequestMemeber(mGroupsShow.members.get(mPosition).account_id);
                                mGroupsShow.members.remove(mPosition);
                                mLoadedCount = mGroupsShow.members.size();
                                if (mLoadedCount > 0) {
                                    // If the list now starts with a request entry, that row gets
                                    // header_check 3, so the adapter draws the pending-request bar
                                    // on it, for example after the first of two request rows is
                                    // removed.
                                    if (mGroupsShow.members.get(0).is_request_member == true) {
                                        // 요청대기(3)인 경우
                                        mGroupsShow.members.get(0).header_check = 3;
                                    }
                                }
                            }
                            // In create mode an emptied list shows the footer message instead of
                            // rows.
                            if (mOperation.equals("CREATE") && mLoadedCount <= 0) {
                                showFooterNoItemsMessage2();
                            }
                            mListAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

    /**
     * Handles every successful Webservice reply, told apart by api path. The lock and progress
     * dialog are released first for all paths, and each branch casts o to the reply type of its
     * path.
     */
    @Override
    public void onReceiveCompleted(String api, Object o) {
        mLockList = false;
        if (mCpd != null && mCpd.isShowing()) {
            mCpd.dismiss();
        }
        if (api.equals("/groups/show")) {
			/*
			*	그룹상세를 요청 : REQUEST_GROUPS_SHOW
			*/
            if (mGroupsShow == null || mGroupsShow.members == null) {
                // The screen may already be destroyed, which nulls mGroupsShow and its lists; in
                // that case the reply is ignored.
                return;
            }
            GroupsShow responseObj = ((GroupsShow) o);
            // No members in the reply: the row count drops to zero and the footer shows the
            // no-items text, while the members list itself is left as it was.
            if (responseObj == null || responseObj.members == null || responseObj.members.size() <= 0) {
                //	member_info없음
                mLoadedCount = 0;
                mListAdapter.notifyDataSetChanged();
                showFooterNoItemsMessage();
            } else {
                //	member_info있음
                mGroupsShow.members.clear();
                // Rebuilt order: pending request entries, then joined members with the first
                // marked 1, then invited accounts with the first marked 2. For example, 2 request
                // entries, 3 members and 1 invited give 6 rows, with section bars on rows 3 and 6.
                mGroupsShow.invited.clear();

                // These counts feed the section bar texts; the request entries appended below are
                // not part of mMesmbersCount.
                mMesmbersCount = responseObj.members.size();
                mInvitedCount = responseObj.invited.size();

                // 가입멤버(1) 처리
                responseObj.members.get(0).header_check = 1;
                if (mRequestCount > 0) {
                    mGroupsShow.members.addAll(mGroupsShow.request);
                }
                mGroupsShow.members.addAll(responseObj.members);

                // 초대번 멤버(2) 처리
                if (mInvitedCount > 0) {
                    responseObj.invited.get(0).header_check = 2;
                    mGroupsShow.members.addAll(responseObj.invited);
                }

                /*
                 *  리스뜨의 header의 check처리까지 다 끝난다음에 mLoadCount 을 재정의한다
                 */

                mLoadedCount = mGroupsShow.members.size();
                // mLoadedCount is set only after all appends and header marks, since the adapter
                // reads it as its row count.
                if (mLoadedCount > 0) {
                    hideFooterProgress();
                } else {
                    showFooterNoItemsMessage();
                }
                mListAdapter.notifyDataSetChanged();
            }
			/*
			* 	그룹 화상 처리
			*/
            // (1) crop된 화상이 있으면 그것을 표시
            // (2) 없으면 HttpRequest 에 의한 화상드로블처리
            if (responseObj == null) {
                // A missing response is handled like a failed load.
                showCropedImage();
                return;
            }
            // showCropedImage runs first on every reply and consumes any stored crop path. Only
            // when no crop was shown and the screen is not back from MemberInviteAdd does the
            // server's medium thumbnail replace the header photo.
            if (showCropedImage() || mNowReturnMemberInviteAdd || mNowReturnMemberInviteAdd2) {

            } else {
                ImageView img_group_photo = (ImageView) findViewById(R.id.img_group_photo);
                mImageLoader.DisplayImage(responseObj.medium_thumbnail_url, img_group_photo, 3);
            }


            EditText edit_group_name = (EditText) findViewById(R.id.edit_group_name);
            // Fields are filled only while empty, so text restored after a camera or album trip,
            // or typed before a reload, is not overwritten; the counter is set here directly as
            // well.
            if ((responseObj.name != null) && (edit_group_name.getText().toString().length()<=0)) {
                edit_group_name.setText(responseObj.name);
                TextView txt_name_counter = (TextView) findViewById(R.id.txt_name_counter);
                txt_name_counter.setText(responseObj.name.length() + "/20");
            }
            EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);
            if ((responseObj.introduction != null) && (edit_group_intro.getText().toString().length()<=0)) {
                edit_group_intro.setText(responseObj.introduction);
                TextView txt_intro_counter = (TextView) findViewById(R.id.txt_intro_counter);
                txt_intro_counter.setText(responseObj.introduction.length() + "/20");
            }

			/*
			* 	그룹을 만든 사람만 그룹에 편집권한이 있다
			*/
            if (responseObj.owner == true) {
                //---------------------------------------------
                Button rightButton = (Button) findViewById(R.id.right_btn);
                // Owners get the save button, photo picking, the invite and delete buttons, and
                // editable fields; others get only the talk button, with the photo edit button
                // hidden and the fields disabled.
                rightButton.setVisibility(View.VISIBLE);
                //---------------------------------------------
                Button btn_group_photo = (Button) findViewById(R.id.btn_group_photo);
                btn_group_photo.setClickable(true);
                //---------------------------------------------
                // Footer설정
                Button btn_talk_only = (Button) findViewById(R.id.btn_talk_only);
                btn_talk_only.setVisibility(View.GONE);

                Button btn_invite_only = (Button) findViewById(R.id.btn_invite_only);
                btn_invite_only.setVisibility(View.GONE);

                Button btn_invite = (Button) findViewById(R.id.btn_invite);
                btn_invite.setVisibility(View.VISIBLE);

                Button btn_delete = (Button) findViewById(R.id.btn_delete);
                btn_delete.setVisibility(View.VISIBLE);
                //---------------------------------------------
                // 그룹명,그룹소개
                edit_group_name.setEnabled(true);
                edit_group_intro.setEnabled(true);
            } else {
                //---------------------------------------------
                Button rightButton = (Button) findViewById(R.id.right_btn);
                rightButton.setVisibility(View.GONE);
                //---------------------------------------------
                Button btn_group_photo = (Button) findViewById(R.id.btn_group_photo);
                btn_group_photo.setClickable(false);
                Button btn_group_photo_edit = (Button) findViewById(R.id.btn_group_photo_edit);
                btn_group_photo_edit.setVisibility(View.GONE);
                //---------------------------------------------
                // Footer설정
                Button btn_talk_only = (Button) findViewById(R.id.btn_talk_only);
                btn_talk_only.setVisibility(View.VISIBLE);

                Button btn_invite_only = (Button) findViewById(R.id.btn_invite_only);
                btn_invite_only.setVisibility(View.GONE);

                Button btn_invite = (Button) findViewById(R.id.btn_invite);
                btn_invite.setVisibility(View.GONE);

                Button btn_delete = (Button) findViewById(R.id.btn_delete);
                btn_delete.setVisibility(View.GONE);
                //---------------------------------------------
                // 그룹명,그룹소개
                edit_group_name.setEnabled(false);
                edit_group_intro.setEnabled(false);
            }
            mGroupChannelID = responseObj.channel_id;
            mName = responseObj.name;
            mMembers = responseObj.member_names;
            mPhotoURL = responseObj.thumbnail_url;

			/*
			* 	MemberInviteAdd.class에서 되돌아왔을때는 crop처리를 하지 않는다.
			*/
            if (mNowReturnMemberInviteAdd || mNowReturnMemberInviteAdd2) {
                // Back from MemberInviteAdd: both flags are cleared here and no crop is started,
                // so the photo state is left as it is.
                mNowReturnMemberInviteAdd = false;
                mNowReturnMemberInviteAdd2 = false;
                L.e("xxxx", "00000000000000000000 "+mNowReturnMemberInviteAdd2);
            } else {
                L.e("xxxx", "11111111111111111111");
                // Otherwise, a camera photo whose path waits in preferences is sent to the crop
                // activity.
                goCropProcess();
            }
            L.v(TAG, "onReceiveCompleted: GroupsShow");
        } else if (api.equals("/profile/show")) {
			/*
			*	member 중의 한명을 선택했을때 - 그 사람의 프로필상세를 요청 : REQUEST_PROFILE_SHOW
			*/
            mProfileShow = ((ProfileShow) o);
            // Friends get the popup with a chat button and others the popup with only OK; a null
            // reply shows nothing.
            if (mProfileShow != null) {
                if (mProfileShow.is_friend == true) {
                    PopupDialogChat dialog = new PopupDialogChat(this);
                    dialog.show();
                } else {
                    PopupDialogMemberOk dialog = new PopupDialogMemberOk(this);
                    dialog.show();
                }
            }
            L.v(TAG, "onReceiveCompleted: ProfileShow");
        } else if (api.equals("/groups/create")) {
			/*
			*	그룹을 생성했을때 : REQUEST_GROUPS_CREATE
			*/
            L.v(TAG, "onReceiveCompleted: API_GROUPS_CREATE");

            // 친구탭의 그룹탭이 새로고침되도록 set해주자;;;
            G.getInstance().needRefreshFriendsTab2 = true;

            // Pending request entries are joined as comma-separated account ids and sent for the
            // new group_id; for example, ids 7, 9 and 12 give "7,9,12". That path finishes the
            // screen without the created toast.
            GroupsCreate responseObj = ((GroupsCreate) o);

            // 그룹이 생성된다음 request_member들이 있으면 요청을 보낸다.
            String members = "";
            int n=mGroupsShow.request.size();
            if (n>0) {
                for (int i=0; i<n; i++) {
                    members += mGroupsShow.request.get(i).account_id;

                    if (i+1 != n) {
                        members += ",";
                    }
                }
                requestGroupRequestsCreate(members, responseObj.group_id);
                return;
            }
            // With no pending entries, the screen only confirms and closes.
            Toast.makeText(this, getString(R.string.talk_created_group), Toast.LENGTH_SHORT).show();
            finish();
        } else if (api.equals("/groups/update")) {
			/*
			*	그룹을 update했을때 : REQUEST_GROUPS_UPDATE
			*/
            L.v(TAG, "onReceiveCompleted: API_GROUPS_UPDATE");

            G.getInstance().needRefreshFriendsTab2 = true;

            GroupsUpdate responseObj = ((GroupsUpdate) o);

            // The launching intent gets the new channel, name, id, member names and thumbnail and
            // is returned as RESULT_OK, so the caller receives them even when request entries are
            // sent next.
            Intent i = getIntent();
            i.putExtra("CHANNEL_ID", responseObj.channel_id);
            i.putExtra("NAME", responseObj.name);
            i.putExtra("GROUP_ID", responseObj.group_id);
            i.putExtra("MEMBERS", responseObj.member_names);
            i.putExtra("IMAGE_URL", responseObj.thumbnail_url);
            setResult(RESULT_OK, i);

            // request_member들이 있으면 요청을 보낸다.
            String members = "";
            // Same joining as after create, sent with the updated group's id.
            int n=mGroupsShow.request.size();
            if (n>0) {
                for (int ii=0; ii<n; ii++) {
                    members += mGroupsShow.request.get(ii).account_id;

                    if (ii+1 != n) {
                        members += ",";
                    }
                }
                requestGroupRequestsCreate(members, responseObj.group_id);
                return;
            }
            Toast.makeText(this, getString(R.string.talk_update_group), Toast.LENGTH_SHORT).show();
            finish();
        } else if (api.equals("/groups/delete")) {
			/*
			*	그룹을 delete했을때 : REQUEST_GROUPS_DELETE
			*/
            L.v(TAG, "onReceiveCompleted: API_GROUPS_DELETE");

            // The caller learns of the deletion only through the IS_THIS_GROUP_DELETE extra on the
            // returned intent.
            Intent i = getIntent();
            i.putExtra("IS_THIS_GROUP_DELETE", true);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onReceiveFailed(String api, int errcode, String msg) {
        // Failures also unlock and dismiss. By path: update shows the server message; show hides
        // the footer area and shows a cropped photo if one is waiting; create finishes the screen;
        // profile and delete failures are only logged.
        mLockList = false;
        if (mCpd != null && mCpd.isShowing()) {
            mCpd.dismiss();
        }

        if (api.equals("/groups/update")) {
			/*
			*	API_GROUPS_UPDATE
			*/
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        } else if (api.equals("/groups/show")) {
			/*
			*	API_GROUPS_SHOW
			*/
            hideFooterProgress();

            showCropedImage();

        } else if (api.equals("/profile/show")) {
			/*
			*	보류
			*	API_PROFILE_SHOW
			*/


        } else if (api.equals("/groups/delete")) {
			/*
			*	보류
			*	API_GROUPS_DELETE
			*/


        } else if (api.equals("/groups/create")) {
			/*
			*	API_GROUPS_CREATE
			*/
            L.v(TAG, "onReceiveFailed: API_GROUPS_CREATE");
            finish();
        }
        L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Handle item selection
        switch (item.getItemId()) {
            // The update menu item reloads the group in update mode. In create mode it rebuilds
            // members from the request list alone, and only when the list is non-empty.
            case R.id.update:

                if (mLockList != true) {
                    if (mOperation.equals("UPDATE")) {
                        addItemsGroupsShow(mGroupID);
                    } else {
                        // CREATE인 경우에 리스트초기화만을 요구하니
                        // 데이터를 다 지우고 -- request리스트만이 다인 상태로 만든다.
                        mLoadedCount = mGroupsShow.members.size();
                        if (mLoadedCount > 0) {
                            mGroupsShow.members.clear();
                            mGroupsShow.members.addAll(mGroupsShow.request);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Shows the footer spinner and the footer area, and hides the session bar and the no-data
     * text.
     */
    private void showFooterProgress() {
        LinearLayout layout_footer_session_bar = (LinearLayout) findViewById(R.id.layout_footer_session_bar);
        layout_footer_session_bar.setVisibility(View.GONE);

        ProgressBar pb_footer_progress_icon = (ProgressBar) findViewById(R.id.pb_footer_progress_icon);
        pb_footer_progress_icon.setVisibility(View.VISIBLE);

        TextView txt_footer_no_data = (TextView) findViewById(R.id.txt_footer_no_data);
        txt_footer_no_data.setVisibility(View.GONE);
        LinearLayout layout_footer_friends = (LinearLayout) findViewById(R.id.layout_footer_friends);
        layout_footer_friends.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the footer content frame and shows the session bar, with the talk_inviting_0 text,
     * inside the footer area.
     */
    private void showFooterNoItemsMessage() {
        FrameLayout layout_footer_progress = (FrameLayout) findViewById(R.id.layout_footer_content);
        layout_footer_progress.setVisibility(View.GONE);
        TextView txt_footer_session_bar = (TextView) findViewById(R.id.txt_footer_session_bar);
        txt_footer_session_bar.setText(getString(R.string.talk_inviting_0));

        LinearLayout layout_footer_session_bar = (LinearLayout) findViewById(R.id.layout_footer_session_bar);
        layout_footer_session_bar.setVisibility(View.VISIBLE);
        LinearLayout layout_footer_friends = (LinearLayout) findViewById(R.id.layout_footer_friends);
        layout_footer_friends.setVisibility(View.VISIBLE);
    }

    /**
     * Like showFooterNoItemsMessage, but keeps whatever text the session bar already has and only
     * makes it visible; create mode uses it when the list is empty.
     */
    private void showFooterNoItemsMessage2() {
        FrameLayout layout_footer_progress = (FrameLayout) findViewById(R.id.layout_footer_content);
        layout_footer_progress.setVisibility(View.GONE);

        TextView txt_footer_session_bar = (TextView) findViewById(R.id.txt_footer_session_bar);
        txt_footer_session_bar.setVisibility(View.VISIBLE);

        LinearLayout layout_footer_session_bar = (LinearLayout) findViewById(R.id.layout_footer_session_bar);
        layout_footer_session_bar.setVisibility(View.VISIBLE);
        LinearLayout layout_footer_friends = (LinearLayout) findViewById(R.id.layout_footer_friends);
        layout_footer_friends.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole footer area once rows are present.
     */
    private void hideFooterProgress() {
        LinearLayout layout_footer_friends = (LinearLayout) findViewById(R.id.layout_footer_friends);
        layout_footer_friends.setVisibility(View.GONE);
    }

    /**
     * Draws mGroupsShow.members with one cell layout; the row count comes from mLoadedCount, not
     * from the list size.
     */
    private class ListAdapter extends BaseAdapter {
        int mLayout;

        public ListAdapter(int alayout) {
            // From the constructor, store the layout of each cell
            mLayout = alayout;
        }

        @Override
        public int getCount() {
            return mLoadedCount;
        }

        @Override
        public Object getItem(int position) {
            // Not required to implement this function
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Not required to implement this function
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled cells through ViewHolder tags. header_check picks the section bar: 1
            // shows the member label, or the request label in create mode, with mMesmbersCount; 2
            // shows invited with mInvitedCount; 3 shows requests with mRequestCount. Any other
            // value hides the bar, so rows inside a section show none.
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(GroupEdit.this);
                convertView = inflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.txt_footer_session_bar = (TextView) convertView.findViewById(R.id.txt_footer_session_bar);
                holder.layout_session_bar = (LinearLayout) convertView.findViewById(R.id.layout_session_bar);
                holder.txt_session_bar = (TextView) convertView.findViewById(R.id.txt_session_bar);
                holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.txt_subject = (TextView) convertView.findViewById(R.id.txt_subject);
                holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                if (mGroupsShow.members.get(position).header_check == 1) {
                    //-------------- 가입멤버(1) 처리
                    holder.layout_session_bar.setVisibility(View.VISIBLE);
                    if (mOperation.equals("CREATE")) {
                        // Both labels use mMesmbersCount, the joined count from the last reply, in
                        // parentheses; for example, 3 members put "(3)" after the label.
                        int n = mMesmbersCount;
                        holder.txt_session_bar.setText(getString(R.string.talk_request)+"("+n+")");
                    } else {
                        int n = mMesmbersCount;
                        holder.txt_session_bar.setText(getString(R.string.talk_group_member_only)+"("+n+")");
                    }

                } else if (mGroupsShow.members.get(position).header_check == 2) {
                    //-------------- 초대멤버(2) 처리
                    holder.layout_session_bar.setVisibility(View.VISIBLE);
                    // The count and a closing parenthesis are appended straight after the label
                    // string.
                    holder.txt_session_bar.setText(getString(R.string.talk_inviting)+mInvitedCount+")");

                } else if (mGroupsShow.members.get(position).header_check == 3) {
                    //-------------- 요청대기(3) 처리
                    holder.layout_session_bar.setVisibility(View.VISIBLE);
                    holder.txt_session_bar.setText(getString(R.string.talk_request)+mRequestCount+")");

                } else {
                    holder.layout_session_bar.setVisibility(View.GONE);
                }

                // DrawBitmap here
                mImageLoader.DisplayImage(mGroupsShow.members.get(position).thumbnail_url, holder.img_photo, 0);
                // Photo, name and status come from the same members entry; any exception while
                // binding is printed and the cell is returned as it is.
                holder.txt_subject.setText(mGroupsShow.members.get(position).name);
                holder.txt_status.setText(mGroupsShow.members.get(position).status);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Holds the cell views found once per inflated cell, so getView skips findViewById for
     * recycled cells.
     */
    private final class ViewHolder {
        TextView txt_footer_session_bar;
        LinearLayout layout_session_bar;
        TextView txt_session_bar;
        ImageView img_photo;
        TextView txt_subject;
        TextView txt_status;
    }

    /**
     * Popup for a member who is a friend, built from mProfileShow and the row at mPosition; it
     * offers chat, web profile, large photo and close.
     */
    private class PopupDialogChat extends Dialog {
        int member;

        public PopupDialogChat(Context context) {
            super(context, R.style.PopupDialog);

            setContentView(R.layout.talk_dialog_chat_prompt);
            try {
                ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
                // The photo comes from the clicked row's medium thumbnail and the name and status
                // from the profile reply. Errors here are printed and the buttons are still wired.
                new DownloadImageTask(img_dialog_photo).execute(mGroupsShow.members.get(mPosition).medium_thumbnail_url);
                TextView txt_name = (TextView) findViewById(R.id.txt_name);
                txt_name.setText(mProfileShow.name);
                TextView txt_status = (TextView) findViewById(R.id.txt_status);
                if (mProfileShow.status != null && mProfileShow.status.length() > 0) {
                    // The status is passed through Emoticon.emoticonImageSpanning and set as a
                    // spannable; a null or empty status leaves the layout's text unchanged.
                    SpannableString ss = Emoticon.emoticonImageSpanning(GroupEdit.this, mProfileShow.status, 1);
                    txt_status.setText(ss, TextView.BufferType.SPANNABLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Button btn_chat = (Button) findViewById(R.id.btn_chat);
            btn_chat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    L.e(TAG, "xxxx=" + mProfileShow.name);
                    Intent i = GroupEdit.this.getIntent();
                    // With a FROM extra of "CHAT", the friend's channel goes back as this screen's
                    // result; with no FROM extra, ChatView is started. Either way the popup closes
                    // and the screen finishes.
                    if (i.hasExtra("FROM")) {
                        if (i.getExtras().getString("FROM").equals("CHAT")) {
                            i.putExtra("CHANNEL_ID", mProfileShow.channel_id);
                            i.putExtra("NAME", mProfileShow.name);
                            i.putExtra("TYPE", "friend");
                            setResult(RESULT_OK, i);
                        }
                    } else {
                        Intent j = new Intent(GroupEdit.this, ChatView.class);
                        j.putExtra("CHANNEL_ID", mProfileShow.channel_id);
                        j.putExtra("NAME", mProfileShow.name);
                        j.putExtra("TYPE", "friend");
                        j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(j);
                    }
                    dismiss();
                    finish();
                }
            });

            Button btn_profile = (Button) findViewById(R.id.btn_profile);
            btn_profile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Inner browser view
                    Intent k = new Intent(GroupEdit.this, MobileWebSimpleView.class);
                    k.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Opens the web profile page, built from WEB_CARD_PROFILE plus the profile's
                    // rfid, in the in-app web view.
                    k.putExtra("URL", Webservice.WEB_CARD_PROFILE + mProfileShow.rfid);
                    k.putExtra("TITLE", mProfileShow.name);
                    startActivity(k);
                    dismiss();
                }
            });

            Button btn_close = (Button) findViewById(R.id.btn_close);
            btn_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
            btn_dialog_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the profile's full image in DetailImageDialog; the popup closes but
                    // the screen stays.
                    Intent i = new Intent(GroupEdit.this, DetailImageDialog.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("IMAGE_URL", mProfileShow.image_url);
                    i.putExtra("NAME", mProfileShow.name);
                    startActivity(i);
                    dismiss();
                }
            });

        }
    }


    /**
     * Popup for a member who is not a friend. It uses the same photo, name and status as the chat
     * popup; OK and close only dismiss it, and the photo button opens DetailImageDialog.
     */
    private class PopupDialogMemberOk extends Dialog {
        int member;

        public PopupDialogMemberOk(Context context) {
            super(context, R.style.PopupDialog);

            setContentView(R.layout.talk_dialog_member_ok);
            try {
                ImageView img_dialog_photo = (ImageView) findViewById(R.id.img_dialog_photo);
                new DownloadImageTask(img_dialog_photo).execute(mGroupsShow.members.get(mPosition).medium_thumbnail_url);
                TextView txt_name = (TextView) findViewById(R.id.txt_name);
                txt_name.setText(mProfileShow.name);
                TextView txt_status = (TextView) findViewById(R.id.txt_status);
                if (mProfileShow.status != null && mProfileShow.status.length() > 0) {
                    SpannableString ss = Emoticon.emoticonImageSpanning(GroupEdit.this, mProfileShow.status, 1);
                    txt_status.setText(ss, TextView.BufferType.SPANNABLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Button btn_ok = (Button) findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button btn_close = (Button) findViewById(R.id.btn_close);
            btn_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button btn_dialog_photo = (Button) findViewById(R.id.btn_dialog_photo);
            btn_dialog_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GroupEdit.this, DetailImageDialog.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("IMAGE_URL", mProfileShow.image_url);
                    i.putExtra("NAME", mProfileShow.name);
                    startActivity(i);
                    dismiss();
                }
            });

        }
    }

    // 포커스를 더미 레이아웃으로 옮긴다.
    private void setDummyFocus() {
        // Focus moves to a layout set aside to hold it, which takes it away from the text fields.
        LinearLayout layer_dummy_focus = (LinearLayout) findViewById(R.id.layer_dummy_for_focus);

        layer_dummy_focus.requestFocus();
    }

    // menu버튼을 길게 눌렀을때의 이벤트를 소비한다
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed so nothing else handles it; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress()== true) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // back버튼이 눌리면 편집정보를 지운다
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back discards the saved edit state on key release, before the default handling closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearGroupEditInfo();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Main-thread handler used for the delayed window flag toggle.
     */
    private Handler mHandle = new Handler();
    private void forceSetFocus() {
        // After 300 ms the fullscreen flag is added and then cleared again, so the window flags
        // end as they were before.
        mHandle.postDelayed(new Runnable() {
            public void run() {
                //---------------------------------------------------------------------------------
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                //---------------------------------------------------------------------------------
            }
        }, 300);
    }

    /**
     * Runs on first start and on every return. In create mode it first sets the footer by row
     * count. Then, unless returning from MemberInviteAdd or a non-OK result, create mode crops any
     * waiting camera photo and shows any cropped image, while edit mode reloads the group, and
     * that reply does the same photo work.
     */
    @Override
    protected void onResume() {
        L.e(TAG, "onResume");
        super.onResume();
        setDummyFocus();
        forceSetFocus();

        if (mOperation.equals("CREATE")) {
            if (mLoadedCount>0) {
                hideFooterProgress();
            } else {
                showFooterNoItemsMessage2();
            }
        }

        // 추가멤버선택화면에서 되돌아왔을때는 drawable의 crop처리를 진행하지 않는다.-------------------------------------------------------------------------
        if (mNowReturnMemberInviteAdd) {
            // 추가멤버선택화면에서 되돌아왔을때
            mNowReturnMemberInviteAdd = false;
        } else if (mOperation.equals("CREATE")) {

            // 그룹제작에서는 그룹상세가 필요없기 때문에 아래의 화상crop처리를 하는 부분을 onResume에서 호출해야한다.
            goCropProcess();
            //=========================================================================================
            showCropedImage();
        } else {
            // 그룹수정에서 호출
            addItemsGroupsShow(mGroupID);
        }
    }

    @Override
    public void onPause() {
        L.e(TAG, "onPause");
        super.onPause();
    }

    /**
     * Deletes the picked photo file, if any, and drops the shared lists; a /groups/show reply that
     * arrives after this hits the null check in onReceiveCompleted.
     */
    @Override
    protected void onDestroy() {
        L.e(TAG, "onDestroy");
        if (mPhotoFile != null) {
            mPhotoFile.delete();
        }
        mProfileShow = null;
        mGroupsShow.request=null;
        mGroupsShow.invited=null;
        mGroupsShow.members=null;
        mGroupsShow = null;
        mImageLoader=null;
        //=========================================================================================
        super.onDestroy();
    }

    /**
     * Copies the typed name and introduction, or null when empty, and a copy of the request
     * entries, or null when there are none, into fields reached through G.getInstance(). It is
     * called before launching the camera, the album picker or the crop activity, so
     * restoreGroupEditInfo can bring them back if this screen is recreated.
     */
    private void saveGroupEditInfo() {
        EditText edit_group_name = (EditText) findViewById(R.id.edit_group_name);
        EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);

        if ((edit_group_name.getText().toString() != null) && (edit_group_name.getText().toString().length()>0)) {
            G.getInstance().editGroupName = edit_group_name.getText().toString();
        } else {
            G.getInstance().editGroupName = null;
        }
        if ((edit_group_intro.getText().toString() != null) && (edit_group_intro.getText().toString().length()>0)) {
            G.getInstance().editGroupIntro = edit_group_intro.getText().toString();
        } else {
            G.getInstance().editGroupIntro = null;
        }
        // mRequestCount is refreshed only when request exists; otherwise its previous value
        // decides below.
        if (mGroupsShow.request != null) {
            mRequestCount = mGroupsShow.request.size();
        }
        if (mRequestCount>0) {
            G.getInstance().request = new ArrayList<>();
            G.getInstance().request.addAll(mGroupsShow.request);
        } else {
            G.getInstance().request = null;
        }
    }

    /**
     * Static, so it works without an instance; it clears the three saved fields so a later
     * onCreate starts empty.
     */
    public static void clearGroupEditInfo() {
        G.getInstance().editGroupName = null;
        G.getInstance().editGroupIntro = null;
        G.getInstance().request = null;
    }

    /**
     * Puts the saved name and introduction back into the fields and moves saved request entries
     * into mGroupsShow.request. Each saved value is cleared once used, so it is restored only
     * once. In create mode the restored entries are also shown as rows.
     */
    private void restoreGroupEditInfo() {
        EditText edit_group_name = (EditText) findViewById(R.id.edit_group_name);
        EditText edit_group_intro = (EditText) findViewById(R.id.edit_group_intro);
        if (G.getInstance().editGroupName != null) {
            edit_group_name.setText(G.getInstance().editGroupName);
            G.getInstance().editGroupName = null;
        }
        if (G.getInstance().editGroupIntro != null) {
            edit_group_intro.setText(G.getInstance().editGroupIntro);
            G.getInstance().editGroupIntro = null;
        }
        if (G.getInstance().request != null) {
            mRequestCount = G.getInstance().request.size();
        }
        // In a new instance mRequestCount starts at 0, so when nothing was saved, nothing is added
        // here.
        if (mRequestCount>0) {
            mGroupsShow.request.addAll(G.getInstance().request);
            G.getInstance().request.clear();
            G.getInstance().request = null;
            if (mOperation.equals("CREATE")) {
                mGroupsShow.members.addAll(mGroupsShow.request);
                mLoadedCount = mGroupsShow.members.size();
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Two-item chooser: index 0 takes a new camera photo and index 1 picks one from the album.
     */
    private void takePhotoDialog() {
        final CharSequence[] items = {getString(R.string.take_camera), getString(R.string.pick_photo)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choice_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        doTakePhotoAction();
                        break;

                    case 1:
                        doTakeAlbumAction();
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves edits, makes a timestamped "o_" file name in a tmp folder under external storage, and
     * stores its path under the original-image preference key before starting the camera to write
     * there. No result is requested; goCropProcess finds the path on resume.
     */
    private void doTakePhotoAction() {
        L.e(TAG, "doTakePhotoAction()  start");
        saveGroupEditInfo();

        mImageLoader.clearMemoryCache();

        // 임시로 사용할 파일의 경로를 생성
        File dir = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
        dir.mkdirs();
        String time = String.valueOf(System.currentTimeMillis());
        Uri originalImageUri = Uri.fromFile(new File(dir, "o_" + time));
        // The path is saved in preferences before leaving, since this screen may be recreated
        // while the camera runs.
        Utils.putSharedPreference(this, "com.phoenixdartHK.camera.uri.original", originalImageUri.getPath());

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, originalImageUri);
        L.v("DEBUG", "사진 경로 : " + originalImageUri.toString());
        startActivity(intent);
    }

    /**
     * Saves edits and opens a content chooser for images; the picked uri comes back under
     * PICK_FROM_ALBUM and goes to doCrop.
     */
    private void doTakeAlbumAction() {
        L.e(TAG, "doTakeAlbumAction() start");
        saveGroupEditInfo();

        mImageLoader.clearMemoryCache();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_ALBUM);
    }

    /**
     * Reads the original-image path and clears it at once, so each photo is cropped at most once.
     * If the file exists, edits are saved and the crop activity starts with the camera crop code.
     */
    private void goCropProcess() {
        L.e(TAG, "goCropProcess()");
        String path = Utils.getSharedPreference(this, "com.phoenixdartHK.camera.uri.original");
        if (path != null) {
            Utils.putSharedPreference(this, "com.phoenixdartHK.camera.uri.original", null);

            File file = new File(path);

            if (file.isFile()) {
                L.e(TAG, "onResume doCrop() start");
                saveGroupEditInfo();

                Uri originalImageUri = Uri.fromFile(file);

                // 2 equals CROP_FROM_CAMERA, so the result arrives in that case of
                // onActivityResult.
                doCrop(originalImageUri, 2);
            }
        }
    }

    /**
     * Returns true and shows the image when a cropped-file path is stored and the file exists, and
     * sets mPhotoFile for the next create or update upload. The path is cleared on read, so a
     * second call returns false.
     */
    private boolean showCropedImage() {
        String path = Utils.getSharedPreference(this, "com.phoenixdartHK.camera.uri.crop");
        if (path != null) {
            // Resume의 동작보다는 Crop 후의 이미지 Bitmap를  변수에 담아주는 과정을 우선한다.
            Utils.putSharedPreference(this, "com.phoenixdartHK.camera.uri.crop", null);

            File file = new File(path);
            if (file.isFile()) {
                L.e(TAG, "file!!!= " + path);

                ImageView imgPhoto = (ImageView)findViewById(R.id.img_group_photo);
                // The bitmap shown so far is recycled before the new file is decoded; a decode
                // failure is only logged, and mPhotoFile is still set.
                if (imgPhoto.getDrawable() != null) {
                    ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap().recycle();
                }
                try {
                    Bitmap photo = null;
                    photo = BitmapFactory.decodeFile(file.getPath());
                    imgPhoto.setImageBitmap(photo);
                } catch (Exception e) {
                    L.v(TAG, e.toString());
                }
                mPhotoFile = file;
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-OK result clears saved edits and sets mNowReturnMemberInviteAdd, so the next
     * onResume neither reloads nor crops. On OK, an album pick goes to crop, crop results store
     * the bitmap as a file, 102 refreshes the list, and unknown codes are handled like a non-OK
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.e(TAG, "onActivityResult");

        if (resultCode != RESULT_OK) {
            L.e(TAG, "onActivityResult: resultCode != RESULT_OK");
            clearGroupEditInfo();
            mNowReturnMemberInviteAdd = true;
            return;
        }

        switch (requestCode) {
            case PICK_FROM_ALBUM: {
                L.e(TAG, "PICK_FROM_ALBUM start");
                // The picked content uri goes straight to the crop activity with CROP_FROM_ALBUM.
                Uri originalImageUri = data.getData();

                doCrop(originalImageUri, CROP_FROM_ALBUM);
                break;
            }

            case CROP_FROM_CAMERA: {
                L.e(TAG, "CROP_FROM_CAMERA start");
                mImageLoader.clearMemoryCache();
                // The cropped bitmap comes back in the "data" extra because doCrop sets
                // return-data. It is written to a "c_" file and its path is stored, so
                // showCropedImage displays it on the next resume or group reply.
                final Bundle extras = data.getExtras();

                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");

                    // 임시로 사용할 파일의 경로를 생성
                    File dir = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
                    String time = String.valueOf(System.currentTimeMillis());
                    Uri cropImageUri = Uri.fromFile(new File(dir, "c_" + time));
                    Utils.bitmapToFile100(photo, cropImageUri);
                    Utils.putSharedPreference(this, "com.phoenixdartHK.camera.uri.crop", cropImageUri.getPath());
                }

                break;
            }

            case CROP_FROM_ALBUM: {
                L.e(TAG, "CROP_FROM_ALBUM start");
                mImageLoader.clearMemoryCache();
                final Bundle extras = data.getExtras();

                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");

                    // 임시로 사용할 파일의 경로를 생성
                    File dir = new File(Environment.getExternalStorageDirectory(), "PhoenixDart/tmp");
                    String time = String.valueOf(System.currentTimeMillis());
                    Uri cropImageUri = Uri.fromFile(new File(dir, "c_" + time));
                    // Unlike the camera case, the path is stored before the file is written, and
                    // the bitmap is shown and mPhotoFile set right here; the stored path still
                    // lets showCropedImage redisplay it from the file.
                    Utils.putSharedPreference(this, "com.phoenixdartHK.camera.uri.crop", cropImageUri.getPath());
                    //////////////////////////////////////////////////////////////////////////////////////////////////

                    try {
                        ImageView mImgPhoto = (ImageView)findViewById(R.id.img_group_photo);
                        ((BitmapDrawable) mImgPhoto.getDrawable()).getBitmap().recycle();
                        // The new bitmap replaces the old one, which was recycled just before, and
                        // is then written out as the upload file.
                        mImgPhoto.setImageBitmap(photo);
                        mPhotoFile = Utils.bitmapToFile100(photo, cropImageUri);
                    } catch (Exception e) {
                        L.v(TAG, e.toString());
                    }
                }

                break;
            }
            // Back from MemberInviteAdd with members added. Both return flags are set; edit mode
            // then reloads from the server, while create mode shows only the request entries, with
            // mLoadedCount equal to their count.
            case 102: {
                // 멤버들이 추가되였을때 - 다시한번 요청한다;;;
                L.e(TAG, "onActivityResult: MEMBER_INVITE_RELOAD");

                mNowReturnMemberInviteAdd = true;
                mNowReturnMemberInviteAdd2 = true;

                mRequestCount = mGroupsShow.request.size();
                if (mOperation.equals("UPDATE")) {
                    addItemsGroupsShow(mGroupID);
                } else {
                    // CREATE인 경우에 리스트초기화만을 요구하니
                    // 데이터를 다 지우고 -- request리스트만이 다인 상태로 만든다.

                    mLoadedCount = mRequestCount;
                    mGroupsShow.members.clear();
                    mGroupsShow.members.addAll(mGroupsShow.request);
                    mListAdapter.notifyDataSetChanged();
                }
                break;
            }
            // Unknown request codes get the same treatment as a cancelled result.
            default:
                clearGroupEditInfo();
                mNowReturnMemberInviteAdd = true;
        }
    }

    /**
     * Starts the system crop activity on the given image, asking for a square 300 by 300 JPEG
     * returned as data. The from argument picks the request code, and any value other than
     * CROP_FROM_CAMERA is treated as album.
     */
    private void doCrop(Uri originalImageUri, int from) {
        mImageLoader.clearMemoryCache();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(originalImageUri, "image/*");
        intent.putExtra("outputX", 300);	//crop 화면의 x 크기
        intent.putExtra("outputY", 300);	//crop 화면의 y 크기
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);

        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        if (from == CROP_FROM_CAMERA) {
            startActivityForResult(intent, CROP_FROM_CAMERA);
        } else {
            startActivityForResult(intent, CROP_FROM_ALBUM);
        }
    }

    /**
     * Updates the name counter on every change, so a 7-character name shows "7/20"; it does not
     * limit the input.
     */
    TextWatcher twName = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            TextView txt_name_counter = (TextView) findViewById(R.id.txt_name_counter);
            txt_name_counter.setText(arg0.toString().length()+"/20");
        }
    };

    /**
     * Same counter for the introduction field, also shown against 20.
     */
    TextWatcher twIntro = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable edt) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            TextView txt_intro_counter = (TextView) findViewById(R.id.txt_intro_counter);
            txt_intro_counter.setText(arg0.toString().length()+"/20");
        }
    };

}
