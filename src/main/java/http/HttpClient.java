/*
 * Adds nothing beyond HttpChannel; HttpsConnection implements it.
 */
package http;

public interface HttpClient extends HttpChannel {

}
