package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.VolumeSocialData;

import org.xml.sax.Attributes;

import java.util.Map;

/**
 * Reads a SocialBookStatsResponse into the volume social data by volume id: a VolumeId element
 * starts the volume that the following TimesRead, Likes, Dislikes, NumComments and
 * TotalReadingUsers belong to.
 */
public class SocialBookStatsResponseFiller implements IResponseHandlerFiller {
    private final Map<String, VolumeSocialData> volumeSocialDataList;
    private VolumeSocialData current;
    private String element;

    public SocialBookStatsResponseFiller(Map<String, VolumeSocialData> volumeSocialDataList) {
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
            current = volumeSocialDataList.get(characters);
            if (current == null) {
                current = new VolumeSocialData();
                current.setContentID(characters);
                volumeSocialDataList.put(characters, current);
            }
        } else if (current != null) {
            if ("TimesRead".equals(element)) {
                current.setTimesRead(characters);
            } else if ("Likes".equals(element)) {
                current.setLikes(characters);
            } else if ("Dislikes".equals(element)) {
                current.setDislikes(characters);
            } else if ("NumComments".equals(element)) {
                current.setNumComments(characters);
            } else if ("TotalReadingUsers".equals(element)) {
                current.setTotalReadingUsers(characters);
            }
        }
    }
}
