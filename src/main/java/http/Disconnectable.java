/*
 * Root of the connection types; every ConnectionFactory result can be disconnected.
 */
package http;

public interface Disconnectable {
	public void disconnect();
}
