package com.mirivio.android.readinglife.synching;

/**
 * Which comments a social reading request asks for.
 */
public enum CommentRequestType {
    NO_COMMENTS,
    COMMENTS_FOR_PAGE_OVERLAY,
    COMMENTS_FOR_PULSE_UNDERLAY
}
