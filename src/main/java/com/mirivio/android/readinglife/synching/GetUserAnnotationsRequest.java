package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.responsehandlers.GetUserAnnotationsResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.settings.SettingsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Created as part of syncing cloud highlights from the server and into our database
 */
public class GetUserAnnotationsRequest extends SocialRequest<List<Highlight>, SimpleBatchData> {

    public enum AnnotationType {Note, Highlight}

    public enum AnnotationScope {Span, Page, Chapter, Book}

    public enum AnnotationVisibility {Private, FriendsOnly, Public, Anonymous}

    GetUserAnnotationsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
                              ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {

        // The request covers changes between the last stored annotation sync time and the current
        // time.
        long modifiedAfter = SettingsProvider.LongPrefs.SETTINGS_LAST_ANNOTATIONS_SYNC_TIME.get();
        long modifiedBefore = DateUtil.getStandardDate();
        // Only private, span-scoped highlights and notes are requested. Annotations of any other
        // type, scope or visibility are never pulled here.
        AnnotationType[] annotationTypes = new AnnotationType[]{AnnotationType.Highlight, AnnotationType.Note};
        AnnotationScope[] annotationScopes = new AnnotationScope[]{AnnotationScope.Span};
        AnnotationVisibility[] annotationVisibilities = new AnnotationVisibility[]{AnnotationVisibility.Private};
        return builder.buildGetUserAnnotationsRequestBody(user, modifiedAfter, modifiedBefore, annotationTypes, annotationScopes, annotationVisibilities);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }

    @Override
    IResponseHandler<List<Highlight>> getResponseHandler() {
        return new GetUserAnnotationsResponseHandler();
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/AnnotationService/V1.1/get", socialRequestHelper.getSocialURLBase());
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<List<Highlight>> responseHandler, SimpleBatchData extraData) {
        super.onRequestSuccess(user, responseHandler, extraData);

        // This cast holds because getResponseHandler always returns a
        // GetUserAnnotationsResponseHandler.
        GetUserAnnotationsResponseHandler getUserAnnotationsResponseHandler = (GetUserAnnotationsResponseHandler) responseHandler;

        // add Highlights to be saved below, not one-by-one
        List<Highlight> highlightsToSave = new ArrayList<Highlight>();

        // handle locally deleted cloud Highlights, and delete the rest
        List<Highlight> deletedCloudHighlights = handleDeletedHighlights(getUserAnnotationsResponseHandler, highlightsToSave);
        // Deletes run before the save below. By now highlightsToSave may already hold local copies
        // taken back off the delete list.
        SaxLiveContentProvider.getInstance().deleteCloudHighlights(deletedCloudHighlights);

        // handle the updated cloud highlights
        handleUpdatedCloudHighlights(getUserAnnotationsResponseHandler, highlightsToSave);

        SaxLiveContentProvider.getInstance().saveHighlights(highlightsToSave, true);

        // update the last sync time
        long syncTime = getUserAnnotationsResponseHandler.getSyncTime();
        // The sync time is stored only after everything is written locally. If an earlier step
        // throws, the next request asks again for the same changes.
        SettingsProvider.LongPrefs.SETTINGS_LAST_ANNOTATIONS_SYNC_TIME.put(syncTime);
    }

    /**
     * Filters the server's deleted list in place and returns it. Entries whose local copy is newer
     * are removed, and those local copies are queued in highlightsToSave instead.
     */
    private List<Highlight> handleDeletedHighlights(GetUserAnnotationsResponseHandler getUserAnnotationsResponseHandler, List<Highlight> highlightsToSave) {
        List<Highlight> deletedHighlights = getUserAnnotationsResponseHandler.getDeletedList();
        // i advances only when nothing was removed, because remove(i) shifts the next item into
        // slot i.
        for (int i = 0; i < deletedHighlights.size(); ) {
            Highlight serverHighlight = deletedHighlights.get(i);
            Highlight localHighlight = SaxLiveContentProvider.getInstance().getHighlightByCloudId(serverHighlight.getCloudID());
            if (localHighlight != null) { // we already have the cloud highlight, so keep the local ID
                serverHighlight.setId(localHighlight.getId());
            }
            // Equal timestamps count as server-newer, so the delete wins on a tie.
            if (localHighlight != null && localHighlight.getLastModified() > serverHighlight.getLastModified()) { // the local version is newer than the server's, so save the local version below as a new highlight
                deletedHighlights.remove(i);
                localHighlight.removeServerSpecificFields();
                highlightsToSave.add(localHighlight);
            } else {
                i++;
            }
        }
        return deletedHighlights;
    }

    /**
     * Filters the server's updated list in place, then appends every remaining entry to
     * highlightsToSave.
     */
    private void handleUpdatedCloudHighlights(GetUserAnnotationsResponseHandler getUserAnnotationsResponseHandler, List<Highlight> highlightsToSave) {
        List<Highlight> updatedCloudHighlights = getUserAnnotationsResponseHandler.getResult();
        for (int i = 0; i < updatedCloudHighlights.size(); ) {
            Highlight serverHighlight = updatedCloudHighlights.get(i);
            Highlight localHighlight = SaxLiveContentProvider.getInstance().getHighlightByCloudId(serverHighlight.getCloudID());
            // This check comes before the timestamp check, so a server highlight with no selection
            // is dropped even when no local copy exists.
            if (serverHighlight.hasNoSelectionLength()) { // Do not process highlight that has no selected text
                updatedCloudHighlights.remove(i);
            } else if (localHighlight != null && localHighlight.getLastModified() > serverHighlight.getLastModified()) {
                // the local version is newer than the server's, so set the local version's
                // version to be the server version, mark it as not sent to the server, add it to the
                // list to be saved below, and take it off of the list of updated cloud highlights
                // to prevent it from being saved twice (also the id is already correct, so we don't
                // have to set that)
                localHighlight.setVersion(serverHighlight.getVersion());
                localHighlight.setSentToServer(false);
                highlightsToSave.add(localHighlight);
                updatedCloudHighlights.remove(i);
            } else {
                // On equal timestamps the server copy is taken, but it keeps the local ID and
                // highlight color.
                if (localHighlight != null) { // we already have the cloud highlight, so keep the local ID
                    serverHighlight.setId(localHighlight.getId());
                    // take the local highlight's color
                    serverHighlight.setHighlightColor(localHighlight.getHighlightColor());
                } else {
                    // if the local highlight is null, generate an ID from the standard method
                    serverHighlight.generateId();
                }
                // the server version of this highlight is newer than (or nonexistent in) the local db,
                // so we do not have to take any action w.r.t. the local db
                serverHighlight.setSentToServer(true);
                // As in handleDeletedHighlights, i advances only when the item stays in the list.
                i++;
            }
        }
        // Each highlight ends up once in highlightsToSave, either as its local copy or as its
        // server copy.
        highlightsToSave.addAll(updatedCloudHighlights);
    }
}
