/*
 * Reads one user over WAMP from the users/<guid> resource and keeps the first parsed entry in user
 * before telling the observer of success.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * Fetches the user of guid, as the session user sees it.
 */
public class GetUser extends Operation {
    /**
     * Must be set before execute; it is joined into the path as it is, so a null guid requests
     * users/null.
     */
    public String guid;
    public InternalUser user;

    @Override
    public void execute() {
        GetSocialCommunication communication = new GetSocialCommunication("users/" + guid);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Every reply that parses counts as success, whatever its response code; a
                    // ParsingException reports failure.
                    user = new ResourceFactory<>(InternalUser.class, communication.getResponseBodyAsJSONObject()).get(0);
                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
