package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.Price;

/**
 * Changed product metadata: the content as it now is, and its price.
 */
public class ChangedContentEvent extends LibrarySyncEvent<Content> implements ContentHoldingEvent, PriceHoldingEvent {
    private final Price mPrice;

    public ChangedContentEvent(Content content, Price price) {
        super(content);
        mPrice = price;
    }

    @Override
    public Content getContent() {
        return get();
    }

    @Override
    public Price getPrice() {
        return mPrice;
    }
}
