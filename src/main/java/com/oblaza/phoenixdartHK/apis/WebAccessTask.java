/*
 * Runs one web-service call on whichever thread executes it and hands the outcome back through the
 * Handler it was given. run builds the URL, then puts the parameters either into the query string
 * or into a multipart body, depending on the shared Webservice.mIsPOST flag. It can show a wait
 * dialog, executes the request with Apache HttpClient and then branches on the HTTP status code.
 * On success the body is parsed with Gson into a type chosen by matching the api path, and a
 * completion runnable carrying that object is posted, so the listener runs on the handler's
 * thread. Error statuses and caught exceptions go to Webservice.reportFault with a numeric code
 * instead, and the finally block posts the dialog dismissal when a dialog was requested.
 */
package com.oblaza.phoenixdartHK.apis;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance describes exactly one call: every field is final and set only in the constructor,
 * so run can be executed on a worker thread without further setup. Results, faults and dialog
 * changes never touch the UI directly from here; they are posted as Runnables, apart from the
 * /auth/login result, which goes through an Activity's runOnUiThread.
 */
class WebAccessTask implements Runnable {
        /**
         * Serves two roles. It is the path appended to Webservice.API_HOST, and it is the key that
         * the success branch compares by exact string equality to pick the Gson target type and
         * the completion runnable. A path that matches no branch still gets a request, but no
         * result is delivered.
         */
        private final String api;
        /**
         * Raw map whose keys and values are cast to String while the request is built. A
         * non-String entry throws ClassCastException, which the generic Exception catches turn
         * into fault 14 in GET mode or fault 16 in POST mode. The map must be non-null, because
         * run iterates it in both modes.
         */
        private final Map params;
        private final Context context;
        /**
         * Every completion runnable, every dialog show and dismiss, and every reportFault call
         * receives this handler, so the listener is called on the thread that owns the handler's
         * Looper rather than on the thread running this task.
         */
        private final Handler handler;
        private final Webservice.OnApiResponseListener listener;
        /**
         * Used only in POST mode, and only when fileType is non-null and non-empty as well; in GET
         * mode the file is never sent.
         */
        private final File file;
        private final String fileType;
        /**
         * When true, a wait dialog is posted before the network call and a dismissal is posted
         * from the finally block; when false, neither is posted.
         */
        private final boolean isProcessDialog;

        /**
         * Only stores its arguments. mFileType becomes fileType and isProcessDialog0 becomes
         * isProcessDialog, and nothing is validated until run uses the values.
         */
        WebAccessTask(final String api, final Map params, final Context context, final Handler handler, final Webservice.OnApiResponseListener listener, final File file, final String mFileType, final boolean isProcessDialog0) {
            this.api = api;
            this.params = params;
            this.context = context;
            this.handler = handler;
            this.listener = listener;
            this.file = file;
            this.fileType = mFileType;
            this.isProcessDialog = isProcessDialog0;
        }

