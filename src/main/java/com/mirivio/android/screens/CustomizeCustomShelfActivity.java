/*
 * Lets the user create, edit or delete a custom shelf by typing a name, picking books from a grid
 * or list, and confirming. The activity builds a bare container in code, hosts one fragment in it,
 * and wires the action bar's confirm button to that fragment's click listener. The fragment loads
 * every library book off the UI thread, sorts it, and hands it to an adapter that tracks which
 * books are selected. Confirm or delete locks the UI and calls TagsProvider, whose results reach
 * one shared callback. That callback either chains a content update after a rename, shows an error
 * dialog that unlocks the UI, or finishes the activity.
 */
package com.mirivio.android.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.content.SortType;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.dialog.context.ContextMenuHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.tags.TagActionIds;
import com.mirivio.android.providers.tags.TagCallback;
import com.mirivio.android.providers.tags.TagOperation;
import com.mirivio.android.providers.tags.TagResult;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.nav.AbstractActionBarController;
import com.mirivio.android.screens.nav.CustomShelvesActionBarController;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.RxHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import rx.Observable;

/**
 * Hosts the shelf editor fragment, supplies its action bar controller and options menu, and turns
 * the back key into a leave-or-stay prompt.
 */
public class CustomizeCustomShelfActivity extends KoboActivity {

	/**
	 * Created before super.onCreate; initActionBarController dereferences it, so it must exist
	 * before the controller is built.
	 */
	private CustomizeCustomShelfFragment fragment;

    /**
     * Each value picks one dialog in showErrorMessage; onBack is a confirm-to-leave prompt, and
     * internal is served by the default branch.
     */
    private static enum ErrorState {noName, noBooks, duplicatedName, defaultNameUsed, onBack, internal};


    @Override
	protected void onCreate(Bundle savedInstanceState) {
        fragment =new CustomizeCustomShelfFragment();
        // Replaces the bundle the fragment constructor set, so the fragment's arguments become
        // exactly the intent extras, including the shelf id when editing.
        fragment.setArguments(getIntent().getExtras());
		super.onCreate(savedInstanceState);
		
		// Create fragment container.
		FrameLayout fragmentContainer = new FrameLayout(this);
		fragmentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The id given here must match the one passed to replace below, or the transaction has no
		// container to attach to.
		fragmentContainer.setId(R.id.fragment_container);
		setContentView(fragmentContainer);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		
	}
	
	
	@Override
	protected AbstractActionBarController initActionBarController(ActionBar actionBar) {
        CustomShelvesActionBarController controller = new CustomShelvesActionBarController(this, actionBar);
        String shelfId = getIntent().getStringExtra("SHELF_ID_EXTRA");
        // A missing or empty id means a new shelf, so the count starts at 0; an existing shelf
        // with 3 tagged books starts at 3.
        controller.setNumberOfBooksValue(TextUtils.isEmpty(shelfId) ? 0 : TagsProvider.getInstance().getCustomShelfContentIds(shelfId).size());
        // The confirm button shares the fragment's listener and is handled by its R.id.confirm
        // case.
        controller.setConfirmButtonOnClickListener(fragment.getListener());
        return controller;
	}
	
	
	/**
	 * The base class field holds whatever initActionBarController returned, which is always a
	 * CustomShelvesActionBarController here.
	 */
	protected CustomShelvesActionBarController getActionBarController(){
		return (CustomShelvesActionBarController)actionBarController;
	}


	@Override
	protected OptionsMenuDelegate initOptionsMenuDelegate() {
		return new CustomShelvesOptionsMenuDelegate(); 
	}


	@Override
	public void onBackPressed() {
		// super is not called, so back never leaves directly; only the OK button of the onBack
		// dialog finishes the activity.
		fragment.showErrorMessage(ErrorState.onBack);
	}


	@Override
	public String getTrackingPageName() {
		return null;
	}


	/**
	 * Edits one shelf, or creates one when no shelf is found for the given id, and reports sort
	 * state to the sorting dialog through Sortable.
	 */
	public static class CustomizeCustomShelfFragment extends MainNavFragment implements Sortable {

