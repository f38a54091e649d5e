/*
 * Lets listeners read content from any event that carries it, such as ChangedContentEvent.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.content.Content;

public interface ContentHoldingEvent {
    Content getContent();
}