        /**
         * Steps run in a fixed order: build the URL, attach the parameters, optionally show the
         * dialog, execute the request, dispatch on the status, and finally dismiss the dialog.
         * Failures while the parameters are attached return before the dialog is shown, so those
         * paths have nothing to dismiss.
         */
        public void run() {
            L.v( "DEBUG", "<mWebAccessThread 웹서비스 스레드.......> api: " + api );
            String url = null;
            MultipartEntity mpEntity = null;
            // The profile-image API is the only call whose base URL is not prefixed with API_HOST.
            // The api string itself is used as the whole base, and it carries the login id and
            // password as query parameters instead of device_type and client_version.
            if ( api.equals( Webservice.API_CARD_PROFILE_IMG ) ) {
                // Both values come from the global G singleton and pass through Uri.encode, so
                // characters such as spaces or ampersands cannot split the query string. Any
                // further GET parameters are appended after them with "&".
                url = api+"?id="+Uri.encode(G.getInstance().session.login_id)+"&password="+Uri.encode(G.getInstance().login_pswd);
                // The regex replaces everything from "password=" up to the next "&" or the end of
                // the string. For example, "?id=u&password=p1&x=1" is logged as
                // "?id=u&password=***&x=1", so the password never reaches the log.
                L.v( "KCC", "url : " + url.replaceAll( "password=[^&]*", "password=***" ) );
            }
            else {
                // Every other call gets the same two fixed parameters. For api "/cards/list" the
                // base is API_HOST + "/cards/list?device_type=android&client_version=" +
                // APP_VERSION, and because a "?" is already present, every later parameter can
                // simply be appended with "&".
                url = Webservice.API_HOST + api + "?device_type=android&client_version="+ G.getInstance().APP_VERSION;
            }

            // The GET/POST choice comes from a static flag on Webservice, not from this task. It
            // is read again before the request is executed, and both reads must agree for the
            // request to match what was built here.
            if ( Webservice.mIsPOST == false ) {
                // In GET mode each entry is appended as "&key=value". Only the value goes through
                // URLEncoder with UTF-8, so a value of "a b" becomes "a+b", while the key is
                // inserted unchanged.
                final Iterator iterator = this.params.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry entry = (Map.Entry)iterator.next();
                    try {
                        url = url + "&" + (String) entry.getKey() + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");
                        continue;
                    }
                    catch ( UnsupportedEncodingException e ) {
                        L.e( Webservice.TAG, "UnsupportedEncodingException: " + e.getMessage() );
                        Webservice.reportFault( this.context, this.handler, this.listener, this.api, 14, "Parse error return: UnsupportedEncodingException" );
                        return;
                    }
                    catch ( Exception e ) {
                        L.e( Webservice.TAG, "Exception: " + e.getMessage() );
                        Webservice.reportFault( this.context, this.handler, this.listener, this.api, 14, "Parse error return: Exception" );
                        return;
                    }
                }

                // The logged URL is already complete, including every parameter, with the password
                // value masked by the same pattern as above.
                L.v( Webservice.TAG, "GetURL: " + url.replaceAll( "password=[^&]*", "password=***" ) );
            }
            else {
                // In POST mode the query string stays as built above (only the fixed parameters),
                // and each map entry becomes a separate multipart form part instead.
                mpEntity = new MultipartEntity();
                try {
                    for ( Iterator iterator = this.params.entrySet().iterator(); iterator.hasNext(); ) {
                        final Map.Entry entry = (Map.Entry)iterator.next();
                        // Each value is wrapped as a text/plain part with an explicit UTF-8
                        // charset, so non-ASCII text is not sent in the platform default encoding.
                        mpEntity.addPart((String)entry.getKey(), new StringBody((String)entry.getValue(), "text/plain", Charset.forName("UTF-8")));
                    }

                    // The single "&" operators evaluate all three checks. A null fileType still
                    // does not throw, because "".equals(null) is false, and the file is attached
                    // only when the file is non-null and fileType is non-null and non-empty.
                    if ( this.file != null & this.fileType != null & !"".equals(this.fileType)  ) {
                        ContentBody cbFile = null;
                        // The MIME type is picked from the exact lowercase strings "png" and
                        // "gif". Any other non-empty value, including "PNG" or "jpg", is labelled
                        // image/jpeg.
                        if (fileType.equals("png")) {
                            cbFile = new FileBody(this.file, "image/png");
                        }
                        else if ( fileType.equals("gif") ) {
                            cbFile = new FileBody(this.file, "image/gif");
                        }
                        else {
                            cbFile = new FileBody(this.file, "image/jpeg");
                        }

                        // The form field name depends on the endpoint: the profile-image API
                        // expects the file under "imgfile", and every other upload puts it under
                        // "photo".
                        if ( api.equals( Webservice.API_CARD_PROFILE_IMG ) ) {
                            mpEntity.addPart("imgfile", cbFile);
                            L.v( "KCC", "파일있어!" );
                        }
                        else {
                            mpEntity.addPart("photo", cbFile);
                        }
                    }
                    // Only the base URL is logged in POST mode, because the parameters travel in
                    // the multipart body and are not part of the URL.
                    L.v(Webservice.TAG, "PostURL: " + url.replaceAll( "password=[^&]*", "password=***" ));
                }
                catch ( UnsupportedEncodingException e ) {
                    L.e(Webservice.TAG, "UnsupportedEncodingException: " + e.getMessage());
                    Webservice.reportFault(this.context, this.handler, this.listener, this.api, 15, "Parse error return: UnsupportedEncodingException");
                    return;
                }
                catch ( Exception e ) {
                    L.e(Webservice.TAG, "Exception: " + e.getMessage());
                    Webservice.reportFault(this.context, this.handler, this.listener, this.api, 16, "Parse error return: Exception");
                    return;
                }
            }

