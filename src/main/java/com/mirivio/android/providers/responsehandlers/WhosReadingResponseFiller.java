package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.VolumeSocialData;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a WhosReadingResponse: a VolumeId element starts the volume; each UserId starts a reader
 * of it, whose DisplayName and AvatarURI follow; TotalReadingUsers goes to the volume's social
 * data.
 */
public class WhosReadingResponseFiller implements IResponseHandlerFiller {
    private final Map<String, List<UserProfile>> whosReadingList;
    private final Map<String, VolumeSocialData> volumeSocialDataList;
    private String volumeId;
    private UserProfile currentUser;
    private String element;

    public WhosReadingResponseFiller(Map<String, List<UserProfile>> whosReadingList, Map<String, VolumeSocialData> volumeSocialDataList) {
        this.whosReadingList = whosReadingList;
        this.volumeSocialDataList = volumeSocialDataList;
    }

    @Override
    public void doStartElement(String uri, String localName, String qName, Attributes atts) {
        element = localName;
    }

    @Override
    public void doEndElement(String uri, String localName, String qName) {
        element = null;
    }

    @Override
    public void doCharacters(String characters) {
        if (element == null) {
            return;
        }
        if ("VolumeId".equals(element)) {
            volumeId = characters;
            currentUser = null;
            if (!whosReadingList.containsKey(volumeId)) {
                whosReadingList.put(volumeId, new ArrayList<UserProfile>());
            }
        } else if (volumeId == null) {
            return;
        } else if ("UserId".equals(element)) {
            currentUser = new UserProfile();
            currentUser.setUserId(characters);
            whosReadingList.get(volumeId).add(currentUser);
        } else if ("DisplayName".equals(element) && currentUser != null) {
            currentUser.setDisplayName(characters);
        } else if ("AvatarURI".equals(element) && currentUser != null) {
            currentUser.setAvatarURI(characters);
        } else if ("TotalReadingUsers".equals(element)) {
            VolumeSocialData data = volumeSocialDataList.get(volumeId);
            if (data == null) {
                data = new VolumeSocialData();
                data.setContentID(volumeId);
                volumeSocialDataList.put(volumeId, data);
            }
            data.setTotalReadingUsers(characters);
        }
    }
}
