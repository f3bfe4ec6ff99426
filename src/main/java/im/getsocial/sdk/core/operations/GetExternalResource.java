/*
 * Fetches raw bytes from any URL, with a method chosen by the caller and an optional body, outside
 * the GetSocial request path. An inner Communication subclass takes its URL from the enclosing
 * object, and the request is started with run() instead of runOnMain. On completion the response
 * bytes are kept for getResponseBody and observers hear of success; a transport failure reports
 * failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class GetExternalResource extends Operation {
  private Communication.Method method;
  private String url;
  private String bodyParams;
  private byte[] responseBody;

  public GetExternalResource(Communication.Method method, String url, String bodyParams) {
    this.method = method;
    this.url = url;
    this.bodyParams = bodyParams;
  }

  @Override
  public void execute() {
    ExternalCommunication communication = new ExternalCommunication();
    communication.setMethod(method);
    communication.setUseCacheRead(false);
    if (bodyParams != null) {
      communication.setRequestBody(bodyParams);
    }
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        responseBody = communication.getResponseBody();
        callObserversOnSuccess();
      }

      @Override
      protected void onFailure(final Communication communication) {
        callObserversOnFailure();
      }
    });

    communication.run();
  }

  /**
   * Null until a request has completed.
   */
  public byte[] getResponseBody() {
    return responseBody;
  }

  class ExternalCommunication extends Communication {
    private ExternalCommunication() {}

    @Override
    public String getUrl() {
      return GetExternalResource.this.url;
    }

    @Override
    public void setMethod(Method method) {
      super.setMethod(method);
    }
  }
}
