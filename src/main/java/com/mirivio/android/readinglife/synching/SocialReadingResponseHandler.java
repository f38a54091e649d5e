/*
 * Parses a social reading XML response into chapter pulse records, comments with their replies,
 * and author profiles, and hands the who's-reading and book-stats parts to separate fillers.
 * doStartElement sets a State for the next leaf element or raises a flag (inComment, inReplies,
 * inPopularity). doCharacters writes the element's text into the current comment, reply or profile
 * as that state directs. doEndElement stores finished objects in the maps and resets the state to
 * None. setLocalComments must be called before any Comment closes, because doEndElement reads that
 * map directly. getResult returns only the pulse data; the other maps are read through their
 * getters.
 */
package com.mirivio.android.readinglife.synching;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.VolumeSocialData;
import com.mirivio.android.providers.responsehandlers.BaseResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandlerFiller;
import com.mirivio.android.providers.responsehandlers.SocialBookStatsResponseFiller;
import com.mirivio.android.providers.responsehandlers.WhosReadingResponseFiller;
import com.mirivio.android.reading.data.ChapterPulseData;
import com.mirivio.android.util.EPubUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SocialReadingResponseHandler extends BaseResponseHandler implements IResponseHandler<Collection<ChapterPulseData>> {
	/**
	 * Keys are an EPub save path followed by a chapter path, and values are chapter numbers; while
	 * this is null, every comment gets chapter number -1.
	 */
	private Map<String, Integer> chapterNumMap;

	/**
	 * Keyed by volume id concatenated with chapter file name, so each chapter gets one entry.
	 */
	private HashMap<String, ChapterPulseData> chapterPulseData = new HashMap<String, ChapterPulseData>();
	/**
	 * Keyed by cloud id, so a later comment with the same cloud id replaces an earlier one.
	 */
	private HashMap<String, Comment> comments = new HashMap<String, Comment>();
	private HashMap<String, UserProfile> userProfiles = new HashMap<String, UserProfile>();

	private boolean inComment;
	private boolean inReplies;
	private boolean inPopularity;
	private String currentVolumeId;
	private String currentChapterFile;
	private String pulseString;
	private State state = State.None;
	/**
	 * Captured once when the handler is built, so every ChapterPulseData it creates carries the
	 * same timestamp.
	 */
	private long currentTime = System.currentTimeMillis();
	/**
	 * Stored comments keyed by cloud id; used only to copy local ids onto parsed comments.
	 */
	private HashMap<String, Comment> localCommentsByCloudId;
	private UserProfile currentUserProfile;
	private Comment currentComment;
	private Comment currentReply;

	private ResponseBodyState responseBodyState = ResponseBodyState.None;

	// state related members
	private double commentSortStat;
	private boolean isSpoilerMode;

	private Map<String, VolumeSocialData> volumeSocialDataList = new HashMap<String, VolumeSocialData>();

	private Map<String, List<UserProfile>> whosReadingList = new HashMap<String, List<UserProfile>>();

	/**
	 * The filler for the active delegated block; it stays null until the first such block opens.
	 */
	private IResponseHandlerFiller currentFiller;

	protected SocialReadingResponseHandler() {
	}

	public SocialReadingResponseHandler(Map<String, Integer> chapterNumMap) {
		this.chapterNumMap = chapterNumMap;
	}

	public void setLocalComments(HashMap<String, Comment> map) {
		this.localCommentsByCloudId = map;
	}

	public HashMap<String, Comment> getLocalComments() {
		return localCommentsByCloudId;
	}

	public HashMap<String, Comment> getComments() {
		return comments;
	}

	public Map<String, UserProfile> getUserProfiles() {
		return userProfiles;
	}

	public Map<String, List<UserProfile>> getWhosReading() {
		return whosReadingList;
	}

	/**
	 * Top-level comments and replies share the same field states; inReplies decides which object
	 * receives the text.
	 */
	private Comment getCurrent() {
		return inReplies ? currentReply : currentComment;
	}

	@Override
	protected void doCharacters(String text) {
		super.doCharacters(text);

		// Inside a delegated block, text goes only to the filler and the local state is not
		// touched.
		if (responseBodyState != ResponseBodyState.None) {
			currentFiller.doCharacters(characters.toString());
			return;
		}

		switch (state) {
			case InVolumeId:
				if (inComment) {
					getCurrent().setVolumeID(characters.toString());
				} else {
					currentVolumeId = characters.toString();
				}
				break;
			case InChapterFileName:
				if (inComment) {
					getCurrent().setChapterPath(characters.toString());
				} else {
					currentChapterFile = characters.toString();
				}
				break;
			case InPulse:
				// Kept raw until PulseData closes, when it is copied onto the chapter's pulse
				// record.
				pulseString = characters.toString();
				break;
			case InLike:
				// Like and dislike counts are applied only inside Popularity and are ignored
				// elsewhere; text that is not an integer throws NumberFormatException.
				if (inPopularity) {
					getCurrent().setPublicLikes(Integer.valueOf(characters.toString()));
				}
				break;
			case InDislike:
				if (inPopularity) {
					getCurrent().setPublicDislikes(Integer.valueOf(characters.toString()));
				}
				break;
			case InCommentId:
				getCurrent().setCloudId(characters.toString());
				break;
			case InParentId:
				getCurrent().setParentCloudId(characters.toString());
				break;
			case InThreadId:
				getCurrent().setThreadID(characters.toString());
				break;
			case InUserId:
				currentUserProfile.setUserId(characters.toString());
				break;
			case InDisplayName:
				currentUserProfile.setDisplayName(characters.toString());
				break;
			case InAvatarURI:
				currentUserProfile.setAvatarURI(characters.toString());
				break;
			case InCreated:
				getCurrent().setDateCreated(DateUtil.parseDateStringToLong(characters.toString()));
				break;
			case InLastModified:
				getCurrent().setLastModified(DateUtil.parseDateStringToLong(characters.toString()));
				break;
			case InBody:
				getCurrent().setText(characters.toString());
				break;
			case InStartPercentage:
				// Values above 1 are read as percents and scaled to fractions: 45 becomes 0.45,
				// while 0.3 and exactly 1 are kept unchanged.
				double startVal = Double.parseDouble(characters.toString());
				if (startVal > 1) {
					startVal = startVal / 100;
				}
				getCurrent().setStartPercentage(startVal);
				break;
			case InEndPercentage:
				double endVal = Double.parseDouble(characters.toString());
				if (endVal > 1) {
					endVal = endVal / 100;
				}
				getCurrent().setEndPercentage(endVal);
				break;
			case InIsSpoiler:
				getCurrent().setSpoiler(Boolean.parseBoolean(characters.toString()));
				break;
			case InIsAnonymous:
				getCurrent().setAnonymous(Boolean.parseBoolean(characters.toString()));
				break;
			case InIsDeleted:
				getCurrent().setDeleted(Boolean.parseBoolean(characters.toString()));
				break;
			case InUserOpinion:
				// "Like" maps to 1, "Dislike" to -1, and any other text to 0; the private and
				// cloud statuses are both set, so they start out equal.
				int opinion = 0;
				String opinionText = characters.toString();
				if (opinionText.equals("Like")) {
					opinion = 1;
				} else if (opinionText.equals("Dislike")) {
					opinion = -1;
				}
				getCurrent().setPrivateLikeStatus(opinion);
				getCurrent().setCloudPrivateLikeStatus(opinion);
				break;
			case InNumAdditionalReplies:
				// Always added to the top-level comment, even when this element sits inside
				// Replies.
				currentComment.addTotalReplies(Integer.parseInt(characters.toString()));
				break;
			case InVersion:
				getCurrent().setVersion(characters.toString());
				break;
			case InInitialVersion:
				getCurrent().setInitialVersion(characters.toString());
				break;
			case InStartPath:
				getCurrent().setStartPath(characters.toString());
				break;
			case InEndPath:
				getCurrent().setEndPath(characters.toString());
				break;
			case InStartChar:
				getCurrent().setStartChar(Integer.parseInt(characters.toString()));
				break;
			case InEndChar:
				getCurrent().setEndChar(Integer.parseInt(characters.toString()));
				break;
			case InCommentScope:
				CommentScope scope = CommentScope.parseString(characters.toString());
				getCurrent().setCommentScope(scope);
				break;
			case InSpanContent:
				getCurrent().setSpanContent(characters.toString());
		}
	}

	@Override
	protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.doStartElement(uri, localName, qName, atts);

		for (ResponseBodyState possibleState : ResponseBodyState.values()) {
			if (localName.equals(possibleState.toString())) {
				responseBodyState = possibleState;
				currentFiller = getFillerForResponseBodyState(responseBodyState);

				break;
			}
		}

		// The element that opened the block is itself forwarded to the new filler.
		if (responseBodyState != ResponseBodyState.None) {
			currentFiller.doStartElement(uri, localName, qName, atts);
		} else if (localName.equals("Replies")) {
			inReplies = true;
		} else if (localName.equals("Chapter")) {
			// Clears the previous chapter's values so a chapter missing an id or file name cannot
			// reuse them.
			currentVolumeId = null;
			currentChapterFile = null;
			pulseString = null;

		} else if (localName.equals("VolumeId")) {
			state = State.InVolumeId;
		} else if (localName.equals("ChapterFileName")) {
			state = State.InChapterFileName;
		} else if (localName.equals("Pulse")) {
			state = State.InPulse;
		} else if (localName.equals("Likes")) {
			state = State.InLike;
		} else if (localName.equals("Dislikes")) {
			state = State.InDislike;
		} else if (localName.equals("Comment")) {
			inComment = true;
			if (!inReplies) {
				// A reply records its parent's local id as it stands when the reply opens, so a
				// Replies block must be nested inside a Comment.
				currentComment = createComment(inReplies);
			} else {
				currentReply = createComment(inReplies);
				currentReply.setParentLocalId(currentComment.getLocalId());
			}
		} else if (localName.equals("CommentId")) {
			state = State.InCommentId;
		} else if (localName.equals("ParentId")) {
			state = State.InParentId;
		} else if (localName.equals("ThreadId")) {
			state = State.InThreadId;
		} else if (localName.equals("UserId")) {
			state = State.InUserId;
		} else if (localName.equals("DisplayName")) {
			state = State.InDisplayName;
		} else if (localName.equals("AvatarURI")) {
			state = State.InAvatarURI;
		} else if (localName.equals("StartPercentage")) {
			state = State.InStartPercentage;
		} else if (localName.equals("EndPercentage")) {
			state = State.InEndPercentage;
		} else if (localName.equals("Created")) {
			state = State.InCreated;
		} else if (localName.equals("LastModified")) {
			state = State.InLastModified;
		} else if (localName.equals("Popularity")) {
			inPopularity = true;
		} else if (localName.equals("IsSpoiler")) {
			state = State.InIsSpoiler;
		} else if (localName.equals("IsAnonymous")) {
			state = State.InIsAnonymous;
		} else if (localName.equals("Body")) {
			state = State.InBody;
		} else if (localName.equals("IsDeleted")) {
			state = State.InIsDeleted;
		} else if (localName.equals("Author")) {
			// Each Author starts a fresh profile; it is kept only if it is valid when Author
			// closes.
			currentUserProfile = new UserProfile();
		} else if (localName.equals("UserOpinion")) {
			state = State.InUserOpinion;
		} else if (localName.equals("NumAdditionalReplies")) {
			state = State.InNumAdditionalReplies;
		} else if (localName.equals("Version")) {
			state = State.InVersion;
		} else if (localName.equals("InitialVersion")) {
			state = State.InInitialVersion;
		} else if (localName.equals("StartPath")) {
			state = State.InStartPath;
		} else if (localName.equals("EndPath")) {
			state = State.InEndPath;
		} else if (localName.equals("StartChar")) {
			state = State.InStartChar;
		} else if (localName.equals("EndChar")) {
			state = State.InEndChar;
		} else if (localName.equals("CommentScope")) {
			state = State.InCommentScope;
		} else if (localName.equals("SpanContent")) {
			state = State.InSpanContent;
		}
	}

	/**
	 * Both fillers write into the shared volumeSocialDataList; any other state yields null.
	 */
	private IResponseHandlerFiller getFillerForResponseBodyState(ResponseBodyState responseState) {
		IResponseHandlerFiller filler = null;
		switch (responseState) {
			case WhosReadingResponse:
				filler = new WhosReadingResponseFiller(whosReadingList, volumeSocialDataList);
				break;
			case SocialBookStatsResponse:
				filler = new SocialBookStatsResponseFiller(volumeSocialDataList);
				break;
		}
		return filler;
	}
	
	/**
	 * New comments start with empty text; isReply is not used here, but subclasses may override
	 * this method.
	 */
	protected Comment createComment(boolean isReply) {
		// new comments start with empty text rather than null
		Comment c = new Comment();
		c.setText("");
		return c;
	}	
	
	/**
	 * For a reply, the parent's reply count goes up by 1 and its last reply date moves forward
	 * when this reply is newer. Every comment then gets a chapter number: the EPub save path for
	 * the highest existing level is joined with the chapter path and looked up, and a miss gives
	 * -1.
	 */
	protected void postProcessComment(Comment comment, boolean isReply, Comment current) {
		if (isReply) {
			current.addTotalReplies(1);
			if (comment.getDateCreated() > current.getLastReplyDate()) {
				current.setLastReplyDate(comment.getDateCreated());
			}
		}

		int epubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(comment.getVolumeID());
		String chapterkey = EPubUtil.getInstance().getEPubSavePath(comment.getVolumeID(), epubLevel) + comment.getChapterPath();
		Integer index = null;
		if(chapterNumMap != null) {
			index = chapterNumMap.get(chapterkey);
		}
		comment.setChapterNumber(index == null ? -1: index);
	}
	
	/**
	 * Hook so subclasses can add checks; here the comment's own validity decides.
	 */
	protected boolean isCommentValid(Comment comment, boolean isReply) {
		return comment.isValid();
	}

	@Override
	protected void doEndElement(String uri, String localName, String qName) throws SAXException {
		super.doEndElement(uri, localName, qName);

		// When the block's element closes, the filler sees the end event and the state returns to
		// None. The code below then takes its else branch, which also resets state.
		for (ResponseBodyState possibleState : ResponseBodyState.values()) {
			if (localName.equals(possibleState.toString())) {
				currentFiller.doEndElement(uri, localName, qName);
				responseBodyState = ResponseBodyState.None;

				break;
			}
		}

		if (responseBodyState != ResponseBodyState.None) {
			currentFiller.doEndElement(uri, localName, qName);
		} else {
			if (localName.equals("Replies")) {
				inReplies = false;
			} else if (localName.equals("Comment")) {
				// inReplies is still true for a reply at this point, because Replies closes after
				// its Comments, so getCurrent picks the reply.
				inComment = false;
				Comment current = getCurrent();
				// The sent-to-server flags are set before validation, so an invalid comment is
				// marked too.
				updateLocalFields(current);
				if (current != null && isCommentValid(current, inReplies)) {
					comments.put(current.getCloudId(), current);
					Comment localComment = localCommentsByCloudId.get(current.getCloudId());
					// Copying the stored local id lets the parsed comment keep the identity of the
					// matching local comment.
					if (localComment != null && !TextUtils.isEmpty(localComment.getLocalId())) {
						current.setLocalId(localComment.getLocalId());
					}
					// currentComment is passed as the parent; for a top-level comment it is the
					// comment itself, but isReply is false, so nothing is counted.
					postProcessComment(current, inReplies, currentComment);
				} else {
					Log.w(getClass().getSimpleName(), "comment is not valid");
				}
			} else if (localName.equals("Popularity")) {
				inPopularity = false;
			} else if (localName.equals("Author")) {
				if (currentUserProfile != null && currentUserProfile.isValid()) {
					// The profile is attached to the current comment or reply and indexed by user
					// id; a later profile with the same id replaces the earlier one.
					getCurrent().setUserProfile(currentUserProfile);
					userProfiles.put(currentUserProfile.getUserId(), currentUserProfile);
				}
			} else if (isSocialReadingDataValid(currentVolumeId, currentChapterFile)) {
				if (localName.equals("PulseData")) {
					ChapterPulseData pulse = getOrCreateCurrentChapterPulseData();
					pulse.setPulse(pulseString);
				}
			}

			// Each closing element outside a delegated block returns to None, so text between
			// elements is ignored.
			state = State.None;
		}
	}

	protected void updateLocalFields(Comment current) {
		// comments parsed from the response are marked as already sent to the server
		current.setSentToServer(true);
		current.setPrivateLikeSentToServer(true);
	}

	private ChapterPulseData getOrCreateCurrentChapterPulseData() {
		// The key is a plain concatenation, for example "vol1" + "ch2.html" gives "vol1ch2.html".
		String key = currentVolumeId + currentChapterFile;

		ChapterPulseData pulse = chapterPulseData.get(key);

		if (pulse == null) {
			pulse = new ChapterPulseData(currentVolumeId, currentChapterFile, currentTime);

			chapterPulseData.put(key, pulse);
		}
		return pulse;
	}

	private boolean isSocialReadingDataValid(String volumeId, String chapterFile) {
		return chapterFile != null && volumeId != null;
	}

	@Override
	public Collection<ChapterPulseData> getResult() {
		// Returns the map's live values view rather than a copy.
		return chapterPulseData.values();
	}

	public void setCommentSortStat(double sortBy) {
		this.commentSortStat = sortBy;
	}

	public void setSpoilerMode(boolean showSpoilers) {
		this.isSpoilerMode = showSpoilers;
	}

	/**
	 * Names the leaf element whose text doCharacters expects next.
	 */
	private enum State {
		None, InVolumeId, InChapterFileName, InPulse, InLike, InDislike, InCommentId, InParentId, InThreadId, InUserId, InDisplayName, InAvatarURI, InCreated, InLastModified, InBody, InStartPercentage, InEndPercentage, InIsSpoiler, InIsAnonymous, InIsDeleted, InUserOpinion, InNumAdditionalReplies, InVersion, InInitialVersion, InCommentScope, InStartPath, InEndPath, InStartChar, InEndChar, InSpanContent
	}

	/**
	 * Constant names double as the element names that open delegated blocks.
	 */
	private enum ResponseBodyState {
		None, WhosReadingResponse, SocialBookStatsResponse
	}

	public Map<String, VolumeSocialData> getVolumeSocialDataList() {
		return volumeSocialDataList;
	}

}
