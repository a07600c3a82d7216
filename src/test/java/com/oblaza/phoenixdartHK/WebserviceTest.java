package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;

import com.oblaza.phoenixdartHK.apis.Webservice;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

/** Requests through WebAccessTask: an address where nothing listens ends in onReceiveFailed. */
public class WebserviceTest extends AppTestBase {
	private String failedApi;
	private int failedCode;

	@After
	public void serverBack() {
		StandInServer.start();
	}

	@Test
	public void aRequestToAnAddressWhereNothingListensFails() {
		StartView activity = Robolectric.buildActivity(StartView.class).get();
		// Stopping the server before the request is what makes the connection fail.
		StandInServer.stop();

		Webservice.requestObjectRemoteWeb(activity, new HashMap<String, String>(), new Webservice.OnApiResponseListener() {
			public void onReceiveCompleted(String api, Object res) {
				// Any completion fails the test outright.
				throw new AssertionError("completed " + api);
			}

			public void onReceiveFailed(String api, int errCode, String errMsg) {
				failedApi = api;
				failedCode = errCode;
			}
		}, "/news/list", null, null, false);
		// The listener is called later, not during the request call, so the test waits until
		// failedApi is set.
		waitFor(() -> failedApi != null);

		assertEquals("/news/list", failedApi);
		assertEquals(9, failedCode);
	}
}
