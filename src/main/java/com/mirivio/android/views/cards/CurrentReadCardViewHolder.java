package com.mirivio.android.views.cards;

/**
 * Holder of a current-read card on the home screen (the shared card views).
 */
public class CurrentReadCardViewHolder extends CardViewHolder<CurrentReadCardView> {

    public CurrentReadCardViewHolder(CurrentReadCardView view) {
        super(view);
    }
}
