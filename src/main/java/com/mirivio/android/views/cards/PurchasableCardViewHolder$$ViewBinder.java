/*
 * ButterKnife binder for purchasable cards. After the base card binding, it looks up the optional
 * buy label, buy container and strikethrough price and stores them on the holder. Debounced clicks
 * on the buy container go to onBuyClicked, and unbind nulls the three fields.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;

public class PurchasableCardViewHolder$$ViewBinder<T extends com.mirivio.android.views.cards.PurchasableCardViewHolder> extends com.mirivio.android.views.cards.CardViewHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.buy, null);
    target.mBuy = finder.castView(view, R.id.buy, "field 'mBuy'");
    view = finder.findOptionalView(source, R.id.buy_container, null);
    target.mBuyContainer = view;
    // The listener goes on the container rather than on the buy label, so the whole buy area is
    // the tap target; without a container no listener is set.
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBuyClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.strikethrough_price, null);
    target.mStrikethroughPrice = finder.castView(view, R.id.strikethrough_price, "field 'mStrikethroughPrice'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mBuy = null;
    target.mBuyContainer = null;
    target.mStrikethroughPrice = null;
  }
}
