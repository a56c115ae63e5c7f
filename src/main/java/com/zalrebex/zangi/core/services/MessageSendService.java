/*
 * Contract for sending messages out: a file message, a plain text, a message to a ContactAddress,
 * and a detailed message with MIME type, thumbnail, location, permission and retry timing fields.
 * Results go to a ServiceListener. Unlike the other service interfaces here, it does not extend
 * ServiceState.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.callback.ServiceListener;
import com.zalrebex.zangi.core.model.address.ContactAddress;

public interface MessageSendService {

    void sendFileMessage(String toNumber, String fileURIString, String textMessage,String fileNameType,
                         boolean encryptionOff, ServiceListener listener);

    void sendMessage(ContactAddress ca, String toNumber, String sms, String date, boolean encryptionOff, String msgId);

    void sendText(String toNumber, String textMessage, ServiceListener listener);

    /**
     * askPermission is a boxed Boolean and may be null; encryptionOff is a primitive.
     */
    void sendMessageDetailed(String toNumber, String textMessage, String type, String date, String msgId, String fileURIString,
                              String mimeType, String thumbUrl, String latitude, String longitude, String display, Boolean askPermission,
                              String lastAttempt, String delay,
                              boolean encryptionOff, ServiceListener listener);

    boolean isReady();

    void setCallback(ServiceListener callback);

    String getCurrentSender();
}
