/*
 * Sends a DELETE to the notification counter endpoint. When the server answers 200 or 201, it
 * zeroes the local unread count, stamps it with the current time and then notifies observers. Any
 * other status, and any transport failure, ends in callObserversOnFailure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class ResetNotificationCounter extends Operation
{
    @Override
    public void execute()
    {
        GetSocialCommunication request = new GetSocialCommunication("notifications/counter");
        request.setOperation(GetSocialCommunication.Operation.DELETE);
        request.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                switch (communication.getResponseCode())
                {
                    case 200:
                    case 201:
                        // The local count is reset only after the server confirms, so a failed
                        // request leaves the cached number as it was.
                        UnreadNotificationsCountMonitor.getInstance().setNumber(0, System.currentTimeMillis());
                        callObserversOnSuccess();
                        break;
                    default:
                        // A non-2xx status is routed through onFailure so that failure reporting
                        // stays in one place.
                        onFailure(communication);
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                callObserversOnFailure();
            }
        });

        // The request is started directly with run() instead of going through runOnMain.
        request.run();
    }
}
