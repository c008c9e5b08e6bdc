/*
 * Defers appending text to a LogView until the Runnable runs, letting a caller hand it to another
 * thread.
 */
package kpn.soft.dev.kpntunnel.views;

public class TextAppender implements Runnable {

	private final LogView	view;
	private final String	text;

	public TextAppender( LogView view , String text ) {
		this.view = view;
		this.text = text;
	}

	@Override
	public void run() {
		view.append( text );
	}
}
