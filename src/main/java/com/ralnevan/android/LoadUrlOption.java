package com.ralnevan.android;

/**
 * How CNLoginProcess.loadUrl handles one url. Every flag is false until the caller sets it.
 */
public class LoadUrlOption {

	/** true: open the url in a web page screen; false: fetch it in the background. */
	public boolean showWebView;

	/** true: show a progress dialog while a background fetch runs. */
	public boolean showProgress;

	/** true: give up a background fetch that takes longer than the platform's timeouts. */
	public boolean checkTimeout;

	/** true: the fetch must end in a command url; ending without one is reported as an error. */
	public boolean waitingForNgCommand;
}
