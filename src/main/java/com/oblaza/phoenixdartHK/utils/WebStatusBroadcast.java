/*
 * Listens for Wi-Fi state, connectivity and Wi-Fi network state broadcasts and mostly logs what it
 * sees through L. Each onReceive stores the delivered context and fetches fresh WifiManager and
 * ConnectivityManager handles into fields, which isNetworkConnected and requestAuthLogin then
 * depend on. Those two methods should therefore only run after at least one broadcast has arrived.
 * requestAuthLogin posts credentials to /auth/login with this receiver as the response listener,
 * and a successful reply is copied into G's session in onReceiveCompleted.
 */
package com.oblaza.phoenixdartHK.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis.Webservice;

import java.util.HashMap;
import java.util.Map;

public class WebStatusBroadcast extends BroadcastReceiver implements Webservice.OnApiResponseListener {
    public Context mContext;

    /**
     * Codes 0 to 4 describe Wi-Fi adapter states and codes 5 to 10 describe network link states,
     * so the two ranges never overlap and a single int can carry either kind.
     */
    public final static int WIFI_STATE_DISABLED		= 0x00000000; // 해당 상태는 기기가 사용자에게 선택 될수 있어요
    public final static int WIFI_STATE_DISABLING	= 0x00000001; // 해당 상태는 기기가 사용자에게 선택 될수 없어요(작업이 진행중)
    public final static int WIFI_STATE_ENABLED		= 0x00000002; // 해당 상태는 기기가 사용자에게 선택 될수 있어요
    public final static int WIFI_STATE_ENABLING		= 0x00000003; // 해당 상태는 기기가 사용자에게 선택 될수 없어요(작업이 진행중)
    public final static int WIFI_STATE_UNKNOWN		= 0x00000004; // 알수 없는 상태에요(사용할수 없어요)

    public final static int NETWORK_STATE_CONNECTED		= 0x00000005; // 해당 상태는 성공적으로 연결되었어요
    public final static int NETWORK_STATE_CONNECTING	        = 0x00000006; // 해당 상태는 기기가 현재 연결을 시도하고 있어요
    public final static int NETWORK_STATE_DISCONNECTED		= 0x00000007; // 해당 상태는 연결을 시도하지 않았어요
    public final static int NETWORK_STATE_DISCONNECTING		= 0x00000008; // 해당 상태는 연결을 끊은 무튼 시도를 하고 있어요
    public final static int NETWORK_STATE_SUSPENDED		= 0x00000009; // 해당 상태는 기기에서 비활성화 상태에요
    public final static int NETWORK_STATE_UNKNOWN		= 0x0000000a; // 해당 상태는 알수 없는 에러로 발생  했어요


    /**
     * Both managers stay null until the first onReceive assigns them from the broadcast's context.
     */
    private WifiManager m_WifiManager = null;
    private ConnectivityManager m_ConnManager = null;
    /**
     * Only one listener is held; a later set call replaces the earlier one and passing null clears
     * it.
     */
    private OnChangeNetworkStatusListener		m_OnChangeNetworkStatusListener = null;

    public interface OnChangeNetworkStatusListener
    {
        public abstract void OnChanged(int nStatus);
    }


