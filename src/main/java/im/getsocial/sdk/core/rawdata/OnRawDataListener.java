package im.getsocial.sdk.core.rawdata;

/**
 * Hears the back end's reply as text.
 */
public interface OnRawDataListener {
    void onSuccess(String response);

    void onFailure(String errorResponse);
}
