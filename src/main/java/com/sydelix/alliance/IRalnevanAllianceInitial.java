package com.sydelix.alliance;

import android.app.Activity;

/**
 * What a channel utility (e.g. com.sydelix.duoku.DuokuUtility) offers to start its login:
 * RalnevanAlliance finds it by reflection and calls initial.
 */
public interface IRalnevanAllianceInitial {

	/**
	 * Starts the channel's login from activity; the result goes to listener, with the values the
	 * platform's login at redirectUrl needs.
	 */
	void initial(Activity activity, String redirectUrl, RalnevanAllianceLoginCompleteListener listener);
}
