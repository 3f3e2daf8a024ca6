package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Remote notifications (push) of the social API.
 */
public class RemoteNotification {

	/**
	 * Answer of the COMMON_REMOTENOTIFICATION_UPDATE_TOKEN social API request, which registers the
	 * device's push token with the server.
	 */
	public interface OnUpdateRemoteNotificationTokenComplete {
		void onSuccess();

		void onError(Error error);
	}

	private RemoteNotification() {
	}
}
