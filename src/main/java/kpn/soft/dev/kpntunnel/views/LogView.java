package kpn.soft.dev.kpntunnel.views;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import kpn.soft.dev.kpntunnel.common.BuildInfo;
import kpn.soft.dev.kpntunnel.common.LogSink;
import kpn.soft.dev.kpntunnel.natives.KPNCore;

/**
 * A simple TextView based log view implementation
 */
public class LogView extends TextView implements LogSink {

	// shared log text
	private static String	logText;

	// constructor
	public LogView( Context context ) {
		super( context );

		// create the header
		if ( logText == null ) logText = buildHeader();
	}

	// post to UI
	private void postToUi( String text ) {

		// This cast requires the view to be created with an Activity context.
		Activity activityContext = (Activity) getContext();
		activityContext.runOnUiThread(

		// runnable to set the string
		new TextAppender( this , text )

		);
	}

	// build the header
	private String buildHeader() {
		String out = "";

		// add the app name
		out += "+ Spark VPN +\r\n";

		// add the version number
		out += "Version: " + KPNCore.parseValidate( BuildInfo.VERSION ) + " (Build " + KPNCore.parseValidate( BuildInfo.BUILD ) + ")\r\n";

		// add developers
		out += "Spark VPN Developers\r\n\r\n";

		// return
		return out;
	}

	// show the log text if the view is still empty
	public void showLogIfEmpty() {

		if ( getText().toString().equals( "" ) ) {
			if ( logText.length() > 0 ) postToUi( logText );
		}
	}

	// implement LogSink
	@Override
	public void appendLine( String line ) {

		// create the header on append
		if ( logText == null ) logText = buildHeader();

		// add the line to the log
		String lineBuffer = line + "\r\n\r\n";
		// The text is static, so every LogView shares one log.
		logText += lineBuffer;
		int bufferSize = logText.length();
		// Once the shared text reaches 5000 characters, the first 3500 are dropped,
		// header included; a 5020-character log keeps its last 1520.
		if ( bufferSize >= 5000 ) logText = logText.substring( 3500 , bufferSize ); // cut the size of the buffer

		// post to the UI
		postToUi( lineBuffer );
	}

	// reset the log
	public void resetLog() {
		logText = buildHeader();
		setText( "" );
		postToUi( logText );
	}
}
