/*
 * Receives each formatted log line that Log forwards.
 */
package kpn.soft.dev.kpntunnel.common;

public interface LogSink {

	void appendLine( String line );
}
