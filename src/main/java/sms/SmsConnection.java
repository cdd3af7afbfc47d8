/*
 * Marks an SMS connection that can be disconnected.
 */
package sms;

import http.Disconnectable;

public interface SmsConnection extends Disconnectable {
};
