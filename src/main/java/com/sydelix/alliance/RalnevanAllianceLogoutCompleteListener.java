package com.sydelix.alliance;

import java.util.HashMap;

/**
 * Answer of a channel logout: isFinish is true when the user is logged out; params carries what
 * the channel returns, or null.
 */
public interface RalnevanAllianceLogoutCompleteListener {

	void onLogoutComplete(boolean isFinish, HashMap<String, String> params);
}
