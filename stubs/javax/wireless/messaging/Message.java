// Stand-in for the WMA API (javax.wireless.messaging), which no registry serves.
// Only what SmsPayment.sendSms calls. No sms connection exists in the emulator,
// so Connector.open("sms://...") fails and every payment answers unpaid.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
