/*
 * Collects an authentication token and a user id from a SAX response by tracking which known
 * element is open.
 */
package com.mirivio.android.providers.responsehandlers;

import android.text.TextUtils;

import com.mirivio.android.providers.settings.SettingsProvider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SocialAuthenticateResponseHandler extends BaseResponseHandler implements IResponseHandler<String> {
	enum State {
		None,
		AuthenticationToken,
        FacebookUserId,
		ShareLibrary
	}

	private String token = null;
	private String userid;
	private State state = State.None;

	@Override
	public String getResult() {
		return this.token;
	}

	@Override
	protected void doStartElement(String namespaceURI, String localName,
	                              String name, Attributes atts)
			throws SAXException {
		super.doStartElement(namespaceURI, localName, name, atts);

		// The state changes only when a local name matches a constant's name exactly, case
		// included; any other tag leaves the previous state.
		for (State tag : State.values()){
			if (localName.equals(tag.toString())){
				state = tag;
			}
		}
	}

	@Override
	protected void doEndElement(String uri, String localName, String name)
			throws SAXException {
		super.doEndElement(uri, localName, name);
		// Every end tag clears the state, including the end of an unrelated nested element.
		state = State.None;
	}

	@Override
	protected void doCharacters(String  ch) {
		switch (state){
			case AuthenticationToken:
				// The text comes from the inherited characters buffer, not from the ch argument.
				this.token = characters.toString();
				break;
            case FacebookUserId:
                this.userid = characters.toString();
                break;
			default:
				break;
		}
	}

    public String getFacebookID() {
        return userid;
    }

    public boolean shouldLogOutFacebook() {
        String currentFacebookID = SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.get();
        // Returns true only when a stored id exists and differs from the parsed one. For example,
        // stored "42" with parsed "7" or null gives true, while an empty stored id gives false.
        return !TextUtils.isEmpty(currentFacebookID) && !currentFacebookID.equals(userid);
    }

}
