/*
 * Adds or removes a like on an activity: liked true sends DELETE to remove it, and false sends
 * CREATE. A status of 200 or 201 reports success. Anything else goes through onFailure, so
 * observers hear failure once per request.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class ToggleLike extends Operation
{
    /**
     * Holds the state before the toggle, not the desired one.
     */
    public boolean liked;
    public String id;

    @Override
    public void execute()
    {
        // Example: id "a1" gives "activities/a1/likes"; no request body is set.
        String url = "activities/" + id + "/likes";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(liked ? GetSocialCommunication.Operation.DELETE : GetSocialCommunication.Operation.CREATE);

        request.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                if (communication.getResponseCode() == 200 || communication.getResponseCode() == 201)
                {
                    callObserversOnSuccess();
                }
                else
                {
                    onFailure(communication);
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                callObserversOnFailure();
            }
        });

        runOnMain(request);
    }
}
