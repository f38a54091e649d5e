/*
 * Describes one library shelf: either a built-in list chosen by LibraryListType with a name from a
 * string resource, or a user CUSTOM shelf backed by a Tag. The shelf type decides which sort types
 * it allows, which stored preference its sort type and filter are read from and written to, and
 * how its items are grouped. Sort and filter choices live in SettingsHelper keyed by type, not in
 * the shelf, so shelves of the same type share them.
 */
package com.mirivio.android.content;

import com.mirivio.android.Application;
import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.content.filters.FiltersHandler;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.Sortable;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class Shelf implements ListItem, Filterable, Sortable {
	/**
	 * Built-in shelf: nameId is a string resource id, read by getName.
	 */
	public Shelf (String id, int nameId, LibraryListType libType) {
		this.id = id;
		this.libType = libType;
		this.nameId = nameId;
		this.setupSupportedSortTypes(this.libType);
	}
	
	/**
	 * Custom shelf from a tag; its id and name come from the tag, so id and nameId stay unset.
	 */
	public Shelf (Tag tag) {
		this.tag = tag;
		this.libType = LibraryListType.CUSTOM;
		this.setupSupportedSortTypes(this.libType);
	}

	@Override
	public String getId() {
		// A tag-backed shelf is identified by the tag's internal id, all others by the id given to
		// the constructor.
		return this.tag != null ? this.tag.getInternalId() : this.id;
	}

	@Override
	public String getParentId() {
		return null;
	}
	
	public Tag getTagInfo() {
		return this.tag;
	}

	@Override
	public Set<SortType> getSupportedSortTypes() {
		return this.availableSortTypes;
	}

	/**
	 * Ignores sort types this shelf does not allow. ALL, BOOKS, IM_READING, FINISHED and PREVIEWS
	 * all write the same default preference, so a change on one of them changes the others as
	 * well.
	 */
	@Override
	public void changeSortType(SortType stype) {
		if (this.availableSortTypes.contains(stype)) {
			switch (this.libType) {
			case ALL:
			case BOOKS:
			case IM_READING:
			case FINISHED:
            case PREVIEWS:
				SettingsHelper.getInstance().setDefaultSortTypePreference(stype);
				break;
			case MAGAZINES:
				SettingsHelper.getInstance().setMagazineSortTypePreference(stype);
				break;
			case CUSTOM:
				SettingsHelper.getInstance().setCustomShelvesSortTypePreference(stype);
				break;
			case BOOKS_TAB:
				SettingsHelper.getInstance().setBooksTabSortTypePreference(stype);
				break;
			case AUTHORS_TAB:
				SettingsHelper.getInstance().setAuthorsTabSortTypePreference(stype);
				break;
			case MAGAZINES_TAB:
				SettingsHelper.getInstance().setMagazinesTabSortTypePreference(stype);
				break;
			case SERIES_TAB:
				SettingsHelper.getInstance().setSeriesTabSortTypePreference(stype);
				break;
			default:
				// do nothing
			}
		}
	}

	@Override
	public SortType getSortType() {
		// Reads the stored preference for this shelf type; the types not listed here, such as ALL
		// or BOOKS, use the default preference.
		SortType stype;
		switch (this.libType) {
		case MAGAZINES:
			stype = SettingsHelper.getInstance().getMagazineSortTypePreference();
			break;
		case CUSTOM:
			stype = SettingsHelper.getInstance().getCustomShelvesSortTypePreference();
			break;
		case BOOKS_TAB:
			stype = SettingsHelper.getInstance().getBooksTabSortType();
			break;
		case AUTHORS_TAB:
			stype = SettingsHelper.getInstance().getAuthorsTabSortType();
			break;
		case MAGAZINES_TAB:
			stype = SettingsHelper.getInstance().getMagazinesTabSortType();
			break;
		case SERIES_TAB:
			stype = SettingsHelper.getInstance().getSeriesTabSortType();
			break;
		default:
			stype = SettingsHelper.getInstance().getDefaultSortTypePreference();
			break;
		}
		
		/** In case the user hasn't selected a valid sort type for this shelf, we should override with something valid */
		if (!this.availableSortTypes.contains(stype)) {
			// Falls back in two steps. For example, on a MAGAZINES_TAB shelf (publisher or
			// recently read) with BY_TITLE stored and BY_AUTHOR as default, neither is allowed, so
			// BY_RECENTLY_READ is returned.
			stype = SettingsHelper.getInstance().getDefaultSortTypePreference();
			if (!this.availableSortTypes.contains(stype)) {
				stype = SortType.BY_RECENTLY_READ;
			}
		}
		
		return stype;
	}

	/**
	 * Only the authors, series and magazines tabs group their items; every other type returns
	 * null.
	 */
	public GroupType getGroupingType() {
		return (this.libType == LibraryListType.AUTHORS_TAB) ? GroupType.BY_AUTHOR : (this.libType == LibraryListType.SERIES_TAB) ? GroupType.BY_SERIES : 
			(this.libType == LibraryListType.MAGAZINES_TAB) ? GroupType.BY_PUBLISHER : null;
	}

	public LibraryListType getType() {
		return this.libType;
	}
	
	/**
	 * Uses the tag's name for custom shelves and otherwise looks up the string resource in the
	 * application context.
	 */
	public String getName() {
		if (this.tag != null) {
			return this.tag.mName;
		} else {
			return Application.getContext().getString(this.nameId);
		}
	}

	/**
	 * Fills the allowed sort types by type; the default set is shared and unmodifiable, the others
	 * are new sets for each shelf. The authors tab depends on IS_JAPAN_APP: one full-name sort
	 * there, separate last-name and first-name sorts elsewhere.
	 */
	private void setupSupportedSortTypes(LibraryListType libType) {
		switch (libType) {
		case ALL:
		case BOOKS:
		case IM_READING:
		case FINISHED:
        case PREVIEWS:
			this.availableSortTypes = DEFAULT_AVAILABLE_SORT_TYPES;
			break;
		case MAGAZINES:
			this.availableSortTypes = EnumSet.of(SortType.BY_ISSUE_DATE, SortType.BY_RECENTLY_READ, SortType.BY_PUBLISHER);
			break;
		case CUSTOM:
		case BOOKS_TAB:
			this.availableSortTypes = EnumSet.of(SortType.BY_RECENTLY_READ, SortType.BY_TITLE, SortType.BY_AUTHOR);
			break;
		case AUTHORS_TAB:
			if (Application.IS_JAPAN_APP) {
				this.availableSortTypes = EnumSet.of(SortType.BY_AUTHOR_FULL_NAME, SortType.BY_RECENTLY_READ);				
			} else {
				this.availableSortTypes = EnumSet.of(SortType.BY_LAST_NAME, SortType.BY_FIRST_NAME, SortType.BY_RECENTLY_READ);
			}
			break;
		case MAGAZINES_TAB:
			this.availableSortTypes = EnumSet.of(SortType.BY_PUBLISHER, SortType.BY_RECENTLY_READ);
			break;
		case SERIES_TAB:
			this.availableSortTypes = EnumSet.of(SortType.BY_SERIES, SortType.BY_RECENTLY_READ);
			break;
		default:
			break;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Shelf [")
			.append("Id=").append(this.getId())
			.append(", ParentId=").append(this.getParentId())
			.append(", Type=").append(this.getType())
			.append(", Name=").append(this.getName())
			.append("]");
		return builder.toString();
	}

	@Override
	public boolean equals(Object object) {
		boolean rc = false;
		// Two shelves are equal when both resolve to the same non-null id, whichever constructor
		// made them.
		if (object instanceof Shelf) {
			Shelf shelf = (Shelf) object;
			if (shelf.getId() != null && shelf.getId().equals(this.getId())) {
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Allowed sort types for the ALL, BOOKS, IM_READING, FINISHED and PREVIEWS shelves.
	 */
	public static final Set<SortType> DEFAULT_AVAILABLE_SORT_TYPES = Collections.unmodifiableSet(EnumSet.of(SortType.BY_AUTHOR, SortType.BY_RECENTLY_READ, SortType.BY_TITLE));
	
	private final LibraryListType libType;
	private Set<SortType> availableSortTypes;
	private String id;
	private int nameId;
	private Tag tag;
	private FilterType mAppliedFilter;

	@Override
	public Set<FilterType> getSupportedFilters() {
		return FiltersHandler.getSupportedFilters(this.libType);
	}

	@Override
	public FilterType getAppliedFilter() {
		// Reads the stored filter for this type only on first use, then keeps it in the field.
		if (this.mAppliedFilter == null) {
			this.mAppliedFilter = SettingsHelper.getInstance().getTabFilterType(this.libType);
		}
		return this.mAppliedFilter;
	}

	@Override
	public void applyFilter(FilterType filterType) {
		// Updates the cached filter and saves it for the shelf type, so other shelves of the same
		// type pick it up when they next read it from settings.
		this.mAppliedFilter = filterType;
		SettingsHelper.getInstance().saveTabFilterType(this.libType, filterType);
	}
}
