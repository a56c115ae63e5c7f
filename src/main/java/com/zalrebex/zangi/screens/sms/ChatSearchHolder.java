/*
 * Drives search inside one chat and steps through the hits. onSend stores the query and the
 * MessageFilter. startSearch runs the storage lookup and the page load on the app executor, then
 * posts the outcome to the main thread through ChatMessageCallback. onDismiss and onAttach move
 * backward and forward through the hits once a search is active, or start one otherwise. The
 * fields results, currentIndex, state, searchBy and olderThanKey are written by the background
 * task and read on the main thread. A non-empty query must be set through onSend before navigation
 * can start a search.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.MessageFilter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.utils.EmoticonHelper;

import java.util.Date;
import java.util.List;

class ChatSearchHolder implements SmsActionListener {

    private String query;
    ChatMessageCallback callback;
    private Context context;
    String chatId;
    private final String TAG = ChatSearchHolder.class.getCanonicalName();

    MessageFilter searchBy;

    /**
     * Only IN_PROGRESS and COMPLETED count as active, and only then do onDismiss and onAttach step
     * through results instead of launching a search.
     */
    SearchState state = SearchState.READY_TO_SEARCH;
    List<ZangiMessage> results;
    /**
     * Index into results of the hit last shown. The move methods clamp it back into range when a
     * step would leave the list.
     */
    int currentIndex;

    /**
     * Holds only the latest task, so cancelSearch can flag it before a new one replaces it.
     */
    private CancelableRunnable currentTask;

    /**
     * Set only by DATE searches: true when the query's day comes before the day parsed from the
     * chat id. Any other filter resets it to false.
     */
    boolean olderThanKey = false;

    ChatSearchHolder(Context context, String chatId, ChatMessageCallback callback) {
        this.context = context;
        this.callback = callback;
        this.chatId = chatId;

        Logger.log("CHAT_SEARCH ", "ChatSearchHolder constructor ");
    }

    private String getQuery() {
        return this.query;
    }

    @Override
    public void onSend(String query, boolean show, MessageFilter selected) {
        Logger.log("CHAT_SEARCH ", "setSearchState  _currentSearchKey: ", query, ", _withQuery: ", String.valueOf(show), ", searchBy: ", selected.name());

        searchBy = selected;

        // TextUtils.equals treats two nulls as equal, so resending the same query keeps
        // currentIndex and the state instead of resetting them.
        if (!TextUtils.equals(this.query, query)) {
            this.query=query;
            onQueryChanged();
        }

        // Passing false lands on the last hit: after loading, currentIndex becomes results.size()
        // and onDismiss steps back to size - 1.
        if (show) {
            startSearch(getQuery(), false);
        }
    }

    private void onQueryChanged() {
        Logger.log("CHAT_SEARCH ", "onSearchKeyChange");

        // The old task is flagged first, so its queued main-thread runnable returns early instead
        // of delivering hits for a stale query.
        cancelSearch();

        setState(SearchState.READY_TO_SEARCH);

        currentIndex = 0;

        if (callback != null) {
            callback.setSearchKey(getQuery());
        }
    }

    private boolean isSearchActive() {
        return state == SearchState.COMPLETED || state == SearchState.IN_PROGRESS;
    }


    final void setState(SearchState state) {
        this.state = state;
        Logger.log("CHAT_SEARCH ", "setSearchState  searchStateEnum: " + this.state.name());
    }

    /**
     * Decrements and clamps. With 3 results, index 3 becomes 2 and returns true. Index 0 becomes
     * -1, is reset to 0 and returns false, so the caller does not jump.
     */
    private boolean moveToPrevious() {
        boolean canMove = false;
        if (results != null && !results.isEmpty()) {
            currentIndex--;
            if (currentIndex < 0 || currentIndex >= results.size()) {
                currentIndex = 0;
            } else {
                canMove = true;
            }
        }
        Logger.log("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(canMove));

        return canMove;
    }

    /**
     * Mirror of moveToPrevious. With 3 results, index -1 becomes 0 and returns true. Index 2
     * becomes 3, is clamped back to 2 and returns false.
     */
    private boolean moveToNext() {
        boolean canMove = false;
        if (results != null && !results.isEmpty()) {
            currentIndex++;
            if (currentIndex < 0 || currentIndex >= results.size()) {
                currentIndex = results.size() - 1;
            } else {
                canMove = true;
            }
        }
        Logger.log("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(canMove));
        return canMove;
    }

    @Override
    public void onDismiss() {
        // Steps back one hit when a search is active. Otherwise it searches, and the loaded
        // runnable calls onDismiss again to land on the last hit.
        if (isSearchActive()) {
            if (moveToPrevious()) {
                long id = results.get(currentIndex).getId();
                if (callback != null) callback.goToMessage(id, currentIndex, results.size());
            }
        } else {
            startSearch(getQuery(), false);
        }
    }

    @Override
    public void onAttach() {
        // Steps forward one hit when active. Otherwise it searches with isEnd true, which sets
        // currentIndex to -1 so the follow-up onAttach lands on index 0.
        if (isSearchActive()) {
            if (moveToNext()) {
                long id = results.get(currentIndex).getId();
                if (callback != null) callback.goToMessage(id, currentIndex, results.size());
            }
        } else {
            startSearch(getQuery(), true);
        }
    }

    private void startSearch(String query, boolean isEnd) {
        // A one-element array lets the anonymous task replace the query with its day-normalised
        // form while the captured variable stays effectively final.
        final String[] queryRef = {query};
        // A null or empty query returns before any state change, so nothing is searched and the
        // state is untouched.
        if (queryRef[0] == null || queryRef[0].isEmpty()) return;

        setState(SearchState.IN_PROGRESS);

        CancelableRunnable task = new CancelableRunnable() {
            @Override
            public void run() {
                Logger.log("CHAT_SEARCH ", "CancelableRunnable  start");
                if (isCancelled()) return;

                // For DATE the query must be a millisecond number; Long.parseLong throws
                // NumberFormatException on the executor thread otherwise. A start-of-day result of
                // "0" keeps the original query.
                if (searchBy == MessageFilter.DATE) {
                    String timeInMillis = String.valueOf(EmoticonHelper.startOfDay(Long.parseLong(queryRef[0])));
                    if (!timeInMillis.isEmpty() && !timeInMillis.equals("0")) {
                        queryRef[0] = timeInMillis;
                    }

                    // Group chat ids have the "gid" prefix and a "-" suffix stripped before parsing
                    String chatId = ChatSearchHolder.this.chatId;
                    String jId = ChatSearchHolder.this.chatId.startsWith("gid") ? ChatSearchHolder.this.chatId.split("-")[0].replace("gid", "") : chatId;
                    chatId = String.valueOf(EmoticonHelper.startOfDay(Long.parseLong(jId)));

                    // Both values are start-of-day millis, so olderThanKey compares days rather
                    // than times of day.
                    Date chatIdTime = new Date(Long.parseLong(chatId));
                    Date queryTime = new Date(Long.parseLong(queryRef[0]));
                    olderThanKey = queryTime.before(chatIdTime);
                } else {
                    olderThanKey = false;
                }

                // The field is replaced from the background thread; the posted runnable later
                // reads this same list.
                results = NotificationEngine.getInstance().getStorageService().getMessagesByStatus(queryRef[0], chatId, searchBy);

                Handler handler = new Handler(Looper.getMainLooper());
                // A null result only reports not-found when a callback exists. It also resets
                // searchBy to MESSAGE, so the next search uses the message filter.
                if (results == null) {
                    handler.post(() -> {
                        if (isCancelled()) return;

                        if (callback != null) {
                            state = SearchState.COMPLETED;
                            searchBy = MessageFilter.MESSAGE;
                            callback.onNotFound();
                        }
                    });
                    return;
                }

                // rowId anchors the page that is loaded. DATE uses the last hit, other filters the
                // first. An empty non-DATE result keeps rowId 0 and still loads a page.
                long rowId = 0;
                if (searchBy == MessageFilter.DATE) {
                    if (results.size() > 0) {
                        ZangiMessage min = results.get(results.size() - 1);
                        rowId = min.getId();
                    } else {
                        handler.post(() -> {
                            if (isCancelled()) return;

                            setState(SearchState.COMPLETED);
                            if (callback != null) callback.onNotFound();
                        });
                        return;
                    }
                } else {
                    if (results.size() > 0) {
                        ZangiMessage max = results.get(0);
                        rowId = max.getId();
                    }
                }
                if (isCancelled()) return;

                // Loads up to 50 messages of the chat before rowId, so the hit lands inside the
                // list the callback displays.
                List<ZangiMessage> messagesPage = ZangiEngine.getInstance().getStorageService().getMessagesPageBefore(chatId, 50, 0, rowId);

                if (isCancelled()) return;

                // Runs on the main thread. It sends the possibly normalised key, the page and the
                // hit count, then positions the cursor. For example, with 4 hits and isEnd false,
                // currentIndex becomes 4 and onDismiss moves to 3, calling goToMessage(id, 3, 4).
                Runnable r = () -> {
                    if (isCancelled()) return;

                    if (callback != null) callback.setSearchKey(queryRef[0]);
                    if (callback != null) callback.onMessagesLoaded(messagesPage);

                    if (results.size() == 0) {
                        if (callback != null) callback.onNotFound();
                    } else {
                        if (callback != null) callback.onFound(results.size());
                    }

                    if (isEnd) {
                        currentIndex = -1;
                        onAttach();
                    } else {
                        currentIndex = results.size();
                        onDismiss();
                    }
                };

                // Set before posting so the runnable's onAttach or onDismiss sees an active search
                // and navigates instead of starting another one.
                setState(SearchState.COMPLETED);

                handler.post(r);
            }
        };

        // The previous task is flagged before the new one is stored, so at most one task stays
        // unflagged.
        cancelSearch();

        currentTask = task;
        ZangiApplication.getAppExecutor().execute(task);

        Logger.log(TAG, "submit");
    }

    /**
     * Only raises the flag. A running task stops at its next isCancelled check, and posted
     * runnables check it before touching the callback.
     */
    private void cancelSearch() {
        Logger.log("CHAT_SEARCH ", "cancelSearch");

        if (currentTask != null) {
            currentTask.setCancelled(true);
            Logger.log(TAG, "cancelresult");
        }
    }

    enum SearchState {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED,
    }

    abstract class CancelableRunnable implements Runnable {
        boolean cancelled = false;

        boolean isCancelled() {
            return cancelled;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
