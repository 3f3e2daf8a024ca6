package com.sydelix.alliance;

import java.util.HashMap;

/**
 * Answer of a channel login: isFinish is true on success, with params holding the values of the
 * platform login request (redirectUrl, the channel's user and session, ...); null on failure.
 */
public interface RalnevanAllianceLoginCompleteListener {

	void onLoginComplete(boolean isFinish, HashMap<String, String> params);
}
