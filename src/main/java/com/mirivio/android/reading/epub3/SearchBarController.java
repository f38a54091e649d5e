/*
 * Controls the in-book search bar. The bar is inflated from a view stub on first show. Its arrows
 * step through Epub3SearchController's results, its label jumps back to the current result, and
 * close clears the selection. As a chapter load and page turn listener it refreshes the chapter
 * title and progress bar, but only while shown. The arrows are disabled while a search request or
 * chapter load is pending.
 */
package com.mirivio.android.reading.epub3;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.ProgressIndicatorBar;

public class SearchBarController implements ContentViewerLifecycleDispatcher.OnChapterLoadListener<Volume>, ContentViewerLifecycleDispatcher.OnPageTurnListener<Volume> {
    private final EPub3Viewer viewer;
    private View main;
    private ImageView next;
    private ImageView prev;
    private TextView label;
    private ProgressIndicatorBar bar;
    /**
     * True between show and close. The listener callbacks do nothing while it is false.
     */
    private boolean isShown;

    public SearchBarController(EPub3Viewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Inflates once and caches the view. Returns null if the stub is not found.
     */
    private View getMain() {
        if (main == null) {
            ViewStub vStub = (ViewStub) viewer.findViewById(R.id.book_search_bar_stub);
            if (vStub != null) {
                main = vStub.inflate();
                initSubViews();
            }
        }
        return main;
    }

    private void initSubViews() {
        prev = (ImageView) main.findViewById(R.id.book_search_bar_back);
        next = (ImageView) main.findViewById(R.id.book_search_bar_forward);
        label = (TextView) main.findViewById(R.id.book_search_bar_text);
        bar = (ProgressIndicatorBar) main.findViewById(R.id.book_search_bar_progress);

        // With right-to-left progression the arrows are swapped and the bar is reversed, so "next"
        // follows reading direction.
        if (viewer.isPageProgressionRightToLeft()) {
            ImageView v = next;
            next = prev;
            prev = v;
            bar.setReverse(true);
        }

        View btnClose = main.findViewById(R.id.book_search_bar_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextSearch();
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevSearch();
            }
        });

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetToLastSearch();
            }
        });

        // Prevent search bar clicks from passing through
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // These calls sync the new views with the current state. They work because show sets
        // isShown before calling getMain.
        onChapterLoaded(viewer);
        onPageLoaded(viewer);
        updateButtons();
    }

    public void show() {
        if (!isShown) {
            // Set before getMain so the first inflation's initial refresh is not skipped by the
            // isShown checks.
            isShown = true;
            getMain().setVisibility(View.VISIBLE);
        }
        // Runs even when the bar is already visible, to refresh the button states.
        update();
    }

    public void update() {
        if (isShown) {
            updateButtons();
        }
    }

    @Override
    public void onGoForward(AbstractContentViewer<Volume> viewer) {}

    @Override
    public void onGoBackward(AbstractContentViewer<Volume> viewer) {}

    @Override
    public void onChapterLoaded(AbstractContentViewer<Volume> v) {
        if (isShown && label != null) {
            label.setText(Epub3SearchController.INSTANCE.getChapterTitle());
        }
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<Volume> viewer) {
        if (isShown && bar != null) {
            bar.setProgress((float) viewer.getCurrentChapterLocationDelegate().getBookProgress(), true);
            updateButtons();
        }
    }

    public boolean isShown() {
        return isShown;
    }

    public void close() {
        // Does nothing before the first show or while hidden. Otherwise it clears the search
        // selection and refreshes the page history view.
        if (main != null && isShown) {
            isShown = false;
            main.setVisibility(View.GONE);
            Epub3SearchController.INSTANCE.resetSelection(viewer);
            viewer.getPageHistoryView().update();
        }
    }

    private void onNextSearch() {
        Epub3SearchController searchController = Epub3SearchController.INSTANCE;
        int selected = searchController.getSelected();
        int maxResults = searchController.getResultCount();
        // Does not wrap. With 5 results and selected 4, it navigates to 4 again.
        if (selected + 1 < maxResults) {
            searchController.navigate(viewer, selected + 1);
            updateButtons();
        } else {
            searchController.navigate(viewer, selected);
            updateButtons();
        }
    }

    private void onPrevSearch() {
        Epub3SearchController searchController = Epub3SearchController.INSTANCE;
        int selected = searchController.getSelected();
        // At index 0 it navigates to the current result again instead of wrapping to the end.
        if (selected - 1 >= 0) {
            searchController.navigate(viewer, selected - 1);
            updateButtons();
        } else {
            searchController.navigate(viewer, selected);
            updateButtons();
        }
    }

    private void onResetToLastSearch() {
        Epub3SearchController searchController = Epub3SearchController.INSTANCE;
        int selected = searchController.getSelected();
        // A negative index means nothing is selected, so there is nowhere to return to.
        if (selected >= 0) {
            searchController.navigate(viewer, selected);
        }
    }

    private void updateButtons() {
        Epub3SearchController searchController = Epub3SearchController.INSTANCE;
        if (searchController.isRequestPending() || viewer.isChapterLoadingInProgress()) {
            // next and prev are null until the bar has been inflated.
            if (next != null) {
                next.setEnabled(false);
            }
            if (prev != null) {
                prev.setEnabled(false);
            }
            return;
        }
        int maxResults = searchController.getResultCount();
        int selected = searchController.getSelected();
        int selDirection = searchController.getSelectionDir(viewer);
        if (next != null) {
            // With 3 results and selected 2, the check 3 < 3 fails, so the button is enabled only
            // when the selection direction is positive.
            next.setEnabled(selected + 1 < maxResults || selDirection > 0);
        }
        if (prev != null) {
            prev.setEnabled(selected - 1 >= 0 || selDirection < 0);
        }
    }
}
