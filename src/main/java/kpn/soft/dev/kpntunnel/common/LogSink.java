package kpn.soft.dev.kpntunnel.common;

/**
 * Receives the log lines
 */
public interface LogSink {

	// add one line to the log
	void appendLine( String line );
}
