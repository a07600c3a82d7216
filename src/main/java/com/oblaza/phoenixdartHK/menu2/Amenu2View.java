/*
 * Shows a paged news list: it requests /news/list 20 items at a time, appends each page to
 * mNewsList and displays the rows through the inner ListAdapter, whose row count is mLoadedCount.
 * Scrolling to the bottom requests the next page only when the previous page was full. The refresh
 * button, the update menu item and onResume all clear the list and reload from offset 0. mLockList
 * blocks new requests until a callback arrives. Tapping a row opens its link with a VIEW intent,
 * and the back key switches tabs through TabsActivity instead of closing the screen.
 */
package com.oblaza.phoenixdartHK.menu2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.NewsList;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Amenu2View extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Webservice.OnApiResponseListener {

    protected static String TAG = "Amenu2View";

    /**
     * Row count reported by the adapter. It is set to the list size after each reply and reset to
     * 0 whenever the list is cleared, so getView never indexes past the list.
     */
    private int mLoadedCount;
    /**
     * True only after a reply that delivered 20 or more items; it gates scroll-triggered paging.
     */
    private boolean mIsMoreItems;

    private boolean mLockList = false;

    private ImageLoader mImageLoader;
    private NewsList mNewsList;
    private ListAdapter mListAdapter;
    private ListView mListView;
    private FrameLayout mFooterLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2_view);
        G.getInstance().mActivity = this;

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("NEWS");

        Button left_btn = (Button) findViewById(R.id.left_btn);
        left_btn.setVisibility(View.GONE);

        Button right_btn = (Button) findViewById(R.id.right_btn);
        right_btn.setBackgroundResource(R.drawable.selector_bt_title_bar_refresh);
        right_btn.setOnClickListener(this);

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(this);
        mListAdapter = new ListAdapter(R.layout.m2_view_cell);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // The loading footer is added before setAdapter. Older Android versions reject
        // addFooterView after an adapter is set.
        mListView.addFooterView(
            mInflater.inflate(R.layout.include_list_footer_loading, null)
        );
        mListView.setAdapter(mListAdapter);
        // The footer is inflated into the list, so the activity-level lookup finds its view once
        // it is attached.
        mFooterLoading = (FrameLayout) findViewById(R.id.footer_loading);

        mNewsList = new NewsList();
        mNewsList.news_list = new ArrayList<>();
        addNewsListItems(20, false);
    }

    private void addNewsListItems(int limit, boolean clean) {
        mLockList = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", "" + limit);
        // The offset is the number of items already held. For example, after one full page the
        // next request asks for offset 20.
        params.put("offset", "" + mNewsList.news_list.size());
        Webservice.requestObjectRemoteWeb(this, params,
                this, "/news/list", null, null, clean);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right_btn:
            // Ignored while a request is pending. Otherwise it empties the list and the row count
            // together before reloading page one.
            if (!mLockList) {
                mIsMoreItems = false;
                mNewsList.news_list.clear();
                mLoadedCount = 0;
                mListAdapter.notifyDataSetChanged();

                addNewsListItems(20, false);
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer sits at position mLoadedCount, so this guard ignores taps on it. For example,
        // with 20 rows the footer is position 20 and is skipped.
        if (mLoadedCount > position) {
            Intent intent;
            intent = new Intent("android.intent.action.VIEW", Uri.parse(mNewsList.news_list.get(position).link));
            startActivity(intent);
        }
    }

    @Override
    public void onReceiveCompleted(String api, Object response) {
        if (api.equals("/news/list")) {
            mLockList = false;
            if (mNewsList == null || mNewsList.news_list == null) {
                // no data
            } else {
                // The response is cast without a type check; a null or empty page is handled in
                // the else branch.
                NewsList mNewsListTemp = (NewsList) response;
                if (mNewsListTemp != null
                        && mNewsListTemp.news_list != null
                        && mNewsListTemp.news_list.size() > 0) {
                    mNewsList.news_list.addAll(mNewsListTemp.news_list);
                    mLoadedCount = mNewsList.news_list.size();
                    mListAdapter.notifyDataSetChanged();

                    // A short page is the last one. For example, 13 items hides the footer and
                    // stops paging, while exactly 20 allows one more request, which may come back
                    // empty.
                    if (mNewsListTemp.news_list.size() < 20) {
                        mIsMoreItems = false;
                        mFooterLoading.setVisibility(View.GONE);
                    } else {
                        mIsMoreItems = true;
                        mFooterLoading.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty or missing page ends paging and keeps the rows already loaded.
                    // The no-data footer appears only when no rows are held.
                    mIsMoreItems = false;
                    mLoadedCount = mNewsList.news_list.size();
                    mListAdapter.notifyDataSetChanged();

                    mFooterLoading.setVisibility(View.GONE);
                    TextView footer_no_data = (TextView) findViewById(R.id.footer_no_data);
                    if (mLoadedCount == 0) {
                        footer_no_data.setVisibility(View.VISIBLE);
                    }
                }
                L.v(TAG, "onReceiveCompleted: NewsList");
            }
        }
    }

    @Override
    public void onReceiveFailed(String api, int errcode, String msg) {
        // Runs for any endpoint. It hides the footer but leaves mIsMoreItems as it was, so a later
        // scroll to the bottom can retry.
        mLockList = false;
        mFooterLoading.setVisibility(View.GONE);
        L.e(TAG, "onReceiveFailed, errcode:" + errcode + ", " + msg);
    }

    // Loads the next page once the bottom item becomes visible.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (!mLockList) {
            // totalItemCount includes the footer. For example, with 20 rows plus the footer, first
            // visible 15 and 6 visible gives 21 >= 21, so the next page loads.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
            // The totalItemCount > 0 check skips the call the list makes before it has any rows.
            if (loadMore && totalItemCount > 0) {
                if (mIsMoreItems) {
                    addNewsListItems(20, false);
                } else {
                    // no more item.
                }
            }
        }
    }

     @Override
     public void onScrollStateChanged(AbsListView view, int scrollState) { }

     private class ListAdapter extends BaseAdapter {
        int mLayout;

        public ListAdapter(int aLayout) {
            mLayout = aLayout;
        }

        @Override
        public int getCount() {
            // Returns mLoadedCount rather than the list size, so rows appear only after a reply
            // updates this count.
            return mLoadedCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; onItemClick reads the news item from mNewsList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views reuse the ViewHolder stored in their tag, which avoids repeating
            // findViewById on every bind.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(Amenu2View.this);
                convertView = vi.inflate(mLayout, null);

                holder = new ViewHolder();
                holder.img_tag = (ImageView) convertView.findViewById(R.id.img_tag);
                holder.txt_subject = (TextView) convertView.findViewById(R.id.txt_subject);
                holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            mImageLoader.DisplayImage(mNewsList.news_list.get(position).icon_url,
                    holder.img_tag, 0);

            holder.txt_subject.setText(mNewsList.news_list.get(position).title);
            holder.txt_date.setText(mNewsList.news_list.get(position).subtitle);
            // Visibility is set on each bind because a recycled view may arrive in another state.
            holder.txt_date.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

     /**
      * Caches the three child views of one row layout.
      */
     private final class ViewHolder {
        ImageView img_tag;
        TextView txt_subject;
        TextView txt_date;
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
        case R.id.update:
            // Same reset as the refresh button: it is skipped while a request is pending.
            if (!mLockList) {
                mIsMoreItems = false;
                mNewsList.news_list.clear();
                mLoadedCount = 0;
                mListAdapter.notifyDataSetChanged();

                addNewsListItems(20, false);
            }
            break;
        default:
            bRet = super.onOptionsItemSelected(item);
            break;
        }
        return bRet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if (event.isLongPress()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back key is handled on key up. It selects tab 0 when G.getInstance().isLogon()
            // is true and tab 4 otherwise, and returns true so the activity is not finished.
            if (G.getInstance().isLogon()) {
                TabsActivity.forceSelected(0);
            } else {
                TabsActivity.forceSelected(4);
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.e(TAG, "onResume");

        // Calls TabsActivity.hindNewsBadge on every resume.
        TabsActivity.hindNewsBadge();

        // Reloads from offset 0 on each resume unless a request is pending. Just after onCreate,
        // its request keeps mLockList true, so this reload is skipped.
        if (!mLockList) {
            mIsMoreItems = false;
            mNewsList.news_list.clear();
            mLoadedCount = 0;
            mListAdapter.notifyDataSetChanged();

            addNewsListItems(20, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        L.e(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        // The list and loader references are released before the superclass teardown.
        mNewsList.news_list = null;
        mNewsList = null;
        mImageLoader = null;

        super.onDestroy();
        L.e(TAG, "onDestroy");
    }

}
