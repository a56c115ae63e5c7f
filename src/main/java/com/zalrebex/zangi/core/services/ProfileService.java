package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Contract for profile handling: reading the own profile or one by number or JID, and saving,
 * updating or removing profiles and profile images. It also covers contact name updates and online
 * and visibility flags.
 */
public interface ProfileService extends ServiceState {

    Profile getProfileByNumber(String number);

    Profile getProfile();

    Profile getProfileByJid(String jid);

    /**
     * Same as updateProfile but also takes an image path.
     */
    void updateProfileWithImage(Profile profile, String firstName, String lastName, String path);

    void updateContacts(List<ZangiContact> zangiContacts);

    void saveProfile(Profile profile, String number, String jid);

    void setPrimaryNumber(ZangiNumber number, Long id);

    void updateProfile(Profile profile, String firstName, String lastName);

    void removeProfileImage(String jid);

    void refreshProfile(String jid);

    void putProfile(String jid, Profile profile);

    void removeProfile(String jid);

    /**
     * Both flag setters, this and setVisible, return a boolean.
     */
    boolean setOnline(String jid, boolean OnStatus);

    void updateContactName(String number, String firstName, String lastName);

    /**
     * Like updateContactName plus an isNeedToSend flag.
     */
    void updateContactInfo(String number, String firstName, String lastName, boolean isNeedToSend);

    void clearProfile();

    boolean isProfileComplete(Profile profile);

    boolean setVisible(String number, boolean isVisible);

    void requestProfile(String jid);
}