    public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener)
    {
        m_OnChangeNetworkStatusListener = listener;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so the toast below and requestAuthLogin/onReceiveCompleted have a context to use.
        mContext = context;

        m_WifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        m_ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        L.v("DEBUG2", "onReceive");
        // Actions other than the three compared below get only the onReceive log line.
        String strAction = intent.getAction();

        if(strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            // Reads the adapter's current state from WifiManager rather than from the intent's
            // extras; every case only logs.
            switch(m_WifiManager.getWifiState())
            {
                case WifiManager.WIFI_STATE_DISABLING:
                    L.v("DEBUG2", "WIFI_STATE_DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    L.v("DEBUG2", "WIFI_STATE_DISABLED");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    L.v("DEBUG2", "WIFI_STATE_ENABLING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    L.v("DEBUG2", "WIFI_STATE_ENABLED");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    L.v("DEBUG2", "WIFI_STATE_UNKNOWN");
                    break;
            }
        }
        else if(strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            L.v("DEBUG", "ConnectivityManager.CONNECTIVITY_ACTION");

            NetworkInfo activeNetInfo = m_ConnManager.getActiveNetworkInfo();
            if(activeNetInfo == null ) {
                // 비행기 모드나 문제가 있을 경우
                L.v("DEBUG", "activeNetInfo: " + activeNetInfo);
                // Shown with this broadcast's context, so the user sees it even if no screen of
                // the app is in front.
                Toast.makeText(mContext, R.string.init_net_unstable, Toast.LENGTH_LONG).show();

            } else {
                m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if( activeNetInfo.isConnected() ) {
                    // An empty login_id only writes a log line here; no login request is sent from
                    // this branch.
                    if("".equals(G.getInstance().session.login_id)) {
                        L.v("DEBUG","로그인시도");
                    }
                    L.v("DEBUG", "activityNetInfo" + " ............. Connected.....!!!!");
                }
            }
        }
        else if(strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            // Checks the Wi-Fi network specifically; a missing or unavailable Wi-Fi entry returns
            // early, so no state is logged for it.
            NetworkInfo networkInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(networkInfo == null || networkInfo.isAvailable() == false)
                return;

            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                L.v("DEBUG2", "NETWORK_STATE_CONNECTED");
            } else if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                L.v("DEBUG2", "NETWORK_STATE_CONNECTING");
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                L.v("DEBUG2", "NETWORK_STATE_DISCONNECTED");
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
                L.v("DEBUG2", "NETWORK_STATE_DISCONNECTED");
            } else if (networkInfo.getState() == NetworkInfo.State.SUSPENDED) {
                L.v("DEBUG2", "NETWORK_STATE_SUSPENDED");
            } else if (networkInfo.getState() == NetworkInfo.State.UNKNOWN) {
                L.v("DEBUG2", "NETWORK_STATE_UNKNOWN");
            }
        }
    }


    /**
     * Returns true when any one of mobile, Wi-Fi or WiMAX reports connected, for example Wi-Fi
     * connected with mobile off gives true. It uses m_ConnManager, which is only set by onReceive.
     */
    public boolean isNetworkConnected(){

        NetworkInfo cellular;
        NetworkInfo WiFi;
        NetworkInfo WiMAX;

        // Cellular
        cellular = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wifi
        WiFi = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // WiMax
        WiMAX = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // a network type the device lacks comes back as null
        if (! ((cellular != null && cellular.isConnected())
                || (WiFi != null && WiFi.isConnected())
                || (WiMAX != null && WiMAX.isConnected())))
            return false;

        else
            return true;
    }

    /**
     * Builds the form fields login_id, password and push_type "gcm", adds device_token only when
     * reg_id is non-empty, and sends them to /auth/login with this object as listener, so the
     * reply comes back through onReceiveCompleted under that same path.
     */
    private void requestAuthLogin(String id, String passwd) {

        L.v("DEBUG", "재로그인..자동로그인 ");
        Map<String, String> params = new HashMap<String, String>();
        // The password is masked in the log while the id is written as given.
        L.v("DEBUG", "passwd: ***");
        L.v("DEBUG", "id: " + id);
        params.put("login_id", id);
        params.put("password", passwd);
        params.put("push_type", "gcm");
        if (G.getInstance().reg_id != null && G.getInstance().reg_id.length() > 0) {
            params.put("device_token",G.getInstance().reg_id);
            L.v("DEBUG", "reg_id sent: " + G.getInstance().reg_id);
        } else {
            L.e("DEBUG","reg_id lost");
        }
        Webservice.requestObjectRemoteWeb(mContext, params, this, "/auth/login", null, null, false);
    }

    /**
     * Only the /auth/login reply is handled; its data is cast to Session, so any other payload
     * type there would throw ClassCastException.
     */
    @Override
    public void onReceiveCompleted(String strApi, Object data) {
        // login 성공시 토큰 복사
        if(strApi.equals("/auth/login")) {
            L.v("DEBUG", "sessionClear");
            G.getInstance().sessionCopy(mContext, (Session) data);
            L.v("DEBUG", "sessionCopy");
        }

    }

    /**
     * Failures are ignored, so the existing session in G stays as it was.
     */
    @Override
    public void onReceiveFailed(String strApi, int code, String error) {

    }
}
