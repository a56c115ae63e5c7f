/*
 * Takes content shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE, turns it into
 * message objects and hands them to the forward screen or the main activity. onCreate requests
 * permissions and only then calls handleIntent. handleIntent picks a message type from the MIME
 * type, resolves each stream URI to a file path and skips anything under the app's own data
 * directory. When no path resolves, copyInputStreamToOutputStream copies the stream to a local
 * file and reports the result through the shared filePath field.
 */
package com.zalrebex.zangi.screens;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareActivity extends AppModeNotifierActivity {

    public static final String TAG = ShareActivity.class.getCanonicalName();
    /**
     * Message for a single shared stream (image, video or other file), read by
     * sendFileMessageAfterShare.
     */
    private ZangiMessage newZangiMessage;
    /**
     * Message for shared plain text, either a contact card or ordinary text, passed to
     * sendTextMessageAfterShare.
     */
    private ZangiMessage zangiMessage;
    /**
     * Shared with copyInputStreamToOutputStream, which writes its destination path here instead of
     * returning it, so callers read this field right after the call.
     */
    private String filePath;
    /**
     * Captured only on API levels above 15; on lower levels it stays null, so a text share without
     * a stream is not forwarded.
     */
    ClipData clipData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > 15) {
            clipData = getIntent().getClipData();
        }

        // A true return leads straight to handleIntent; otherwise the callback later handles the
        // intent if all permissions were accepted, or finishes the activity.
        if (PermissionHelper.checkPermissions(this, 1007, true, (permission, allAccept) -> {
            if(allAccept) {
                handleIntent();
            } else {
                finish();
            }
        })) {
            handleIntent();
        }
    }

    private void handleIntent() {

        Intent intent = getIntent();

        // With no action to dispatch on, the method returns without finishing the activity.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String intentType = intent.getType();

        if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<ZangiMessage> zangiMessageList = new ArrayList<>();
            try {
                // A stream may arrive as a Uri or as another Parcelable, whose string form is
                // parsed as a URI.
                ArrayList<Parcelable> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (files != null && !files.isEmpty()) {
                    for (int i = 0; i < files.size(); i++) {
                        Parcelable temp = files.get(i);
                        Uri uri = temp instanceof Uri ? (Uri) temp : Uri.parse(temp.toString());
                        String tempPath = ImageUtils.getPathFromUri(uri);
                        // Items under the app's data directory are dropped one at a time while the
                        // rest of the list is still processed.
                        if (isInAppDataDir(tempPath)) {
                            continue;
                        }
                        ZangiMessage message = new ZangiMessage();
                        if (intentType != null && intentType.startsWith("image/")) {
                            message.setMsgTypeByInt(1);
                            if (tempPath == null) {
                                // Reset before copying so that, if the copy returns early, this
                                // item gets null instead of the previous item's copied path.
                                filePath = null;
                                copyInputStreamToOutputStream(uri);
                                tempPath = filePath;
                            }
                        } else if (intentType != null && intentType.startsWith("video/")) {
                            message.setMsgTypeByInt(2);
                            if (tempPath == null) {
                                filePath = null;
                                copyInputStreamToOutputStream(uri);
                                tempPath = filePath;
                            }
                        } else if (tempPath != null && !TextUtils.isEmpty(tempPath)) {
                            message.setMsgTypeByInt(6);
                            File file = new File(tempPath);
                            ZangiFileInfo fi = ImageUtils.buildFileInfo(file);
                            ObjectMapper mapper = new ObjectMapper();
                            String content = null;
                            try {
                                content = mapper.writeValueAsString(fi);
                            } catch (JsonProcessingException e) {
                                Logger.error(TAG, "cant serialize fileInfo !!!!");
                                ThrowableExtension.printStackTrace(e);
                                // A serialization failure leaves handleIntent entirely, so none of
                                // the collected items are sent.
                                return;
                            }
                            message.setMsgInfo(content);
                            message.setZangiFileInfo(fi);
                        }
                        message.setFilePath(tempPath);
                        zangiMessageList.add(message);
                    }
                }

                // Runs even when every item was skipped, so an empty list can reach the forward
                // screen.
                sendFileMessagesListAfterShare(zangiMessageList);

            } catch (Exception e) {
                // Any exception from the loop or the hand-off is only logged; nothing is
                // forwarded.
                Logger.error(TAG, e.getMessage());
            }

        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            // Null for plain text shares; whether it is null later decides between the file and
            // the text hand-off.
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (intentType == null || TextUtils.isEmpty(intentType)) {
                return;
            } else if (intentType.startsWith("image/")) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMsgTypeByInt(1);
                // Example: "image/gif/x" starts with the ten characters "image/gif/" and takes the
                // GIF path, while "image/gif" is only nine long and is handled as an ordinary
                // image.
                if (intentType.length() >= 10 && intentType.substring(0, 10).equals("image/gif/")) {
                    String path = getIntent().getStringExtra("id");
                    newZangiMessage.setExt("gif");
                    newZangiMessage.setFileRemotePath(path);
                    newZangiMessage.setExtra(path);
                }

                // When the lookup finds no path, the copy below fills filePath before it is stored
                // on the message.
                filePath = ImageUtils.getPathFromUri(Uri.parse(String.valueOf(uri)));
                if (isInAppDataDir(filePath)) {
                    return;
                }
                if (filePath == null) {
                    copyInputStreamToOutputStream(uri);
                }
                newZangiMessage.setFilePath(filePath);
            } else if (intentType.startsWith("video/")) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMsgTypeByInt(2);

                filePath = ImageUtils.getPathFromUri(Uri.parse(String.valueOf(uri)));
                if (isInAppDataDir(filePath)) {
                    return;
                }
                if (filePath == null) {
                    copyInputStreamToOutputStream(uri);
                }
                newZangiMessage.setFilePath(filePath);
            } else if (uri == null && intentType.startsWith("text/plain")) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text == null) {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMsgTypeByInt(6);
                } else if (text.contains("Mobile:")) {
                    // shared contact card: pick the name and mobile lines
                    String[] strArray = text.split("\n");
                    String name = null;
                    String mobile = null;
                    for (String str : strArray) {
                        // Lines are checked for "Name:" before "Mobile:", and replace drops only
                        // the label: "Name: Ann\nMobile: 555" gives " Ann" and " 555".
                        if (str.contains("Name:")) {
                            name = str.replace("Name:", "");
                        } else if (str.contains("Mobile:")) {
                            mobile = str.replace("Mobile:", "");
                        }
                    }
                    zangiMessage = new ZangiMessage();
                    zangiMessage.setMsgTypeByInt(25);
                    if (name != null) {
                        zangiMessage.setMsg(name);
                    } else {
                        zangiMessage.setMsg("");
                    }

                    String number = mobile;
                    // The raw mobile text is normalized with the zip code from PhoneNumbers before
                    // the contact lookup; the normalized and raw forms both go into the card data.
                    number = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false);
                    ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(number);
                    Boolean isZangi = (contact != null) ? contact.isZangi() : false;
                    ContactMessageInfo data = new ContactMessageInfo(number, mobile, "mobile", isZangi);
                    ObjectMapper mapper = new ObjectMapper();
                    ArrayList<ContactMessageInfo> dataList = new ArrayList<>();

                    dataList.add(data);
                    try {
                        // The contact is stored as a one-element JSON array of ContactMessageInfo.
                        zangiMessage.setMsgInfo(mapper.writeValueAsString(dataList));
                    } catch (JsonProcessingException e) {
                        // If serialization fails, the card falls back to a type 0 message holding
                        // the full original text.
                        zangiMessage = new ZangiMessage();
                        zangiMessage.setMsgTypeByInt(0);
                        zangiMessage.setMsg(text);
                    }

                } else {
                    zangiMessage = new ZangiMessage();
                    zangiMessage.setMsgTypeByInt(0);
                    zangiMessage.setMsg(text);
                }
            } else if (uri != null) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMsgTypeByInt(6);
                String tempPath = ImageUtils.getPathFromUri(uri);
                // A generic file needs a resolved path outside the app data directory; otherwise
                // the share ends here and nothing is forwarded.
                if (tempPath == null || TextUtils.isEmpty(tempPath) || isInAppDataDir(tempPath)) {
                    return;
                }
                File file = new File(tempPath);
                ZangiFileInfo fi = ImageUtils.buildFileInfo(file);
                newZangiMessage.setFilePath(tempPath);
                ObjectMapper mapper = new ObjectMapper();
                String content = null;
                try {
                    content = mapper.writeValueAsString(fi);
                } catch (JsonProcessingException e) {
                    Logger.error(TAG, "cant serialize fileInfo !!!!");
                    ThrowableExtension.printStackTrace(e);
                    return;
                }
                newZangiMessage.setMsgInfo(content);
                newZangiMessage.setZangiFileInfo(fi);
            }

            // The hand-off follows the stream, not the branch taken above: with a stream the file
            // message is sent, and without one the text message is sent only if clipData was
            // captured.
            if (uri != null) {
                sendFileMessageAfterShare();
            } else if (clipData != null) {
                sendTextMessageAfterShare(zangiMessage);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * appended separator keeps sibling names out: with data dir "/d/app", "/d/app/files/a.jpg"
     * matches but "/d/appx/b" does not. Null or empty paths count as outside, and an unresolvable
     * path counts as inside, so callers skip it.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null || TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void copyInputStreamToOutputStream(Uri uri) {

        // Only file-scheme URIs are checked against the data directory here; content URIs are
        // copied without that check.
        if (uri == null || ("file".equalsIgnoreCase(uri.getScheme()) && isInAppDataDir(uri.getPath()))) {
            return;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            // keep only the file name so the shared name cannot leave the app directory
            filePath = NotificationEngine.getInstance().getContext().getFilesDir().getPath() + new File(String.valueOf(uri.getLastPathSegment())).getName();
            in = (FileInputStream) getContentResolver().openInputStream(uri);
            out = new FileOutputStream(filePath);
            // Copies in 1024-byte chunks until read returns -1, writing only the len bytes read
            // each time.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            // Errors are only printed, so filePath keeps whatever value it held when the failure
            // happened and the caller is not told.
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Runs on success and on failure; output is flushed before it is closed.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    /**
     * The "continue" setting, false by default, chooses between the forward screen with this
     * message and the main activity in a new task, which is started without the message.
     */
    private void sendFileMessageAfterShare() {

        boolean cont = getConfigurationService().getBoolean("continue", false);

        if(cont) {
            Intent intent = new Intent();
            intent.putExtra(Constants.forwardMessageObjectExtra, newZangiMessage);
            intent.putExtra(Constants.forwardMessageTitleExtra, R.string.forward_title_send_file);
            getScreenService().startActivityOfIf(MessageForwardFragment.class, intent, null, false);
        } else {
            Intent intent = new Intent(this, MainZangiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    private void sendFileMessagesListAfterShare(ArrayList<ZangiMessage> zangiMessageList) {

        Intent intent = new Intent();
        // The whole list goes under the plural extra with the generic forward title, and the
        // "continue" setting is not consulted.
        intent.putExtra(Constants.forwardMessageObjectsExtra, zangiMessageList);
        intent.putExtra(Constants.forwardMessageTitleExtra, R.string.forward_title);
        getScreenService().startActivityOfIf(MessageForwardFragment.class, intent, null, false);
    }

    /**
     * Same setting and targets as sendFileMessageAfterShare, but it uses the text or contact
     * message passed in, under the same file-sending title.
     */
    private void sendTextMessageAfterShare(ZangiMessage zangiMessage) {

        boolean cont = getConfigurationService().getBoolean("continue", false);

        if(cont) {
            Intent intent = new Intent();
            intent.putExtra(Constants.forwardMessageObjectExtra, zangiMessage);
            intent.putExtra(Constants.forwardMessageTitleExtra, R.string.forward_title_send_file);
            getScreenService().startActivityOfIf(MessageForwardFragment.class, intent, null, false);
        } else {
            Intent intent = new Intent(this, MainZangiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