            // The show request is posted before the blocking network call, so the dialog appears
            // on the handler's thread while this thread waits for the response.
            if (this.isProcessDialog) {
                this.handler.post(new ShowWaitDialogRunnable(this, context));
            }

            // The same Webservice.NET_TIMEOUT value limits both how long the connection may take
            // to open and how long a read may wait for data. A timeout surfaces as an IOException
            // and is reported as fault 9.
            final HttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, Webservice.NET_TIMEOUT);
            HttpConnectionParams.setSoTimeout(myParams, Webservice.NET_TIMEOUT);
            // A new client is created for each call and shares no connections or cookies with
            // other tasks.
            final DefaultHttpClient httpClient = new DefaultHttpClient(myParams);
            final Gson gson = new Gson();
            try {
                HttpResponse httpResponse = null;
                HttpGet httpGet = null;
                // Re-reads the static flag: when it is false the URL built above already carries
                // every parameter; when it is true, mpEntity holds them.
                if ( Webservice.mIsPOST == false ) {
                    httpGet = new HttpGet();
                    // URI parsing can throw URISyntaxException, reported as fault 7. Parameter
                    // keys are appended without encoding, so a key containing a space, for
                    // example, ends up here.
                    httpGet.setURI( new URI( url ) );
                    httpResponse = httpClient.execute( httpGet );
                }
                else {
                    final HttpPost httpPost = new HttpPost();
                    httpPost.setURI(new URI(url));
                    httpPost.setEntity(mpEntity);
                    httpResponse = httpClient.execute(httpPost);
                }
                int statusCode = 0;
                String response = null;
                String resBody = null;
                _Request gsonResult0 = null;
                // Only the numeric status decides which branch handles the response. Headers and
                // content type are not consulted.
                statusCode = httpResponse.getStatusLine().getStatusCode();
                String errorBody = null;
                // Every case ends in a break, so no case falls through. Each break inside the
                // nested if blocks of the success case also leaves the whole switch, not just the
                // if.
                switch ( statusCode )
                {
                    case Webservice.HTTP_STATUS_OK:
                        // The body is read into one string before the path is matched. For every
                        // parsed branch this string is the only input to Gson or JSONObject.
                        response = EntityUtils.toString( httpResponse.getEntity() );
                        {
                            L.v(Webservice.TAG, this.api + ": " + response);
                            // The success branch is a chain of exact path comparisons. The first
                            // match parses the body, posts one runnable and breaks, so at most one
                            // callback is posted per call.
                            if (this.api.equals("/version/latest")) {
                                VersionLatest gsonResult = gson.fromJson(response, VersionLatest.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/auth/login")) {
                                // Login parses into the same Session type as /session, but its
                                // result is delivered by casting Webservice.mcontext to Activity
                                // and calling runOnUiThread, not through this.handler. The two
                                // instanceof checks below only write log lines and do not guard
                                // that cast.
                                Session sessionResult = gson.fromJson(response, Session.class);

                                if ( Webservice.mcontext instanceof Activity ) {
                                    L.v( "DEBUG1", "mcontext = Activity" );
                                }
                                if ( G.getInstance().mActivity instanceof Activity ) {
                                    L.v( "DEBUG1", "G.getInstance().mActivity = Activity" );
                                }

                                ((Activity)Webservice.mcontext).runOnUiThread(new ObjectCompletedRunnable(this, listener, api, sessionResult));

                                break;
                            }
                            // Many endpoints, from here through /blocks/restore, share
                            // ObjectCompletedRunnable, which carries the parsed object with the
                            // api string so the listener can tell the calls apart. The other
                            // endpoints use runnables named after their result type.
                            if (api.equals("/auth/logout")) {
                                AuthLogout gsonResult = gson.fromJson(response, AuthLogout.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // Same Session type as /auth/login, but delivered through
                            // SessionCompletedRunnable on this.handler.
                            if (api.equals("/session")) {
                                Session gsonResult = gson.fromJson(response, Session.class);
                                this.handler.post(new SessionCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/cards/list")) {
                                CardsList gsonResult = gson.fromJson(response, CardsList.class);
                                this.handler.post(new CardsListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/cards/show")) {
                                CardsShow gsonResult = gson.fromJson(response, CardsShow.class);
                                this.handler.post(new CardsShowCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/cards/primary")) {
                                CardsPrimary gsonResult = gson.fromJson(response, CardsPrimary.class);
                                // Unlike most branches, CardsPrimaryCallback is built without this
                                // task as its first argument, only listener, api and the result.
                                this.handler.post(new CardsPrimaryCallback(listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/cards/update")) {
                                CardsUpdate gsonResult = gson.fromJson(response, CardsUpdate.class);
                                this.handler.post(new CardsUpdateCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/cards/destroy")) {
                                CardsDestroy gsonResult = gson.fromJson(response, CardsDestroy.class);
                                this.handler.post(new CardsDestroyCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (api.equals("/profile/create")) {
                                ProfileCreate gsonResult = gson.fromJson(response, ProfileCreate.class);
                                this.handler.post(new ProfileCreateCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // The profile-image upload response is read with org.json instead of
                            // Gson, and only its "result" field is passed on, as a String.
                            if (this.api.equals(Webservice.API_CARD_PROFILE_IMG)) {
                                String gsonRObject = "";
                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    gsonRObject = (String) jObj.get("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                final String gsonResult = gsonRObject;
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/profile/update")) {
                                ProfileUpdate gsonResult = gson.fromJson(response, ProfileUpdate.class);
                                this.handler.post(new ProfileUpdateCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/profile/mine")) {
                                ProfileMine gsonResult = gson.fromJson(response, ProfileMine.class);
                                this.handler.post(new ProfileMineCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // This endpoint's response is parsed into ProfileDefault, a type whose
                            // name differs from the path.
                            if (this.api.equals("/profile/phoenix_member")) {
                                ProfileDefault gsonResult = gson.fromJson(response, ProfileDefault.class);
                                this.handler.post(new ProfileDefaultCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/profile/show")) {
                                ProfileShow gsonResult = gson.fromJson(response, ProfileShow.class);
                                this.handler.post(new ProfileShowCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/profile/photo/destroy")) {
                                ProfilePhotoDestroy gsonResult = gson.fromJson(response, ProfilePhotoDestroy.class);
                                this.handler.post(new ProfilePhotoDestroyCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friends/list")) {
                                FriendsList gsonResult = gson.fromJson(response, FriendsList.class);
                                this.handler.post(new FriendsListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friends/players")) {
                                FriendsPlayers gsonResult = gson.fromJson(response, FriendsPlayers.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friends/search")) {
                                FriendsSearch gsonResult = gson.fromJson(response, FriendsSearch.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friends/destroy")) {
                                FriendsDestroy gsonResult = gson.fromJson(response, FriendsDestroy.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/list")) {
                                FriendRequestsList gsonResult = gson.fromJson(response, FriendRequestsList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/create")) {
                                FriendRequestsCreate gsonResult = gson.fromJson(response, FriendRequestsCreate.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/destroy")) {
                                FriendRequestsDestroy gsonResult = gson.fromJson(response, FriendRequestsDestroy.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/accept")) {
                                FriendRequestsAccept gsonResult = gson.fromJson(response, FriendRequestsAccept.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/deny")) {
                                FriendRequestsDeny gsonResult = gson.fromJson(response, FriendRequestsDeny.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/friend_requests/block")) {
                                FriendRequestsBlock gsonResult = gson.fromJson(response, FriendRequestsBlock.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/recommendations/list")) {
                                RecommendationsList gsonResult = gson.fromJson(response, RecommendationsList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/groups/create")) {
                                GroupsCreate gsonResult = gson.fromJson(response, GroupsCreate.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // A successful response for this path posts nothing, so the listener
                            // gets no callback; a non-success status still reaches the error cases
                            // below.
                            if (this.api.equals("/groups/create/by-channel")) {
                                break;
                            }
                            if (this.api.equals("/groups/list")) {
                                GroupsList gsonResult = gson.fromJson(response, GroupsList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/groups/show")) {
                                GroupsShow gsonResult = gson.fromJson(response, GroupsShow.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/groups/update")) {
                                GroupsUpdate gsonResult = gson.fromJson(response, GroupsUpdate.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/groups/leave")) {
                                GroupsLeave gsonResult = gson.fromJson(response, GroupsLeave.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/groups/delete")) {
                                GroupsDelete gsonResult = gson.fromJson(response, GroupsDelete.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/group_requests/list")) {
                                GroupRequestsList gsonResult = gson.fromJson(response, GroupRequestsList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // A success here posts nothing, while an unmatched status (the default
                            // case) posts an empty GroupRequestsCreate. The listener therefore
                            // gets a callback only on failure for this path.
                            if (this.api.equals("/group_requests/create")) {
                                break;
                            }
                            if (this.api.equals("/group_requests/destroy")) {
                                GroupRequestsDestroy gsonResult = gson.fromJson(response, GroupRequestsDestroy.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/group_requests/accept")) {
                                GroupRequestsAccept gsonResult = gson.fromJson(response, GroupRequestsAccept.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/group_requests/deny")) {
                                GroupRequestsDeny gsonResult = gson.fromJson(response, GroupRequestsDeny.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/group_requests/block")) {
                                GroupRequestsBlock gsonResult = gson.fromJson(response, GroupRequestsBlock.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/messages/list")) {
                                MessagesList gsonResult = gson.fromJson(response, MessagesList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/messages/create")) {
                                // The created message is parsed directly into _Message and does
                                // not use a wrapper type named after the endpoint.
                                _Message gsonResult = gson.fromJson(response, _Message.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/channels/list")) {
                                ChannelsList gsonResult = gson.fromJson(response, ChannelsList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/channels/show")) {
                                ChannelsShow gsonResult = gson.fromJson(response, ChannelsShow.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/channels/leave")) {
                                ChannelsLeave gsonResult = gson.fromJson(response, ChannelsLeave.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/blocks/list")) {
                                BlocksList gsonResult = gson.fromJson(response, BlocksList.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/blocks/create")) {
                                BlocksCreate gsonResult = gson.fromJson(response, BlocksCreate.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/blocks/destroy")) {
                                BlocksDestroy gsonResult = gson.fromJson(response, BlocksDestroy.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/blocks/restore")) {
                                BlocksRestore gsonResult = gson.fromJson(response, BlocksRestore.class);
                                this.handler.post(new ObjectCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // The three record and award endpoints all parse into GameData and use
                            // the same runnable, so the api string is the only thing that tells
                            // them apart at the listener.
                            if (this.api.equals("/record/today")) {
                                GameData gsonResult = gson.fromJson(response, GameData.class);
                                this.handler.post(new GameDataCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/record/stats")) {
                                GameData gsonResult = gson.fromJson(response, GameData.class);
                                this.handler.post(new GameDataCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/award/today")) {
                                GameData gsonResult = gson.fromJson(response, GameData.class);
                                this.handler.post(new GameDataCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/notifications/count")) {
                                NotificationsCount gsonResult = gson.fromJson(response, NotificationsCount.class);
                                this.handler.post(new NotificationsCountCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/planet/stat")) {
                                PlanetStat gsonResult = gson.fromJson(response, PlanetStat.class);
                                this.handler.post(new PlanetStatCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/coin/stat")) {
                                CoinStat gsonResult = gson.fromJson(response, CoinStat.class);
                                this.handler.post(new CoinStatCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/playnavi/shop")) {
                                PlaynaviShop gsonResult = gson.fromJson(response, PlaynaviShop.class);
                                this.handler.post(new PlaynaviShopCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/playnavi/club")) {
                                PlaynaviClub gsonResult = gson.fromJson(response, PlaynaviClub.class);
                                this.handler.post(new PlaynaviClubCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/playnavi/friend")) {
                                PlaynaviFriend gsonResult = gson.fromJson(response, PlaynaviFriend.class);
                                this.handler.post(new PlaynaviFriendCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/area/list")) {
                                AreaList gsonResult = gson.fromJson(response, AreaList.class);
                                this.handler.post(new AreaListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/subway/areas/list")) {
                                SubwayAreasList gsonResult = gson.fromJson(response, SubwayAreasList.class);
                                this.handler.post(new SubwayAreasListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/subway/lines/list")) {
                                SubwayLinesList gsonResult = gson.fromJson(response, SubwayLinesList.class);
                                this.handler.post(new SubwayLinesListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/subway/stations/list")) {
                                SubwayStationsList gsonResult = gson.fromJson(response, SubwayStationsList.class);
                                this.handler.post(new SubwayStationsListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/subway/stations/search")) {
                                SubwayStationsSearch gsonResult = gson.fromJson(response, SubwayStationsSearch.class);
                                this.handler.post(new SubwayStationsSearchCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/shops/list/by-keyword")) {
                                ShopsListByKeyword gsonResult = gson.fromJson(response, ShopsListByKeyword.class);
                                this.handler.post(new ShopsListByKeywordCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/shops/list/by-location")) {
                                ShopsListByLocation gsonResult = gson.fromJson(response, ShopsListByLocation.class);
                                this.handler.post(new ShopsListByLocationCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/shops/list/by-area")) {
                                ShopsListByArea gsonResult = gson.fromJson(response, ShopsListByArea.class);
                                // This runnable receives the request params map where every other
                                // branch passes the api string, so the listener sees the original
                                // query parameters rather than the path.
                                this.handler.post(new ShopsListByAreaCompletedRunnable(this, listener, params, gsonResult));
                                break;
                            }
                            if (this.api.equals("/shops/show")) {
                                // The shop detail is parsed straight into _Shop.
                                _Shop gsonResult = gson.fromJson(response, _Shop.class);
                                this.handler.post(new ShopsShowCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/clubs/show")) {
                                ClubsShow gsonResult = gson.fromJson(response, ClubsShow.class);
                                this.handler.post(new ClubsShowCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/news/list")) {
                                NewsList gsonResult = gson.fromJson(response, NewsList.class);
                                this.handler.post(new NewsListCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/settings")) {
                                Settings gsonResult = gson.fromJson(response, Settings.class);
                                this.handler.post(new SettingsCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/settings/update")) {
                                // /settings and /settings/update both parse into Settings but use
                                // different runnables, so each reaches the listener through its
                                // own class.
                                Settings gsonResult = gson.fromJson(response, Settings.class);
                                this.handler.post(new SettingsUpdateCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/legal/privacy")) {
                                LegalPrivacy gsonResult = gson.fromJson(response, LegalPrivacy.class);
                                this.handler.post(new LegalPrivacyCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/legal/tos")) {
                                LegalTos gsonResult = gson.fromJson(response, LegalTos.class);
                                this.handler.post(new LegalTosCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/legal/talk/tos")) {
                                LegalTalkTos gsonResult = gson.fromJson(response, LegalTalkTos.class);
                                this.handler.post(new LegalTalkTosCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // Token updates post nothing on success; only failures reach the
                            // listener, through reportFault.
                            if (this.api.equals("/tokens/update")) {
                                break;
                            }
                            if (this.api.equals("/friends/check")) {
                                FriendsCheck gsonResult = gson.fromJson(response, FriendsCheck.class);
                                this.handler.post(new FriendsCheckCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/home/stat")) {
                                HomeStat gsonResult = gson.fromJson(response, HomeStat.class);
                                this.handler.post(new HomeStatCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/recommendations/destroy")) {
                                RecommendationsDestroy gsonResult = gson.fromJson(response, RecommendationsDestroy.class);
                                this.handler.post(new RecommendationsDestroyCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/etc/address")) {
                                EtcAddress gsonResult = gson.fromJson(response, EtcAddress.class);
                                this.handler.post(new EtcAddressCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            if (this.api.equals("/banner/stat")) {
                                // The body of this endpoint is a top-level JSON array, so it is
                                // parsed into BannerStat[] rather than a single object.
                                BannerStat[] gsonResult = gson.fromJson(response, BannerStat[].class);
                                this.handler.post(new BannerStatCompletedRunnable(this, listener, api, gsonResult));
                                break;
                            }
                            // A success for a path that matched nothing above ends here: no result
                            // is posted and no fault is reported.
                            break;
                        }
                    // An unauthorized status always ends in fault code 2, built from the message
                    // field of the server's error body.
                    case Webservice.HTTP_STATUS_UNAUTHORIZED:
                        L.v( "DEBUG1", "HTTP_STATUS_UNAUTHORIZED" );
                        // The session is cleared only while G reports a logged-on user, so
                        // repeated unauthorized responses after logout do not clear it again or
                        // post another session-broken notice.
                        if ( true == G.getInstance().isLogon() ) {
                            L.v( "DEBUG1", "HTTP_STATUS_UNAUTHORIZED" );
                            G.getInstance().sessionClear(this.context);
                            // The selected menu is read on this worker thread before the post, so
                            // SessionBrokenRunnable receives the value as it was when the response
                            // arrived, even if the selection changes before the runnable runs.
                            final int last_menu_selected = G.getInstance().selectedMenu;
                            this.handler.post(new SessionBrokenRunnable(this, api, last_menu_selected, context));
                        }

                        // The body is parsed for its message whether or not the session was
                        // cleared. The session-broken notice and the fault are two separate posts,
                        // and they run in the order posted.
                        resBody = EntityUtils.toString( httpResponse.getEntity() );
                        _Request request = gson.fromJson( resBody, _Request.class );
                        Webservice.reportFault( this.context, this.handler, this.listener, this.api, 2, request.message );
                        break;
                    // A not-acceptable status is reported as fault 3, but the message source
                    // depends on the path. /cards/update always gets a fixed illegal-character
                    // string, four paths pass the server's message through, and all others get a
                    // generic invalid-request string.
                    case Webservice.HTTP_STATUS_NOT_ACCEPTABLE:
                        resBody = EntityUtils.toString( httpResponse.getEntity() );
                        L.e(Webservice.TAG, "HTTP_STATUS_NOT_ACCEPTABLE: " + resBody);
                        if (this.api.equals("/cards/update")) {
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, this.context.getString(R.string.err_msg_illegal_character));
                        }
                        else if (this.api.equals("/groups/update")) {
                            // /groups/update, /messages/list, /messages/create and /auth/login all
                            // parse the body as _Request and show its message field to the
                            // listener.
                            gsonResult0 = gson.fromJson(resBody, _Request.class);
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, gsonResult0.message);
                        }
                        else if (this.api.equals("/messages/list")) {
                            gsonResult0 = gson.fromJson(resBody, _Request.class);
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, gsonResult0.message);
                        }
                        else if (this.api.equals("/messages/create")) {
                            gsonResult0 = gson.fromJson(resBody, _Request.class);
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, gsonResult0.message);
                        }
                        else if (this.api.equals("/auth/login")) {
                            gsonResult0 = gson.fromJson(resBody, _Request.class);
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, gsonResult0.message);
                        }
                        else {
                            Webservice.reportFault(this.context, this.handler, this.listener, this.api, 3, this.context.getString(R.string.err_msg_invalid_request));
                        }

                        break;
                    // For three paths a missing resource is an expected answer and is delivered as
                    // a normal callback without a fault. For every other path it becomes fault 2
                    // with a localized not-exist message.
                    case Webservice.HTTP_STATUS_NOT_FOUND:
                        if ( api.equals( "/profile/mine" ) ) {
                            ProfileMine gsonResult = new ProfileMine();
                            // member_id -1 marks "no profile yet". The default case below uses -2
                            // for other errors, so the listener can tell the two apart by this
                            // field alone.
                            gsonResult.member_id = -1;
                            this.handler.post(new ProfileMineCallback(listener, api, gsonResult));
                        }
                        else if (api.equals("/cards/primary")) {
                            // These not-found runnables carry no parsed object, only listener and
                            // api, and the response body is never read.
                            handler.post(new CardsPrimaryNotFoundRunnable(this, listener, api));
                        }
                        else if (api.equals("/profile/phoenix_member")) {
                            handler.post(new ProfileDefaultNotFoundRunnable(this, listener, api));
                        }
                        else {
                            // The body of an unexpected not-found response is read only to log it;
                            // the listener gets the fixed localized message instead of the server
                            // text.
                            final String resBodyNE = EntityUtils.toString( httpResponse.getEntity() );
                            L.e( Webservice.TAG, "HTTP_STATUS_NOT_FOUND: " + resBodyNE );
                            Webservice.reportFault( this.context, this.handler, this.listener, this.api, 2, this.context.getString(R.string.err_msg_not_exist) );
                        }
                        break;
                // A server error logs the body and gives the listener fault 4 with a localized
                // message, whatever the server returned.
                case Webservice.HTTP_STATUS_INERTNAL_SERVER_ERROR:

                    errorBody = EntityUtils.toString( httpResponse.getEntity() );
                    L.e( Webservice.TAG, "HTTP_STATUS_INERTNAL_SERVER_ERROR: " + errorBody );
                    Webservice.reportFault( this.context, this.handler, this.listener, this.api, 4, this.context.getString(R.string.err_msg_server_internal) );
                    break;
                    // Any status not handled above, including other 2xx, 3xx and 4xx codes, lands
                    // here. Two paths get a synthesized result object; all others get fault 5.
                    default:
                        if ( api.equals( "/profile/mine" ) ) {
                            ProfileMine gsonResult = new ProfileMine();
                            // member_id -2 marks a profile lookup that failed for a reason other
                            // than not found, delivered through ProfileMineErrorRunnable rather
                            // than as a fault.
                            gsonResult.member_id = -2;
                            this.handler.post(new ProfileMineErrorRunnable(this, listener, api, gsonResult));
                        }
                        else if (api.equals("/group_requests/create")) {
                            GroupRequestsCreate gsonResult = new GroupRequestsCreate();
                            // An unmatched status for this path is delivered as a freshly
                            // constructed GroupRequestsCreate through the callback, the same kind
                            // of object a listener would expect on success, and no fault is
                            // reported.
                            handler.post(new GroupRequestsCreateCallback(listener, api, gsonResult));
                        }
                        else {
                            // The status code itself is not part of the fault; only the response
                            // body is logged, and the listener sees the fixed text "HTTP status
                            // error: unknown" with code 5.
                            final String resBodyE = EntityUtils.toString(httpResponse.getEntity());
                            L.e( Webservice.TAG, "HTTP status error code: " + resBodyE );
                            Webservice.reportFault( this.context, this.handler, this.listener, this.api, 5, "HTTP status error: unknown" );
                            break;
                        }

                }

            }
            catch ( UnsupportedEncodingException e ) {
                // Java requires subclass catches first: UnsupportedEncodingException and
                // ClientProtocolException both extend IOException, so they must appear before the
                // IOException clause to receive their own codes 6 and 8.
                L.e( Webservice.TAG, "UnsupportedEncodingException: " + e.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 6, "Response error return: UnsupportedEncodingException" );
                return;
            }
            catch ( URISyntaxException e ) {
                L.e( Webservice.TAG, "URISyntaxException: " + e.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 7, "Response error return: URISyntaxException" );
                return;
            }
            catch ( ClientProtocolException e ) {
                // ClientProtocolException comes from HttpClient.execute when the exchange breaks
                // HTTP protocol rules, and is reported as code 8 with a fixed English message.
                L.e( Webservice.TAG, "ClientProtocolException: " + e.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 8, "Response error return: ClientProtocolException" );
                return;
            }
            catch ( IOException e ) {
                // Any remaining I/O failure, such as a refused connection, a timeout or a failure
                // while reading the body, is shown to the listener with the localized
                // connection-timeout message and code 9.
                L.e( Webservice.TAG, "IOException: " + e.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 9, this.context.getString(R.string.err_msg_connection_timeout) );
                return;
            }
            catch ( IllegalStateException e ) {
                // For /auth/login an IllegalStateException is only logged, so the login listener
                // gets neither a result nor a fault. Every other path gets fault 10.
                L.e( Webservice.TAG, "IllegalStateException: " + e.getMessage() );
                if ( !api.equals( "/auth/login" ) ) {
                    Webservice.reportFault( this.context, this.handler, this.listener, this.api, 10, "Response error return: IllegalStateException" );
                }
                return;
            }
            catch (JsonSyntaxException e2) {
                // Gson parse failures from the success branch end up here, so a malformed body
                // gives the listener fault 11 (syntax) or 12 (I/O) instead of any result object.
                L.e( Webservice.TAG, "JsonSyntaxException: " + e2.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 11, "Response error return: JsonSyntaxException" );
                return;
            }
            catch (JsonIOException e2) {
                L.e( Webservice.TAG, "JsonIOException: " + e2.getMessage() );
                Webservice.reportFault( this.context, this.handler, this.listener, this.api, 12, "Response error return: JsonIOException" );
                return;
            }
            finally {
                // Runs after both normal completion and every catch-and-return above. The
                // dismissal is queued behind the callbacks already posted to the same handler, so
                // the listener code runs before the dialog closes.
                if ( this.isProcessDialog ) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            // mPd is the dialog held statically on Webservice. The null check
                            // covers a dialog that was never created, for example when the show
                            // runnable did not create it.
                            if (Webservice.mPd != null) Webservice.mPd.dismiss();
                        }
                    });
                }

            }

        }
    }
