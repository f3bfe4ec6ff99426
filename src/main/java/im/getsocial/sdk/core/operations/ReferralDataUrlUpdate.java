/*
 * Sends the referral token as a create on the referraldataurl resource and tells the observer
 * whether the back end accepted it.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Tells the back end that the install's referral data token arrived.
 */
public class ReferralDataUrlUpdate extends Operation {
    /**
     * Must be set before execute; it is the only field in the request body.
     */
    public String token;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("referraldataurl");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        communication.setRequestBody(body.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // Only code 200 counts as success; the body of the reply is never read.
                if (communication.getResponseCode() == 200) {
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                // Getting no response also ends in failure, so the observer cannot tell a rejected
                // request from one that was never answered.
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
