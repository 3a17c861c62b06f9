/*
 * Drives a vertical list of sound rows, each holding a horizontal pager of pictures, and routes
 * the buttons on each page to playback, ringtone saving, removal and favorite actions on the
 * activity and two fetchers. Every controller call looks up the list by view id and forwards a
 * row-indexed command to GalleryAdapter, whose SoundItem list index is the row number used
 * throughout. Each row binds its own HorizontalAdapter with lastPage + 1 pages. Pages read the
 * shared bitmap cache, the selectedIds favorites list and savedPages, the last under a lock that
 * updateMarks also holds. Flags on SoundItem such as playing, stoppedAt, pendingDownloads and
 * ringtoneWindowPages are changed by controller calls and drawn on the next bind.
 */
package com.cydafen.ChristmasRingtones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.LruCache;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;

import model.FavoritesStore;
import model.ProgressValue;
import awstypes.AwsRegion;
import ui.ViewHelper;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryController {
    /**
     * Starts at -1. updateVuMeter copies it into each item's meterSoundId.
     */
    public static int lastPlayedId = -1;
    /**
     * Favorite ringtone ids, read as Integer elements when pages bind. A like click adds or
     * removes ids here and saves the list, and replaceSelected swaps its contents for a new set.
     */
    private ArrayList selectedIds = new ArrayList();
    /**
     * Chooses the page layout: true shows only ringtoneSetButton, false shows ringtoneButton,
     * which opens the inline ringtone window.
     */
    private final boolean compactMode;
    /**
     * Monitor shared by updateMarks and page binding for access to savedPages.
     */
    private final Integer lock = 0;
    private ImagesActivity activity;
    /**
     * Shared by both picture loaders and read directly in page bind. Keys are a resource id string
     * for page 0 and a webp file name for the other pages.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private ImageFetcher playFetcher;
    private ImageSaveFetcher saveFetcher;
    /**
     * First visible row from the previous scroll event. The FAB scroll listener compares against
     * it to tell scroll direction.
     */
    private int firstVisibleItem = 0;
    /**
     * Region handed to every play, save and picture fetch. The constructor sets it and the consent
     * callback may replace it.
     */
    private AwsRegion region;

    /**
     * Adds or removes one pending-download entry on a row through setPendingAt. A
     * NullPointerException from the lookup is logged rather than thrown.
     */
    public void updateItemFlag(int row, boolean pending) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        try {
            GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPendingAt(row, pending);
            }
        } catch (NullPointerException e) {
            CatchException.logException(e);
        }
    }

    /**
     * Tears down in order: stop any fling, detach the adapter and layout manager so no more binds
     * run, then empty the old adapter's list, the bitmap cache and the favorites list. The adapter
     * is read before setAdapter(null) so it can still be cleared afterwards.
     */
    public void release() {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        recyclerView.stopScroll();
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        adapter.clearItems();
        bitmapCache.evictAll();
        selectedIds.clear();
    }

    /**
     * Starts a play fetch for one row with the current region and passes this controller to the
     * fetcher. Nothing happens when playFetcher is null.
     */
    public void playTrack(ProgressValue progressValue, int row) {
        if (playFetcher != null) {
            playFetcher.startFetch(progressValue, row, this, region);
        }
    }

    /**
     * A full rebind. replaceSelected relies on it so every like button is redrawn against the new
     * selectedIds.
     */
    public void refreshAdapter() {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Marks one row as playing through setSelection, which clears playing on every other row.
     */
    public void selectItem(int row) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        adapter.setSelection(row, true);
    }

    /**
     * With checked false this clears playing on the row and stamps stoppedAt, which updateVuMeter
     * uses to keep the meter visible for a short time.
     */
    public void setItemChecked(int row, boolean checked) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        adapter.setSelection(row, checked);
    }

    /**
     * Opens (checked true) or closes the ringtone window on one page of one row. setSubSelection
     * clears the window on every other row.
     */
    public void setSubItemChecked(int row, int position, boolean checked) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        adapter.setSubSelection(row, position, checked);
    }

    public void replaceSelected(ArrayList ids) {
        selectedIds.clear();
        selectedIds.addAll(ids);
        refreshAdapter();
    }

    public void scrollToPosition(int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Delegates to the adapter, which also renumbers each item's row after sorting.
     */
    public void sortByNameAsc() {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        adapter.sortByNameAscending();
    }

    public void sortByNameDesc() {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        adapter.sortByNameDescending();
    }

    public void markItemStopped(int row) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        try {
            // row is checked only against the upper bound, and other failures are logged.
            // Clearing playing and stamping the time lets updateVuMeter stop the meter.
            if (row < adapter.getItemCount()) {
                adapter.getItem(row).playing = false;
                adapter.getItem(row).stoppedAt = SystemClock.uptimeMillis();
                // notifyItemChanged rebinds this row, and bind then takes the updateVuMeter branch
                // because playing is false.
                adapter.notifyItemChanged(row);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    /**
     * Cancels any play fetch, then installs a fresh adapter over declaredList. The old adapter is
     * read before the swap so its list can be cleared after the new one is in place.
     */
    public void resetAdapter(ArrayList declaredList) {
        playFetcher.cancelFetch();
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
        recyclerView.setAdapter(new GalleryAdapter(declaredList));
        adapter.clearItems();
    }

    /**
     * Forwards the ready items to the adapter, which rebuilds savedPages under the lock. Lookup
     * failures by NullPointerException are logged.
     */
    public void updateMarks(List progressValues) {
        RecyclerView recyclerView = activity.findViewById(R.id.gallery_list);
        try {
            GalleryAdapter adapter = (GalleryAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updateMarks(progressValues);
            }
        } catch (NullPointerException e) {
            CatchException.logException(e);
        }
    }

    public GalleryController(ImagesActivity activity, final boolean compactMode) {
        this.activity = activity;
        this.compactMode = compactMode;

        // maxMemory is in bytes, so this is the heap limit in KB. For example, a 256 MB limit
        // gives 262144 KB and a cache of 65536 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB to match the cache limit. A 1080 by 720 RGB_565 bitmap
                // takes 1080 * 720 * 2 = 1555200 bytes, which counts as 1518.
                return bitmap.getByteCount() / 1024;
            }
        };
        // region is passed to every later fetch. Fetches started before the callback below fires
        // use the region read here.
        region = RingtoneDownloader.getRegion(this.activity);
        // The consent request runs only when the region read above equals DEFAULT_REGION. If the
        // update succeeds, region is read again. If it fails, region keeps its earlier value.
        if (region == RingtoneDownloader.RemoteUrls.DEFAULT_REGION) {
            String[] publisherIds = {"pub-0000000000000000"};
            ConsentInformation consentInformation = ConsentInformation.getInstance(this.activity);

            consentInformation.requestConsentInfoUpdate(publisherIds,
                    new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // User's consent status successfully updated.
                            region = RingtoneDownloader.getRegion(GalleryController.this.activity);
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // User's consent status failed to update.
                        }
                    });
        }
        // Both fetchers are built before any list binding, since page clicks and arrow clicks call
        // them.
        playFetcher = new ImageFetcher(this.activity);
        saveFetcher = new ImageSaveFetcher(this.activity);
        RecyclerView recyclerView = this.activity.findViewById(R.id.gallery_list);

        final FloatingActionButton fab = this.activity.findViewById(R.id.fab);

        // Lets the list pass scroll deltas on to a nested-scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // Hides the FAB when the first visible row moves forward and shows it when
                    // that row moves back. For example, 3 to 5 hides it, 5 to 4 shows it, and an
                    // unchanged position leaves it as is.
                    if (firstVisibleItemPosition > firstVisibleItem) {
                        if (fab.isShown()) {
                            fab.hide();
                        }
                    } else if (firstVisibleItemPosition < firstVisibleItem) {
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    }
                    firstVisibleItem = firstVisibleItemPosition;
                }
            }
        });

        // The list starts with an empty adapter, and resetAdapter later replaces it with real
        // items.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new GalleryAdapter(new ArrayList()));
        recyclerView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged redraws a row at once and shows no change
        // animation.
        recyclerView.setItemAnimator(null);

        // Applied after the layout manager and adapter are set.
        ViewHelper.apply(recyclerView);
    }

    /**
     * Outer vertical adapter. The index in items is the row number that controller methods,
     * item.row and page clicks all use, so any reorder has to renumber row.
     */
    public class GalleryAdapter extends RecyclerView.Adapter {
        private ArrayList items;

        /**
         * pendingDownloads works as a counter: each true adds one entry and each false removes one,
         * never going below empty. downloadProgress stays visible while any entry remains.
         * Positions at or past the end are ignored, and position must not be negative.
         */
        private void setPendingAt(int position, boolean pending) {
            if (position < items.size()) {
                SoundItem item = (SoundItem) items.get(position);
                if (pending) {
                    item.pendingDownloads.add(true);
                } else {
                    if (item.pendingDownloads.size() > 0) {
                        item.pendingDownloads.remove(0);
                    }
                }
                notifyItemChanged(position);
            }
        }

        /**
         * Throws for a row outside the list. markItemStopped guards the upper bound itself and
         * logs any other failure.
         */
        private SoundItem getItem(int row) {
            return (SoundItem) items.get(row);
        }

        /**
         * Used when the row is not playing. If the item's last meter id matches its own ringtone
         * and it stopped less than 200 ms ago, the meter stays visible and stop is called with
         * true. Otherwise it is stopped with false and hidden. For example, a stop 150 ms before
         * bind takes the first branch and one 250 ms before takes the second.
         */
        private void updateVuMeter(VuMeterView vumeter, SoundItem item) {
            if (item.meterSoundId == item.progress.ringtoneId && SystemClock.uptimeMillis() - item.stoppedAt < 200) {
                vumeter.stop(true);
            } else {
                vumeter.stop(false);
                vumeter.setVisibility(View.GONE);
            }
            // The static id is copied whether or not the meter was stopped, so the next bind
            // compares against it.
            item.meterSoundId = GalleryController.lastPlayedId;
        }

        /**
         * At most one row has playing set. Every other set row is cleared and stamped, and rows
         * already clear are skipped without a refresh. A row outside the list clears all rows.
         */
        private void setSelection(int row, boolean selected) {
            for (int i = 0; i < items.size(); i++) {
                SoundItem item = (SoundItem) items.get(i);
                if (i == row) {
                    item.playing = selected;
                    if (!selected) {
                        item.stoppedAt = SystemClock.uptimeMillis();
                    }
                } else {
                    if (item.playing) {
                        item.playing = false;
                        item.stoppedAt = SystemClock.uptimeMillis();
                    } else {
                        continue;
                    }
                }
                // Only the target row and rows that were playing reach this call, so rows already
                // idle are not rebound.
                notifyItemChanged(i);
            }
        }

        /**
         * After this call only the target row can hold a ringtoneWindowPages entry, and it holds at
         * most one position.
         */
        private void setSubSelection(int row, int position, boolean selected) {
            // once set, the flag stays set for the remaining rows
            boolean setPopVisibility = false;
            // Rows before the target always trigger notifyDataSetChanged. At and after the target,
            // notifyItemChanged is used only if the target had an open window before this call.
            for (int i = 0; i < items.size(); i++) {
                SoundItem item = (SoundItem) items.get(i);
                if (i == row) {
                    if (!item.ringtoneWindowPages.isEmpty()) {
                        setPopVisibility = true;
                    }
                    item.ringtoneWindowPages.clear();
                    if (selected) {
                        item.ringtoneWindowPages.add(position);
                    }
                } else {
                    item.ringtoneWindowPages.clear();
                }
                if (setPopVisibility) {
                    notifyItemChanged(i);
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Shows a 20-block meter and records this row's ringtone id, so a later updateVuMeter
         * right after a stop finds a match.
         */
        private void startVuMeter(VuMeterView vumeter, SoundItem item) {
            vumeter.setVisibility(View.VISIBLE);
            vumeter.setBlockNumber(20);
            vumeter.resume(true);
            item.meterSoundId = item.progress.ringtoneId;
        }

        private void sortByNameAscending() {
            // Collator orders titles by the rules of the activity's language rather than by raw
            // character values.
            final Collator collator = Collator.getInstance(LocaleManager.getLocale(activity));
            Collections.sort(items, new Comparator() {
                public int compareTitles(SoundItem first, SoundItem second) {
                    return collator.compare(first.title, second.title);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareTitles((SoundItem) o1, (SoundItem) o2);
                }
            });

            // Renumber row to the new list order. Controller calls address rows by this list
            // index, so skipping this would target the wrong row.
            for (int i = 0; i < items.size(); i++) {
                ((SoundItem) items.get(i)).row = i;
            }
            notifyDataSetChanged();
        }

        private void sortByNameDescending() {
            final Collator collator = Collator.getInstance(LocaleManager.getLocale(activity));
            Collections.sort(items, new Comparator() {
                public int compareTitles(SoundItem first, SoundItem second) {
                    // Swapping the arguments reverses the collator order, giving descending
                    // titles.
                    return collator.compare(second.title, first.title);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareTitles((SoundItem) o1, (SoundItem) o2);
                }
            });
            // Renumbers row just as in the ascending sort.
            for (int i = 0; i < items.size(); i++) {
                ((SoundItem) items.get(i)).row = i;
            }
            notifyDataSetChanged();
        }

        /**
         * Rebuilds savedPages for every row from scratch. Rows with no matching ringtoneId end up
         * empty, and an empty list clears all marks. The work is rows times readyItems.
         */
        private void updateMarks(List readyItems) {
            // The same lock is held while bind reads savedPages, so a page never sees a
            // half-rebuilt list.
            synchronized (lock) {
                for (int k = 0; k < items.size(); k++) {
                    SoundItem item = (SoundItem) items.get(k);
                    item.savedPages.clear();
                    for (int i = 0; i < readyItems.size(); i++) {
                        // An id that appears several times with different positions adds each of
                        // those positions to the row's savedPages.
                        if (((ProgressValue) readyItems.get(i)).ringtoneId == item.progress.ringtoneId) {
                            item.savedPages.add(((ProgressValue) readyItems.get(i)).position);
                        }
                    }
                }
            }
            // Runs after the lock is released, so the rebinds it triggers can take the lock in
            // page bind.
            notifyDataSetChanged();
        }

        /**
         * Only starts a smooth scroll. progress.position is written later by the idle-scroll
         * listener set up in bind, once the pager settles.
         */
        public void moveNext(SoundItem item, RecyclerView horizontalList) {
            int currentPosition = item.progress.position;
            // A single-page row (lastPage 0) does not move. Its arrows are hidden in bind.
            if (item.lastPage > 0) {
                // Pages run from 0 to lastPage, and stepping past the last one wraps to 0. For
                // example, with lastPage = 3, next from 3 goes to 0.
                if (currentPosition < item.lastPage) {
                    currentPosition++;
                } else {
                    currentPosition = 0;
                }
                // Dropping pending entries hides downloadProgress on the next bind for the page
                // being left.
                item.pendingDownloads.clear();
                horizontalList.smoothScrollToPosition(currentPosition);
            }
        }

        /**
         * Mirror of moveNext. It steps back one page and also relies on the idle-scroll listener
         * to store the new position.
         */
        public void movePrevious(SoundItem item, RecyclerView horizontalList) {
            int currentPosition = item.progress.position;
            if (item.lastPage > 0) {
                if (currentPosition > 0) {
                    currentPosition--;
                } else {
                    // Stepping back from page 0 wraps to the last page, lastPage.
                    currentPosition = item.lastPage;
                }
                item.pendingDownloads.clear();
                horizontalList.smoothScrollToPosition(currentPosition);
            }
        }


        /**
         * Holds one row's views: the horizontal pager with its indicator, title, meter and the
         * previous, next and wiki buttons, all sharing this holder's onClick.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            RecyclerView horizontalList;

            FontTextView titleText;

            VuMeterView vuMeter;

            ImageView previousButton;
            ImageView nextButton;
            ImageView wikiButton;
            IndefinitePagerIndicator pageIndicator;

            private ItemViewHolder(View itemView) {
                super(itemView);

                horizontalList = itemView.findViewById(R.id.horizontal_list);
                titleText = itemView.findViewById(R.id.gallery_text);
                vuMeter = itemView.findViewById(R.id.vumeter);
                previousButton = itemView.findViewById(R.id.button_previous);
                nextButton = itemView.findViewById(R.id.button_next);
                wikiButton = itemView.findViewById(R.id.button_wiki);
                pageIndicator = itemView.findViewById(R.id.pageViewIndicator);
                previousButton.setOnClickListener(this);
                nextButton.setOnClickListener(this);
                wikiButton.setOnClickListener(this);
            }


            /**
             * Builds a new horizontal layout manager and HorizontalAdapter for the item on each
             * bind, so a recycled holder shows the pages of the row it is bound to now.
             */
            private void bind(final SoundItem item, final int position) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(),
                        LinearLayoutManager.HORIZONTAL, false);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                // Item prefetch is off for the inner pager.
                layoutManager.setItemPrefetchEnabled(false);
                horizontalList.setLayoutManager(layoutManager);

                horizontalList.setAdapter(new HorizontalAdapter(item));
                horizontalList.setHasFixedSize(true);
                // PagerSnapHelper.attachToRecyclerView throws if a fling listener is already set.
                // Clearing it first lets a fresh snap helper attach each time the holder is
                // rebound.
                horizontalList.setOnFlingListener(null);
                horizontalList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // The current page is read only once scrolling is idle, after
                        // PagerSnapHelper has settled on one page.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int currentPosition = -1;
                            try {
                                currentPosition = ((LinearLayoutManager)
                                        horizontalList.getLayoutManager()).findFirstVisibleItemPosition();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            if (currentPosition != -1) {
                                // The item is looked up by the position captured at bind time. A
                                // settled page equal to the stored one changes nothing.
                                if (currentPosition != ((SoundItem) items.get(position)).progress.position) {
                                    // A position past lastPage is not stored, so progress.position
                                    // stays within 0 to lastPage.
                                    if (currentPosition <= ((SoundItem) items.get(position)).lastPage) {
                                        ((SoundItem) items.get(position)).progress.position = currentPosition;
                                    }

                                    // Leaving a page stops playback if this row is playing.
                                    if (item.playing) {
                                        activity.stopPlayback();
                                    }

                                    // An open ringtone window belongs to the page being left, so
                                    // it is closed and the row is redrawn.
                                    if (!item.ringtoneWindowPages.isEmpty()) {
                                        item.ringtoneWindowPages.clear();
                                        GalleryAdapter.this.notifyItemChanged(position);
                                    }

                                    if (item.likeAnimating) {
                                        item.likeAnimating = false;
                                        GalleryAdapter.this.notifyItemChanged(position);
                                    }

                                }
                            }
                        }
                    }


                });
                PagerSnapHelper mSnapHelper = new PagerSnapHelper();
                mSnapHelper.attachToRecyclerView(horizontalList);

                pageIndicator.attachToRecyclerView(horizontalList);
                // Restores the page saved in progress.position when the row is bound again.
                horizontalList.scrollToPosition(((SoundItem) items.get(position)).progress.position);

                ViewHelper.apply(horizontalList);
                // Rows with a single page (lastPage 0) hide the arrows and the page indicator.
                int arrowsVisibility = item.lastPage > 0 ? View.VISIBLE : View.GONE;
                previousButton.setVisibility(arrowsVisibility);
                nextButton.setVisibility(arrowsVisibility);
                pageIndicator.setVisibility(arrowsVisibility);


                titleText.applyItemStyle(activity);
                titleText.setText(item.title);
                titleText.setContentDescription(item.title);
                titleText.setOnClickListener(null);
                // A wikiLink of "-" hides the wiki button even when the activity reports it as
                // available.
                if (activity.isWikiAvailable() && !item.wikiLink.contentEquals("-")) {
                    wikiButton.setVisibility(View.VISIBLE);
                } else {
                    wikiButton.setVisibility(View.GONE);
                }
                // A playing row starts the meter. Any other row goes through updateVuMeter, which
                // either keeps a just-stopped meter briefly or hides it.
                if (item.playing) {
                    startVuMeter(vuMeter, item);
                } else {
                    updateVuMeter(vuMeter, item);
                }
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition is -1 when the holder is not bound to a position, and the
                // range check drops such clicks.
                int position = getAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    SoundItem item = (SoundItem) items.get(position);
                    ProgressValue progress = item.progress;
                    if (view.getId() == previousButton.getId()) {
                        // A page change cancels any play fetch still running before the pager
                        // moves.
                        playFetcher.cancelFetch();
                        // For right-to-left languages the arrows are swapped, so the previous
                        // button calls moveNext and the next button calls movePrevious.
                        if (LocaleManager.isRTL(activity.language)) {
                            moveNext(item, horizontalList);
                        } else {
                            movePrevious(item, horizontalList);
                        }
                    } else if (view.getId() == nextButton.getId()) {
                        playFetcher.cancelFetch();
                        if (LocaleManager.isRTL(activity.language)) {
                            movePrevious(item, horizontalList);
                        } else {
                            moveNext(item, horizontalList);
                        }
                    } else if (view.getId() == wikiButton.getId()) {
                        // The wiki request is given the row's own ProgressValue, not a copy.
                        activity.onWikiRequested(progress);
                    }
                }
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Detaches the inner pager on recycle, so a recycled holder does not keep scrolling or
         * holding the earlier row's adapter.
         */
        public void releaseViewHolder(ItemViewHolder holder) {
            super.onViewRecycled(holder);
            holder.horizontalList.stopScroll();
            holder.horizontalList.setAdapter(null);
            holder.horizontalList.setLayoutManager(null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            SoundItem item = (SoundItem) items.get(position);
            holder.bind(item, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            releaseViewHolder((ItemViewHolder) holder);
        }

        /**
         * Empties the list this adapter shares with whoever passed it in, without notifying the
         * view.
         */
        private void clearItems() {
            items.clear();
        }

        public GalleryAdapter(ArrayList items) {
            this.items = items;
        }
    }

    /**
     * Pager adapter for one SoundItem, built anew on each row bind. Each page reuses the same
     * item, with the page index as position.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter {

        private SoundItem item;

        @Override
        public int getItemCount() {
            // lastPage is the last page index, so there are lastPage + 1 pages. For example,
            // lastPage = 2 gives pages 0, 1 and 2. Page 0 comes from a resource and the rest from files.
            return item.lastPage + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((HorizontalViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            releaseViewHolder((HorizontalViewHolder) holder);
        }


        public void bindPage(HorizontalViewHolder holder, int position) {
            holder.bind(item, position);
        }

        @Override
        public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_horizontal_list_item, parent, false);
            return new HorizontalViewHolder(view);
        }

        /**
         * Removes the like animation's listeners and cancels it, so an end callback added for an
         * earlier page does not run once the view is reused.
         */
        public void releaseViewHolder(HorizontalViewHolder holder) {
            super.onViewRecycled(holder);
            holder.likeButton.removeAllAnimatorListeners();
            holder.likeButton.cancelAnimation();
        }

        public HorizontalAdapter(SoundItem item) {
            this.item = item;
        }

        /**
         * One picture page. The buttons on it all go to this holder's onClick, which tells them
         * apart by view id.
         */
        private class HorizontalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView image;

            ImageView pauseButton;

            ImageView playButton;
            LinearLayout ringtoneWindow;

            ImageView globalRingtoneButton;
            ImageView contactRingtoneButton;
            ImageView alarmRingtoneButton;
            ImageView smsRingtoneButton;
            ImageView ringtoneButton;
            ImageView ringtoneCloseButton;
            ImageView trashButton;
            ImageView ringtoneSetButton;

            LottieAnimationView pictureProgress;

            LottieAnimationView downloadProgress;

            FontTextView errorText;
            LottieAnimationView likeButton;

            public void bind(SoundItem item, final int position) {

                // The image width was already set to the screen width in the constructor.
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                // The page height comes from pictureHeight, the same field later passed to both
                // image loaders.
                layoutParams.height = item.pictureHeight;


                // The ringtone window is drawn only on the page stored in ringtoneWindowPages.
                // Play and pause are hidden there either way.
                if (!item.ringtoneWindowPages.isEmpty() && item.ringtoneWindowPages.contains(position)) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    // Compact mode never shows the window and offers only the set button.
                    // Otherwise the window and its close button are shown.
                    if (compactMode) {
                        ringtoneWindow.setVisibility(View.GONE);
                        ringtoneButton.setVisibility(View.GONE);
                        ringtoneCloseButton.setVisibility(View.GONE);
                        ringtoneSetButton.setVisibility(View.VISIBLE);
                    } else {
                        ringtoneWindow.setVisibility(View.VISIBLE);
                        ringtoneButton.setVisibility(View.GONE);
                        ringtoneCloseButton.setVisibility(View.VISIBLE);
                        ringtoneSetButton.setVisibility(View.GONE);
                    }
                } else {
                    // Pause is shown while the row is marked playing, and play otherwise.
                    if (item.playing) {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);

                    } else {
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);

                    }
                    // With the window closed, compact mode shows the set button, and normal mode
                    // shows the button that opens the window.
                    if (compactMode) {
                        ringtoneSetButton.setVisibility(View.VISIBLE);
                        ringtoneWindow.setVisibility(View.GONE);
                        ringtoneButton.setVisibility(View.GONE);
                        ringtoneCloseButton.setVisibility(View.GONE);
                    } else {
                        ringtoneWindow.setVisibility(View.GONE);
                        ringtoneButton.setVisibility(View.VISIBLE);
                        ringtoneCloseButton.setVisibility(View.GONE);
                        ringtoneSetButton.setVisibility(View.GONE);
                    }

                }



                // savedPages is read under the lock that updateMarks holds while rewriting it.
                synchronized (lock) {
                    // The trash button starts hidden and is shown only when this page index is in
                    // savedPages.
                    trashButton.setVisibility(View.GONE);
                    for (int i = 0; i < item.savedPages.size(); i++) {
                        if (((Integer) item.savedPages.get(i)).intValue() == position) {
                            trashButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

                // Linear search of the favorites list for this row's ringtone id, comparing
                // unboxed int values.
                boolean isSelected = false;
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (((Integer) selectedIds.get(i)).intValue() == item.progress.ringtoneId) {
                        isSelected = true;
                        break;
                    }
                }

                likeButton.setSelected(isSelected);
                likeButton.cancelAnimation();
                likeButton.setMinAndMaxProgress(0f, 1f);
                likeButton.setSpeed(1.5f);
                // Any earlier animation is cancelled and the full range restored, then the frame
                // is set from membership: 0.5 for a favorite and 1 for one that is not.
                likeButton.setProgress(isSelected ? 0.5f : 1f);
                String cacheKey;
                String fileName;
                int resId = 0;


                // Page 0 is keyed by its picture resource id. Later pages are keyed by the webp
                // name derived from the sound file name for that page, and the same name is the
                // file the loader reads.
                if (position == 0) {
                    resId = item.pictureRes;
                    cacheKey = String.valueOf(resId);
                    fileName = "";
                } else {
                    // A new ProgressValue is built so position can be set for this page without
                    // changing item.progress.
                    ProgressValue progressValue = new ProgressValue(item.progress);
                    progressValue.position = position;
                    cacheKey = activity.getSoundFileName(progressValue);
                    cacheKey = PictureLoader.getWebpFileName(cacheKey);
                    fileName = cacheKey;
                }

                Bitmap thumbnail = null;

                // A cache hit is drawn at once and skips the loaders.
                if (bitmapCache != null) {
                    thumbnail = bitmapCache.get(cacheKey);
                    if (thumbnail != null) {
                        image.setImageBitmap(thumbnail);
                    }
                }
                // On a miss the page shows a placeholder background and a visible spinner, and the
                // image is tagged with the spinner and page position before loading starts.
                if (thumbnail == null) {
                    image.setBackgroundColor(Color.parseColor("#2A2A2A"));
                    ImageHolder holder = new ImageHolder();
                    holder.progress = pictureProgress;
                    holder.position = position;
                    image.setTag(holder);
                    pictureProgress.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        // Page 0 is decoded from the resource at pictureWidth by pictureHeight in
                        // RGB_565 and given the shared cache.
                        BitmapLoaderFromResource.loadBitmap(activity, resId,
                                image, item.pictureWidth, item.pictureHeight,
                                Bitmap.Config.RGB_565, bitmapCache);
                    } else {
                        // Other pages load from the file, with errorText for failures and the
                        // current region passed on.
                        PictureLoader.loadPicture(activity, fileName, image,
                                errorText, item.pictureWidth,
                                item.pictureHeight, Bitmap.Config.RGB_565,
                                bitmapCache, region);
                    }
                } else {
                    pictureProgress.setVisibility(View.GONE);
                }

                // Visible while the row has any pending entries. setPendingAt adds and removes
                // them, and page moves clear them.
                downloadProgress.setVisibility(item.pendingDownloads.isEmpty() ? View.GONE : View.VISIBLE);
            }


            @Override
            public void onClick(View view) {
                // row comes from item.row, which the sorts keep equal to the item's index in the
                // outer list.
                int position = getAdapterPosition();
                int row = item.row;
                // Valid pages run from 0 to lastPage, and other positions are ignored.
                if (position >= 0 && position <= item.lastPage) {
                    // A new ProgressValue is built per click, so position is set for the clicked
                    // page without changing item.progress.
                    ProgressValue progress = new ProgressValue(item.progress);
                    progress.position = position;
                    if (view.getId() == globalRingtoneButton.getId()) {
                        // Each ringtone-type button first closes the window. The code passed is 0
                        // for global, 1 for contact, 2 for SMS, 3 for alarm and -1 for the compact
                        // set button.
                        setSubItemChecked(row, position, false);
                        // Page 0 with a negative ringtoneId goes straight to the activity. Any
                        // other page first fetches the file through saveFetcher with the same
                        // code.
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            activity.onSetAsRequested(progress, 0);
                        } else {
                            saveFetcher.startFetch(progress, 0, row,
                                    GalleryController.this, region);
                        }
                    } else if (view.getId() == contactRingtoneButton.getId()) {
                        setSubItemChecked(row, position, false);
                        // The contact choice also clears playing on the row, cancels any play
                        // fetch and stops playback.
                        setItemChecked(row, false);
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            activity.onSetAsRequested(progress, 1);
                        } else {
                            saveFetcher.startFetch(progress, 1, row,
                                    GalleryController.this, region);
                        }
                        playFetcher.cancelFetch();
                        activity.stopPlayback();
                    } else if (view.getId() == smsRingtoneButton.getId()) {
                        setSubItemChecked(row, position, false);
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            activity.onSetAsRequested(progress, 2);
                        } else {
                            saveFetcher.startFetch(progress, 2, row,
                                    GalleryController.this, region);
                        }
                    } else if (view.getId() == alarmRingtoneButton.getId()) {
                        setSubItemChecked(row, position, false);
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            activity.onSetAsRequested(progress, 3);
                        } else {
                            saveFetcher.startFetch(progress, 3, row,
                                    GalleryController.this, region);
                        }
                    } else if (view.getId() == playButton.getId()) {

                        // Page 0 with a negative ringtoneId plays at once. Other pages stop the
                        // current playback and go through showAdThenPlay.
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            playFetcher.cancelFetch();
                            activity.onPlayRequested(row, progress);
                        } else {
                            activity.stopPlayback();
                            activity.showAdThenPlay(row, progress);
                        }
                    } else if (view.getId() == pauseButton.getId()) {
                        // Pause clears playing and stamps stoppedAt before the fetch is cancelled
                        // and the activity is told to pause.
                        setItemChecked(row, false);

                        playFetcher.cancelFetch();

                        activity.onPauseRequested(progress);
                    } else if (view.getId() == ringtoneButton.getId()) {
                        // Opens the window on this page, and setSubSelection closes it on every
                        // other row.
                        setSubItemChecked(row, position, true);
                    } else if (view.getId() == ringtoneCloseButton.getId()) {
                        setSubItemChecked(row, position, false);

                        // Closing the window also asks the activity to show an ad if enabled.
                        activity.showAdIfEnabled();
                    } else if (view.getId() == trashButton.getId()) {
                        activity.onRemoveRequested(progress);
                    } else if (view.getId() == ringtoneSetButton.getId()) {
                        if (progress.position == 0 && progress.ringtoneId < 0) {
                            activity.onSetAsRequested(progress, -1);
                        } else {
                            saveFetcher.startFetch(progress, -1, row,
                                    GalleryController.this, region);
                        }
                    } else if (view.getId() == likeButton.getId()) {
                        if (view.isSelected()) {
                            // The cast picks remove(Object) instead of remove(int index), and the
                            // loop drops every copy of the id. The half range 0.5 to 1 then plays
                            // the unlike part of the animation.
                            while (selectedIds.contains(progress.ringtoneId)) {
                                selectedIds.remove((Integer) progress.ringtoneId);
                            }
                            likeButton.setMinAndMaxProgress(0.5f, 1f);
                        } else {
                            // Adding plays the 0 to 0.5 half of the animation, which ends on the
                            // frame bind uses for a favorite.
                            selectedIds.add(progress.ringtoneId);
                            likeButton.setMinAndMaxProgress(0f, 0.5f);
                        }
                        // The selected state follows list membership after the change.
                        view.setSelected(selectedIds.contains(progress.ringtoneId));

                        likeButton.removeAllAnimatorListeners();
                        likeButton.addAnimatorListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                likeButton.removeAllAnimatorListeners();
                                item.likeAnimating = false;
                                // Rebinding the pages resets each like frame from selectedIds once
                                // the animation ends.
                                HorizontalAdapter.this.notifyDataSetChanged();

                            }
                        });

                        likeButton.playAnimation();
                        // likeAnimating stays true until the animation-end listener clears it and
                        // refreshes the pages.
                        item.likeAnimating = true;


                        // The whole favorites list is saved after every toggle, then the activity
                        // gets the list and the new selected state.
                        FavoritesStore.save(activity.getApplicationContext(), selectedIds);

                        activity.onLikeChanged(selectedIds, view.isSelected());
                    }

                }
            }

            public HorizontalViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.gallery_image);

                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                // Each page is as wide as the screen, so the snap helper moves exactly one picture
                // per page.
                layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;

                //dynamic ui elements
                pauseButton = itemView.findViewById(R.id.button_pause);
                playButton = itemView.findViewById(R.id.button_play);

                ringtoneWindow = itemView.findViewById(R.id.ringtone_window);
                globalRingtoneButton = itemView.findViewById(R.id.ringtone_global);
                contactRingtoneButton = itemView.findViewById(R.id.ringtone_contact);
                alarmRingtoneButton = itemView.findViewById(R.id.ringtone_alarm);
                smsRingtoneButton = itemView.findViewById(R.id.ringtone_sms);
                ringtoneButton = itemView.findViewById(R.id.button_ringtone);
                ringtoneCloseButton = itemView.findViewById(R.id.button_ringtone_close);
                trashButton = itemView.findViewById(R.id.button_trash);
                ringtoneSetButton = itemView.findViewById(R.id.button_ringtone_set);

                pictureProgress = itemView.findViewById(R.id.picture_load_progress);
                downloadProgress = itemView.findViewById(R.id.file_download_progress);
                errorText = itemView.findViewById(R.id.connection_error);
                likeButton = itemView.findViewById(R.id.button_like);


                // One listener serves every button. onClick tells them apart by view id and uses
                // getAdapterPosition for the page.
                globalRingtoneButton.setOnClickListener(this);
                contactRingtoneButton.setOnClickListener(this);
                smsRingtoneButton.setOnClickListener(this);
                alarmRingtoneButton.setOnClickListener(this);
                pauseButton.setOnClickListener(this);
                playButton.setOnClickListener(this);
                ringtoneButton.setOnClickListener(this);
                ringtoneCloseButton.setOnClickListener(this);
                trashButton.setOnClickListener(this);
                ringtoneSetButton.setOnClickListener(this);
                likeButton.setOnClickListener(this);
            }
        }
    }
}
