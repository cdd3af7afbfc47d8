/*
 * Keeps a destination address and the default GSM SmsManager. disconnect drops the manager and
 * marks the session closed.
 */
package sms;

import android.telephony.gsm.SmsManager;

public class SmsSession implements SmsConnection {
  private int mode = 1;
  private String address;
  private boolean closed;
  private SmsManager smsManager;

  public SmsSession(String address, int mode, boolean timeout) {
    this.address = address;
    closed = false;
    smsManager = SmsManager.getDefault();
  }

  @Override
  public void disconnect() {
    smsManager = null;
    closed = true;
  }
}
