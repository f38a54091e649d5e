/*
 * Card holder base for content that can be bought. It binds a buy label, its container and a
 * struck-through price, and starts a purchase for the card's content when the container is tapped.
 * populateBuy shows the buy area only for library previews that are not shown as obtained through
 * a subscription. The label shows a plain buy text without a price, a free text when the price is
 * free, and otherwise the love or default display price. When a love price applies to a user who
 * is not a child, the default price is also shown struck through.
 */
package com.mirivio.android.views.cards;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class PurchasableCardViewHolder<T extends BaseContentCardView> extends CardViewHolder<T> {
    @Bind(R.id.buy) TextView mBuy;
    @Bind(R.id.buy_container) View mBuyContainer;
    @Bind(R.id.strikethrough_price) TextView mStrikethroughPrice;

    public PurchasableCardViewHolder(T view) {
        super(view);
        // The strike-through flag is OR-ed into the existing paint flags so the others are kept;
        // the null check covers layouts without this view.
        if (null != mStrikethroughPrice) { mStrikethroughPrice.setPaintFlags(mStrikethroughPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); }
    }

    @OnClick(R.id.buy_container)
    void onBuyClicked() {
        Content content = getView().mContentListItem.getContent();
        // The purchase is started for the content of the card's current item, using the card's
        // activity.
        PurchaseHelper.INSTANCE.startPurchase(getView().mActivity, content);
    }

    void populateBuy(ContentHolderInterface <Content> contentListItem) {
        // Without a buy label there is nothing to populate, and the container's visibility is left
        // as it is.
        if (null == mBuy) { return; }
        boolean partOfPurchasedSubscription = SubscriptionProvider.getInstance().shouldDisplayAsObtainedViaSubscription(contentListItem);

        // Items that are not LibraryItem instances never count as previews, so they always take
        // the branch that hides the buy area.
        boolean isPreview = contentListItem instanceof LibraryItem && ((LibraryItem) contentListItem).isPreview();
        if (isPreview && !partOfPurchasedSubscription) {
            Price price = PriceProvider.getInstance().getPriceByContentId(contentListItem.getId());
            boolean hasLovePrice = DeviceFactory.INSTANCE.allowKoboLovePrice(price);

            Helper.setViewVisibility(mBuyContainer, View.VISIBLE);
            // For example, an allowed love price with an adult user shows the strikethrough, while
            // a child user or no love price hides it.
            Helper.setViewVisibility(mStrikethroughPrice, hasLovePrice && !UserProvider.getInstance().isUserChild() ? View.VISIBLE : View.GONE);

            String buyText;
            // A null price falls back to the generic buy text, and the free check comes before any
            // love or default display price.
            if (null == price) {
                buyText = mBuy.getContext().getString(R.string.buy);
            } else {
                if (price.isFree()) {
                    buyText = mBuy.getContext().getString(R.string.free_upper);
                } else {
                    if (hasLovePrice) {
                        buyText = mBuy.getContext().getString(R.string.buy_for, price.getLoveDisplayString());
                    } else {
                        buyText = mBuy.getContext().getString(R.string.buy_for, price.getDefaultDisplayString());
                    }
                }
            }

            mBuy.setText(buyText);

            // Uses the same condition as the visibility above, so the default price is written
            // only when the struck-through view is shown.
            if (null != mStrikethroughPrice && hasLovePrice && !UserProvider.getInstance().isUserChild()) {
                mStrikethroughPrice.setText(price.getDefaultDisplayString());
            }

            // Anonymous users still see the price, but the container is disabled so a tap does not
            // start a purchase.
            if (UserProvider.getInstance().isAnonymousUser()) {
                mBuyContainer.setEnabled(false);
            }
        } else {
            // Non-previews and items shown as obtained through a subscription hide the whole buy
            // area.
            Helper.setViewVisibility(mBuyContainer, View.GONE);
        }
    }
}
