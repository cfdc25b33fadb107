// Stand-in for the WMA API (javax.wireless.messaging), which no registry serves.
// Only what SmsPayment.sendSms calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
