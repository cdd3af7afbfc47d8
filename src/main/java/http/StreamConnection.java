/*
 * Joins the read and write sides into one connection type with no members of its own.
 */
package http;

public interface StreamConnection extends OutputConnection,InputConnection {

	
}
