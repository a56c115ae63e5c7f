/*
 * Builds circular contact avatars for list rows from a phone number, a contact id, a contact
 * object or a file Uri. For a contact it tries, in order, the saved profile picture named by the
 * contact's pp suffix, then the address book photo, then an initials avatar from the first and
 * last name. A contact whose first name is a number matching its profile or suffix gets null. A
 * number with no contact falls back to the stored profile's picture or initials. Any exception is
 * logged and gives null.
 */
package com.zalrebex.zangi.screens.image;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.text.LinkParser;
import com.zalrebex.zangi.utils.DimenUtils;

import java.io.IOException;
import java.io.InputStream;

public class ContactAvatarLoader extends ImageLoader {
    private final String tag = ContactAvatarLoader.class.getSimpleName();

    String localNumber;

    public ContactAvatarLoader(Context context, int thumbnailSize) {
        super(context, true);
        setImageFadeIn(true);
        setImageSize(thumbnailSize);
        localNumber = PhoneNumbers.getZipCode();
    }

    @Override
    protected Bitmap loadThumbnail(Object argument) {
        Bitmap result = null;
        try {
            ZangiContact contact = null;
            // A number is resolved to a contact first; if none is found, the profile branch
            // further down handles it.
            if (argument instanceof String) {
                String nativePhone = (String) argument;
                contact = NotificationEngine.getInstance().getContactService().getContactByNumber(nativePhone);
                if (contact == null) {
                    contact = NotificationEngine.getInstance().getContactService().getContactByNumber(nativePhone);
                }
            } else if (argument instanceof Long) {
                contact = NotificationEngine.getInstance().getContactService().findContactById((Long) argument);
            } else if (argument instanceof ZangiContact) {
                contact = (ZangiContact) argument;
            } else if (argument instanceof Uri) {
                // A Uri is decoded straight from its path and cut to a circle, skipping every
                // contact lookup.
                return ImageUtils.toCircle(BitmapFactory.decodeFile(((Uri) argument).getPath(), new BitmapFactory.Options()), 0);
            }
            if (contact != null) {
                // The suffix names the folder under PROFILE_PICTURE_DIR that holds avatar.png; a
                // null or empty suffix goes straight to the address book photo.
                String fileName = contact.getPpUriSuffix();
                Bitmap zangiPhoto = null;
                if (fileName != null && !fileName.isEmpty()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    zangiPhoto = BitmapFactory.decodeFile(ZangiServiceImpl.PROFILE_PICTURE_DIR + fileName + "/avatar.png", options);
                }
                if (zangiPhoto != null) {
                    zangiPhoto = ImageUtils.toCircle(zangiPhoto, 0);
                }

                if (zangiPhoto != null) {
                    result = zangiPhoto;
                } else {
                    Bitmap nativePhoto = null;
                    nativePhoto = loadContactPhoto(contact);
                    if (nativePhoto != null) {
                        result = nativePhoto;
                    } else {
                        // a name that is only the profile's own number gets no initials avatar
                        if (LinkParser.isPhoneNumber(contact.getFirstName().replace("+", ""))) {
                            String normalNumber = PhoneNumbers.toNumberWithoutPlus(contact.getFirstName(), PhoneNumbers.getZipCode(), false);
                            // With no suffix, the profile is fetched only when the argument was a
                            // number, and a normalized name containing the profile's number
                            // returns null. With a suffix, a name containing the suffix returns
                            // null.
                            if (TextUtils.isEmpty(contact.getPpUriSuffix())) {
                                Profile profile = argument instanceof String ? NotificationEngine.getInstance().getProfileService().getProfileByNumber((String) argument) : null;
                                if (profile != null && !TextUtils.isEmpty(normalNumber) && !TextUtils.isEmpty(profile.getNumber())) {
                                    if (normalNumber.contains(profile.getNumber()))
                                        return null;
                                }
                            } else if (!TextUtils.isEmpty(normalNumber) && !TextUtils.isEmpty(contact.getPpUriSuffix())) {
                                if (normalNumber.contains(contact.getPpUriSuffix()))
                                    return null;
                            }
                        }
                        String firstName = "";
                        String lastName = "";
                        // If either name part is empty, both come from the full name split on
                        // spaces, provided that name is not a phone number. For example, "Ann Lee
                        // Smith" gives "Ann" and "Lee", and a one-word name gives no last name.
                        if (TextUtils.isEmpty(contact.getFirstName()) || TextUtils.isEmpty(contact.getLastName())) {
                            if (!TextUtils.isEmpty(contact.getName()) && !LinkParser.isPhoneNumber(contact.getName().replace("+", ""))) {
                                String[] segments = contact.getName().split(" ");
                                if (segments.length > 0) {
                                    firstName = segments[0];
                                }
                                if (segments.length > 1) {
                                    lastName = segments[1];
                                }
                            }
                        } else {
                            firstName = contact.getFirstName();
                            lastName = contact.getLastName();
                        }

                        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                            // This initials bitmap is not passed through toCircle; the profile
                            // branch below does circle its initials avatar.
                            result = createInitialsBitmap(firstName, lastName, contact.getExtId());
                        }
                    }
                }
            } else if (argument instanceof String) {
                Bitmap zangiPhoto = null;
                String number = (String) argument;
                Profile profile = NotificationEngine.getInstance().getProfileService().getProfileByNumber(number);
                if (profile != null) {
                    if (!TextUtils.isEmpty(profile.getImg())) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This picture's folder is named after the profile's number, not a pp
                        // suffix.
                        zangiPhoto = BitmapFactory.decodeFile(ZangiServiceImpl.PROFILE_PICTURE_DIR + profile.getNumber() + "/avatar.png", options);
                    }
                    String firstName = "";
                    String lastName = "";
                    if (zangiPhoto == null) {
                        // A missing part means both come from the first name split on spaces; for
                        // example, a first name of "Ann Lee" with an empty last name gives "Ann"
                        // and "Lee".
                        if (TextUtils.isEmpty(profile.getFirstName()) || TextUtils.isEmpty(profile.getLastName())) {
                            if (!TextUtils.isEmpty(profile.getFirstName())) {
                                String[] segments = profile.getFirstName().split(" ");
                                if (segments.length > 0 && !TextUtils.isEmpty(segments[0])) {
                                    firstName = segments[0];
                                }
                                if (segments.length > 1 && !TextUtils.isEmpty(segments[1])) {
                                    lastName = segments[1];
                                }
                            }
                        } else {
                            firstName = profile.getFirstName();
                            lastName = profile.getLastName();
                        }

                        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                            // Long.valueOf throws for a number that is not purely digits, such as
                            // one with "+"; the catch below then leaves the result null.
                            zangiPhoto = createInitialsBitmap(firstName, lastName, Long.valueOf(number));
                        }
                    }

                    if (zangiPhoto != null) {
                        zangiPhoto = ImageUtils.toCircle(zangiPhoto, 0);
                    }

                    result = zangiPhoto;
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.getMessage());
        }
        return result;
    }

    private Bitmap createInitialsBitmap(final String firstName, final String lastName, final long extId) {
        return DimenUtils.toBitmap(new InitialsAvatarRenderer(context, true).createAvatar(firstName, lastName, extId));
    }

    /**
     * Tries the contact's image Uri through the media store first; a failure there is logged and
     * treated as no photo. Then it opens the address book photo stream for extId, passing false so
     * the high-resolution photo is not preferred. Returns null when there is no stream; any photo
     * found is cut to a circle.
     */
    private Bitmap loadContactPhoto(ZangiContact contact) {
        Bitmap nativePhoto = null;
        Uri imageUri = contact.getImageUri();
        if (imageUri != null) {
            try {
                nativePhoto = MediaStore.Images.Media.getBitmap(ZangiApplication.getContext().getContentResolver(), imageUri);
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
                nativePhoto = null;
            }
        }
        if (nativePhoto == null) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId());
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ZangiApplication.getContext().getContentResolver(), uri, false);
            if (input == null) {
                return null;
            }
            // decodeStream gives null for undecodable data; null then flows through to the caller.
            nativePhoto = BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                Logger.exception(tag, e.getMessage(), e);
            }
        }

        if (nativePhoto != null) {
            nativePhoto = ImageUtils.toCircle(nativePhoto, 0);
        }
        return nativePhoto;
    }

    // size of the square avatar tiles (initials, contact photos) in list rows
    public static int getTileSize() {
        // Converted for the screen density; for example, 144 px at a density of 3.
        return DimenUtils.dpToPx(48);
    }
}
