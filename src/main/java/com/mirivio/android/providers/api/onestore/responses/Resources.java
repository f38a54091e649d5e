/*
 * Holds the store's resource map: endpoint paths, URL templates, hosts, web page addresses and two
 * feature flags, read from JSON into public fields. A per-locale table of free-book page URLs is
 * kept separately; setFreeBookUrls sets it and getFreeBooksPage queries it, upper-casing the
 * locale and falling back to the EN entry. toString lists the JSON fields for logging.
 */
package com.mirivio.android.providers.api.onestore.responses;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Resources {

    public String categories;
    public String products;
    public String content_access_book;
    public String content_access_issue;
    public String review_sentiment;
    public String library_book;
    public String library_issue;
    public String category;
    public String featured_lists;
    public String user_ratings;
    public String user_recommendations;
    public String taste_profile;
    public String fte_feedback;
    public String user_reviews;
    public String publication;
    public String back_issues;
    public String publication_subscriptions;
    public String library_items;
    public String user_profile;
    public String category_products;
    public String featured_list;
    public String feedback;
    public String book;
    public String magazine_issue;
    public String magazine_subscription;
    public String product_recommendations;
    public String product_reviews;
    public String review;
    public String image_url_template;
    public String image_url_quality_template;
    /**
     * Hosts and page addresses are stored exactly as received; nothing here validates or joins
     * them.
     */
    public String store_host;
    public String social_authorization_host;
    public String social_host;
    public String discovery_host;
    public String eula_page;
    public String password_retrieval_page;
    public String sign_in_page;
    public String registration_page;
    public String privacy_page;
    public String magazine_detail_page;
    public String book_detail_page;
    public String book_landing_page;
    public String magazine_landing_page;
    public String store_top50;
    public String store_newreleases;
    public String purchase_buy_templated;
    public String love_points_redemption_page;
    public String love_dashboard_page;
    public String subs_purchase_buy_templated;
    public String subs_management_page;
    public String subs_landing_page;
    /**
     * These are primitive flags, so a key missing from the JSON leaves them false rather than
     * null.
     */
    public boolean kobo_superpoints_enabled;
    public boolean kobo_subscriptions_enabled;
    public String store_search;

    /**
     * Transient, so Gson and Java serialization both skip it; it stays null until setFreeBookUrls
     * runs. Keys are expected in upper case because lookups upper-case the locale.
     */
    private transient HashMap<String, String> freeBooksMap;

    /**
     * Looks up the locale upper-cased, then falls back to EN. Example: with {EN=a, FR=b}, fr gives
     * b, while de finds no DE and gives a. If EN is also missing, the map is unset, or the locale
     * is null, the result is null.
     */
    public String getFreeBooksPage(String locale) {
        String locUrl = null;
        // This guard keeps an unset map and a null locale from reaching toUpperCase or get; either
        // case returns null.
        if (freeBooksMap != null && locale != null) {
            locUrl = freeBooksMap.get(locale.toUpperCase(Locale.US));
            if (locUrl == null) {
                // we don't have this locale, default to English
                locUrl = freeBooksMap.get("EN");
            }
        }
        // Callers must handle null here; no default URL is built.
        return locUrl;
    }

    /**
     * Copies the given map so later changes by the caller do not reach this object; a null map
     * throws NullPointerException. Keys are kept as given, so a lower-case key such as fr never
     * matches a lookup.
     */
    public void setFreeBookUrls(Map<String, String> urls) {
        freeBooksMap = new HashMap<String, String>(urls);
    }

    /**
     * Covers every JSON field in declaration order but not the free-books map;
     * kobo_subscriptions_enabled is labeled kobo_subscription_enabled in the output.
     */
    @Override
    public String toString() {
        return "Resources [categories=" + categories
                                        + ", products=" + products
                                        + ", content_access_book=" + content_access_book
                                        + ", content_access_issue=" + content_access_issue
                                        + ", review_sentiment=" + review_sentiment
                                        + ", library_book=" + library_book
                                        + ", library_issue=" + library_issue
                                        + ", category=" + category
                                        + ", featured_lists=" + featured_lists
                                        + ", user_ratings=" + user_ratings
                                        + ", user_recommendations=" + user_recommendations
                                        + ", taste_profile=" + taste_profile
                                        + ", fte_feedback=" + fte_feedback
                                        + ", user_reviews=" + user_reviews
                                        + ", publication=" + publication
                                        + ", back_issues=" + back_issues
                                        + ", publication_subscriptions=" + publication_subscriptions
                                        + ", library_items=" + library_items
                                        + ", user_profile=" + user_profile
                                        + ", category_products=" + category_products
                                        + ", featured_list=" + featured_list
                                        + ", feedback=" + feedback
                                        + ", book=" + book
                                        + ", magazine_issue=" + magazine_issue
                                        + ", magazine_subscription=" + magazine_subscription
                                        + ", product_recommendations=" + product_recommendations
                                        + ", product_reviews=" + product_reviews
                                        + ", review=" + review
                                        + ", image_url_template=" + image_url_template
                                        + ", image_url_quality_template=" + image_url_quality_template
                                        + ", store_host=" + store_host
                                        + ", social_authorization_host=" + social_authorization_host
                                        + ", social_host=" + social_host
                                        + ", discovery_host=" + discovery_host
                                        + ", eula_page=" + eula_page
                                        + ", password_retrieval_page=" + password_retrieval_page
                                        + ", sign_in_page=" + sign_in_page
                                        + ", registration_page=" + registration_page
                                        + ", privacy_page=" + privacy_page
                                        + ", magazine_detail_page=" + magazine_detail_page
                                        + ", book_detail_page=" + book_detail_page
                                        + ", book_landing_page=" + book_landing_page
                                        + ", magazine_landing_page=" + magazine_landing_page
                                        + ", store_top50=" + store_top50
                                        + ", store_newreleases=" + store_newreleases
                                        + ", purchase_buy_templated=" + purchase_buy_templated
                                        + ", love_points_redemption_page=" + love_points_redemption_page
                                        + ", love_dashboard_page=" + love_dashboard_page
                                        + ", subs_purchase_buy_templated=" + subs_purchase_buy_templated
                                        + ", subs_management_page=" + subs_management_page
                                        + ", subs_landing_page=" + subs_landing_page
                                        + ", kobo_superpoints_enabled=" + kobo_superpoints_enabled
                                        + ", kobo_subscription_enabled=" + kobo_subscriptions_enabled
                                        + ", store_search=" + store_search
                                        + "]";
    }

}