		/**
		 * Keeps the held shelf current when the provider broadcasts that its id changed.
		 */
		private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mirivio.android.tw.ShelfIdChangedAction".equals(action)) {
                    String oldShelfId = intent.getStringExtra("OLD_SHELF_ID_EXTRA");
                    String newShelfId = intent.getStringExtra("SHELF_ID_EXTRA");
                    // Only swaps when the held shelf is the one whose id changed; the replacement
                    // is fetched fresh by the new id.
                    if (shelf != null && shelf.getId().equals(oldShelfId)) {
                        shelf = TagsProvider.getInstance().getCustomShelf(newShelfId);
                    }
                }
            }
		};

		private View layout;
		private EditText shelfTitle;
		private ImageView clearShelfTitle;
		private View deleteButton;
		private GridView gridView;
		private View progressLarge;
        private ImageView gridViewToggleButton;
		private CustomShelvesGridViewAdapter adapter;
		private Shelf shelf;
        private SortType sortType;

		/**
		 * One listener serves every button on the screen and the action bar confirm button; lockUi
		 * detaches and reattaches it by reference.
		 */
		private final ButtonsOnClickListener listener;
		/**
		 * One callback receives the result of every TagsProvider call this screen makes.
		 */
		private final DefaultCallback callback;

		public CustomizeCustomShelfFragment(){
			listener = new ButtonsOnClickListener();
			callback = new DefaultCallback();
			// No arguments exist yet in a fresh constructor, so a default bundle turns the options
			// menu off; the activity later replaces it with the intent extras.
			if(getArguments() == null){
                Bundle arguments = new Bundle();
                arguments.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
                setArguments(arguments);
            }
		}
		

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated layout is cached, so a recreated view returns the same hierarchy and
            // the view fields set here stay valid.
            if (layout == null) {
                layout = inflater.inflate(R.layout.configure_custom_shelf, container, false);
                gridViewToggleButton = (ImageView) layout.findViewById(R.id.bottom_bar_button_view);
                gridViewToggleButton.setImageDrawable(getGridToggleSelectorDrawable());
                gridViewToggleButton.setOnClickListener(listener);

                View bottomSortButton = layout.findViewById(R.id.bottom_bar_button_sort);
                bottomSortButton.setOnClickListener(listener);

                shelfTitle = (EditText)layout.findViewById(R.id.shelf_title);
                deleteButton = layout.findViewById(R.id.shelf_delete_button);
                deleteButton.setOnClickListener(listener);
                clearShelfTitle = (ImageView)layout.findViewById(R.id.shelf_clear_title_button);
                clearShelfTitle.setImageDrawable(ImageHelper.INSTANCE.getVectorSelector(getContext(), R.drawable.custom_shelf_clear_name, R.drawable.custom_shelf_clear_name_hit));
                clearShelfTitle.setOnClickListener(listener);
                gridView = (GridView)layout.findViewById(R.id.grid_view);
                progressLarge = layout.findViewById(R.id.progress_large);
            }
			return layout;
		}

        /**
         * StateListDrawable uses the first entry whose states all match, so the combined
         * selected+pressed entry must come first and the empty catch-all last. Selected means grid
         * mode is on, so the icon offers list view: pressed in grid mode shows the list hit image,
         * and pressed in list mode shows the grid hit image.
         */
        private StateListDrawable getGridToggleSelectorDrawable() {
            Resources res = getResources();
            Resources.Theme theme = getContext().getTheme();

            VectorDrawableCompat listViewHit = VectorDrawableCompat.create(res, R.drawable.tab_listview_hit, theme);
            VectorDrawableCompat listView = VectorDrawableCompat.create(res, R.drawable.tab_listview, theme);
            VectorDrawableCompat gridViewHit = VectorDrawableCompat.create(res, R.drawable.tab_gridview_hit, theme);
            VectorDrawableCompat gridView = VectorDrawableCompat.create(res, R.drawable.tab_gridview, theme);

            StateListDrawable drawable = new StateListDrawable();

            drawable.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, listViewHit);
            drawable.addState(new int[] { android.R.attr.state_pressed }, gridViewHit);
            drawable.addState(new int[] { android.R.attr.state_selected }, listView);
            drawable.addState(new int[] { }, gridView);
            return drawable;
        }

        @Override
		public String getTitle() {
			return null;
		}


		@Override
		public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
			return null;
		}


		public View.OnClickListener getListener() {
			return listener;
		}


		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Stays null when there are no arguments; shelf then comes back null in create mode,
			// which hides delete below.
			String shelfId = null;
			Bundle extras = getArguments();
			if(extras!=null){
				shelfId  = extras.getString("SHELF_ID_EXTRA");
			}

			shelf = TagsProvider.getInstance().getCustomShelf(shelfId);
            // Must be set before refreshContents, whose result handler sorts with it.
            sortType = SettingsHelper.getInstance().getDefaultSortTypePreference();

			super.onActivityCreated(savedInstanceState);

            gridViewToggleButton.setSelected(TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get())==TabViewType.GridView);
			
			if (shelf != null){
				// Clearing then appending puts the cursor after the end of the existing name.
				shelfTitle.setText("");
				shelfTitle.append(shelf.getName());
				shelfTitle.clearFocus();
				deleteButton.setVisibility(View.VISIBLE);
			}
			else{
				deleteButton.setVisibility(View.GONE);
			}
			
			if (shelf != null){
				// When editing, the keyboard stays hidden on entry and the window pans instead of
				// resizing.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}

			adapter = new CustomShelvesGridViewAdapter(getActivity(), shelf, getKoboActivity().getActionBarController());
			gridView.setOnItemClickListener(adapter);
			gridView.setAdapter(adapter);
			// Applies the stored view type to the adapter and column width; the button's selected
			// state follows from it too.
			setViewType(TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get()));
			refreshContents();
            // Registered last and removed in onDestroy, so it only lives while the fragment does.
            Helper.registerBroadcastReciever(getActivity(), receiver, TagActionIds.SHELF_ID_CHANGE_FILTER);
		}


        @Override
        public void onDestroy() {
            super.onDestroy();
            Helper.unregisterBroadcastReceivers(getActivity(), receiver);
        }

        @Override
        public void changeSortType(SortType type) {
            // Choosing the current type again does nothing; otherwise the adapter's own list is
            // sorted in place and handed back.
            if (sortType != type) {
                sortType = type;
                List<? extends ListItem> contentList = adapter.getItems();
                Collections.sort(contentList, type.getSortingComparator());
                adapter.setItems(contentList);
            }
        }

        private void refreshContents() {
            // Book ids and items are fetched off the UI thread, and the transformer delivers them
            // back on it. The progress spinner shows on subscribe and hides on the result, which
            // is sorted by the current sortType before it reaches the adapter. Errors go to the
            // RxHelper error action, tagged with this activity's simple name.
            Observable.fromCallable(() -> SaxLiveContentProvider.getInstance().getLibraryBookContentIds())
                    .map(contentIds -> SaxLiveContentProvider.getInstance().getLibraryItemsById(contentIds))
                    .compose(RxHelper.getAsyncToUiTransformer())
                    .doOnSubscribe(() -> setLargeProgressVisibility(View.VISIBLE))
                    .subscribe(contents -> {
                        setLargeProgressVisibility(View.GONE);
                        Collections.sort(contents, sortType.getSortingComparator());
                        adapter.setItems(contents);
                    }, RxHelper.errorAction(CustomizeCustomShelfActivity.class.getSimpleName(), "Error fetching contents"));
        }

        @Override
		protected CustomizeCustomShelfActivity getKoboActivity() {
			return (CustomizeCustomShelfActivity)super.getKoboActivity();
		}

        @Override
        public SortType getSortType() {
            return sortType;
        }

        @Override
        public Set<SortType> getSupportedSortTypes() {
            // Reads from the held shelf, so its result depends on which shelf is being edited.
            return shelf.getSupportedSortTypes();
        }

        private void setLargeProgressVisibility(int visibility){
			progressLarge.setVisibility(visibility);
		}

		/**
		 * For dialogs whose message needs no shelf name.
		 */
		void showErrorMessage(ErrorState errorState){
			showErrorMessage(errorState, null);
		}
		
		void showErrorMessage(ErrorState errorState, String oldShelfName){
			// Once detached, getActivity has no host to show dialogs on, so the call is dropped.
			if(!isAdded()){
				return;
			}

			final Activity activity = getActivity();

			switch(errorState){
			case noName:
				// Every message dialog's dismiss action calls lockUi(false), restoring a screen
				// that confirm or delete may have locked.
				DialogFactory
						.getMessageDialog(activity, activity.getString(R.string.empty_name_error_title), activity.getString(R.string.empty_name_error_message), () -> lockUi(false), false)
                        .show(activity);
				break;
			case noBooks:
				DialogFactory
						.getMessageDialog(activity, activity.getString(R.string.empty_shelf_error_title), activity.getString(R.string.empty_shelf_error_message), () -> lockUi(false), false)
                        .show(activity);
				break;
			case duplicatedName:
				DialogFactory
						.getMessageDialog(activity, activity.getString(R.string.duplicate_name_error_title), activity.getString(R.string.duplicate_name_error_message), () -> lockUi(false), false)
                        .show(activity);
				break;
				
			case defaultNameUsed:
				// Reuses the duplicate-name title, with the rejected name formatted into the
				// message.
				DialogFactory
						.getMessageDialog(activity, activity.getString(R.string.duplicate_name_error_title), activity.getString(R.string.default_name_used_error_message, oldShelfName), () -> lockUi(false), false)
                        .show(activity);
				break;
			case onBack:
				// OK finishes the activity and discards edits; cancel only unlocks the UI.
				DialogFactory
						.getTwoButtonDialog(activity.getString(R.string.on_back_pressed_error_title), activity.getString(R.string.on_back_pressed_error_message),
								activity.getString(R.string.on_back_pressed_ok_btn), activity.getString(R.string.on_back_pressed_cancel_btn),
								() -> getActivity().finish(), () -> lockUi(false), false)
                        .show(activity);
				break;				
			default:
				// Reached by internal and by any state without its own case.
				DialogFactory
						.getMessageDialog(activity, activity.getString(R.string.error_dialog_title), activity.getString(R.string.internal_error_error_message), () -> lockUi(false), false)
                        .show(activity);
				break;
			}			
			
		}
		

		/**
		 * Locking removes the confirm listener so confirm cannot fire again while a provider call
		 * runs, shows the spinner, and hides the inputs. Unlocking makes the spinner INVISIBLE,
		 * not GONE. The delete button is touched only when a shelf exists, so it stays GONE in
		 * create mode.
		 */
		private void lockUi(boolean lock){
			if(!isAdded()){
				return;
			}
			getKoboActivity().getActionBarController().setConfirmButtonOnClickListener(lock ? null : listener);
			setLargeProgressVisibility(lock ? View.VISIBLE : View.INVISIBLE);
			if(shelf!=null){
				Helper.setViewVisibility(deleteButton, lock ? View.INVISIBLE : View.VISIBLE);
			}
			Helper.setViewVisibility(shelfTitle,           lock ? View.INVISIBLE : View.VISIBLE);
			Helper.setViewVisibility(clearShelfTitle,      lock ? View.INVISIBLE : View.VISIBLE);
			Helper.setViewVisibility(gridView,             lock ? View.INVISIBLE : View.VISIBLE);
		}

        /**
         * The toggle's selected state mirrors grid mode, and the column width comes from the
         * matching cover or list item dimension.
         */
        private void setViewType(TabViewType viewType){
            adapter.setViewType(viewType);
            if(viewType == TabViewType.GridView){
                gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.library_shelf_cover_container_width));
                gridViewToggleButton.setSelected(true);
            }
            else {
                gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.library_list_item_container_width));
                gridViewToggleButton.setSelected(false);
            }
        }

		/**
		 * Dispatches on the clicked view's id, covering delete, clear title, confirm, sort and
		 * view toggle.
		 */
		final class ButtonsOnClickListener implements View.OnClickListener {
            private ButtonsOnClickListener() {
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.shelf_delete_button: {
                        DialogFactory.getConfirmationDialog(getString(R.string.delete_custom_shelf_title), getString(R.string.delete_custom_shelf_msg),
                                () -> {
                                    lockUi(true);
                                    TagsProvider.getInstance().removeShelf(shelf.getId(), callback);
                                }).show(getActivity());
                        break;
                    }
                    case R.id.shelf_clear_title_button: {
                        shelfTitle.setText("");
                        break;
                    }
                    case R.id.confirm: {
                        String title = shelfTitle.getText().toString();
                        // Checks run in order: a blank or all-space name gives noName; any spacing
                        // or case of "Wishlist", e.g. " wishlist ", gives duplicatedName.
                        if (TextUtils.isEmpty(title.trim())) {
                            showErrorMessage(ErrorState.noName);
                        } else if ("Wishlist".equalsIgnoreCase(title.trim())) {
                            showErrorMessage(ErrorState.duplicatedName);
                        } else {
                            Collection<String> selectedBookIds = adapter.getSelectedBookIds();
                            Collection<String> unselectedBookIds = adapter.getUnselectedBookIds();
                            // A shelf needs at least one selected book before any provider call.
                            if (selectedBookIds.isEmpty()) {
                                showErrorMessage(ErrorState.noBooks);
                            } else {
                                lockUi(true);
                                // The comparator makes contains ignore case and surrounding
                                // spaces, so "Favorites " matches a stored "favorites".
                                Collection<String> defaultsTags = new TreeSet<String>(new CustomComparator());
                                Collection<String> customsTags = new TreeSet<String>(new CustomComparator());
                                defaultsTags.addAll(TagsProvider.getInstance().getDefaultTagsNames());
                                customsTags.addAll(TagsProvider.getInstance().getCustomShelvesNames());
                                // The add-shelf label counts as a reserved default name.
                                defaultsTags.add(getResources().getString(R.string.add_shelf));

                                // An exactly unchanged name on an existing shelf skips all name
                                // checks and only updates its books.
                                if (shelf != null && shelf.getName().equals(title)) {
                                    TagsProvider.getInstance().setShelfContent(shelf.getId(), selectedBookIds, unselectedBookIds, callback);
                                } else if (customsTags.contains(title)) {
                                    showErrorMessage(ErrorState.duplicatedName);
                                } else if (defaultsTags.contains(title)) {
                                    showErrorMessage(ErrorState.defaultNameUsed, title);
                                } else if (shelf == null) {
                                    // New shelves are created with their books in one call, and no
                                    // separate content update follows.
                                    TagsProvider.getInstance().newShelf(title, selectedBookIds, callback);
                                } else {
                                    // The rename reports to DefaultCallback, which updates the
                                    // content once the rename has succeeded.
                                    TagsProvider.getInstance().setShelfName(shelf.getId(), title, callback);
                                }

                            }
                        }
                        break;
                    }
                    case R.id.bottom_bar_button_sort: {
                        // The chosen type comes back through changeSortType, since this fragment
                        // is passed as the Sortable.
                        ContextMenuHelper.showSortingDialog(getActivity(), CustomizeCustomShelfFragment.this, new ArrayList<>(Shelf.DEFAULT_AVAILABLE_SORT_TYPES));
                        break;
                    }
                    case R.id.bottom_bar_button_view: {
                        // Flips between the two view types and persists the choice, so
                        // onActivityCreated restores it next time.
                        TabViewType targetViewType = adapter.getViewType() == TabViewType.GridView ? TabViewType.ListView : TabViewType.GridView;
                        setViewType(targetViewType);
                        SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.put(TabViewType.toInt(targetViewType));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            /**
             * Orders names by their trimmed text, ignoring case.
             */
            class CustomComparator implements Comparator<String> {
                @Override
                public int compare(String str1, String str2) {
                    return str1.trim().compareToIgnoreCase(str2.trim());
                }
            }
		}

		/**
		 * Turns each provider result into the next step: a follow-up content update, an error
		 * dialog, or closing the screen.
		 */
		private final class DefaultCallback implements TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> {

			@Override
			public void failure(Pair<TagOperation, Exception> t) {
				// Only a ShelvesProviderException carrying DuplicateName maps to duplicatedName;
				// every other failure shows the internal error.
				if(t.second instanceof TagsProvider.ShelvesProviderException){
					TagsProvider.ShelvesProviderException exception = (TagsProvider.ShelvesProviderException)t.second;
					showErrorMessage(exception.getResult()==TagResult.DuplicateName ? ErrorState.duplicatedName : ErrorState.internal);
				}
				else{
					showErrorMessage(ErrorState.internal);
				}
			}

			@Override
			public void success(Pair<TagOperation, TagResult> t) {
				// A successful rename chains setShelfContent with the adapter's current selection.
				// That call's success then lands in the else branch below and closes the screen.
				if(t.first==TagOperation.SetShelfName){
					if(t.second== TagResult.Success){
						Collection<String> selectedBookIds   = adapter.getSelectedBookIds();
						Collection<String> unselectedBookIds = adapter.getUnselectedBookIds();
						TagsProvider.getInstance().setShelfContent(shelf.getId(), selectedBookIds, unselectedBookIds, callback);						
					}
					else{
						showErrorMessage(t.second== TagResult.DuplicateName ? ErrorState.duplicatedName : ErrorState.internal);
					}
				}
				else{
					if(t.first==TagOperation.NewShelf && t.second==TagResult.Success){
						// A new shelf is looked up by the typed title so its id can go into the
						// sync notification.
						shelf = TagsProvider.getInstance().getCustomShelfByName(shelfTitle.getText().toString());
					}
					// Without a host there is nothing to notify or finish. Otherwise listeners
					// learn which shelf changed, or null when none is held, before the screen
					// closes.
					if(isAdded()){
                        BookDataContentChangedNotifier.notifyShelfAndContentsSyncFinished(getActivity(), shelf == null ? null : shelf.getId());
						getActivity().finish();
					}
				}
			}


		}
	}
}
