/*
 * Sync event carrying a new entitlement paired with its content, plus a price and a reading state
 * that may be absent. The pair's first element answers getEntitlement and its second answers
 * getContent and supplies the content type. getReadingState builds a new TypedReadingState on
 * every call, synthesizing a default ReadingState when none was supplied.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import android.util.Pair;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Price;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.TypedReadingState;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

public class NewEntitlementEvent
    extends LibrarySyncEvent<Pair<ReadableEntitlement, Content>>
    implements ContentHoldingEvent, PriceHoldingEvent, ReadableEntitlementHoldingEvent, ReadingStateHoldingEvent {

    private final Price mPrice;
    private final ReadingState mReadingState;

    public NewEntitlementEvent(Pair<ReadableEntitlement, Content> eventObject,
                               Price price,
                               ReadingState readingState) {
        super(eventObject);
        mPrice = price;
        mReadingState = readingState;
    }

    @Override
    public ReadableEntitlement getEntitlement() {
        return get().first;
    }

    @Override
    public Content getContent() {
        return get().second;
    }

    @Override
    public Price getPrice() {
        return mPrice;
    }

    @Override
    public TypedReadingState getReadingState() {
        TypedReadingState readingState;
        // With no reading state supplied, a minimal one is built from the entitlement id, the
        // current standard date as priority timestamp, and a last-modified date of 0L.
        if (mReadingState == null) {
            ReadingState reading = new ReadingState();
            /* set required parameters */
            reading.mEntitlementId = getEntitlement().mId;
            reading.mPriorityTimestamp = DateUtil.getStandardDate();
            reading.mStatusInfo = new StatusInfo();
            reading.mStatusInfo.mDateLastModified = 0L;
            // The type comes from the pair's content, so the content must be non-null for either
            // branch to succeed.
            readingState = new TypedReadingState(reading, get().second.getType());
        } else {
            readingState = new TypedReadingState(mReadingState, get().second.getType());
        }
        return readingState;
    }
}
