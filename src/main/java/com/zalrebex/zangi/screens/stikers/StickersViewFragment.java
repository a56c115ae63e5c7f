/*
 * Shows one sticker pack in one of two ways: a downloaded pack that is not selected fills a list
 * with its sticker groups; any other pack shows its name, a preview image and a download button
 * with a progress bar. onCreateView builds the view tree in code, refetches the pack by id when
 * the fragment was recreated, and wires one BlockCallback. That callback is shared by the
 * immediate downloadPack call and by the button's download path, and both drive the same progress
 * and button views through updateDownloadState. A broadcast receiver, registered in onCreateView
 * and unregistered in onDestroyView, swaps in the preview image once its file arrives. Sticker
 * taps reach the host through the adapter delegate and the public listener field.
 */
package com.zalrebex.zangi.screens.stikers;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.adapter.StickersAdapter;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.IOException;

public class StickersViewFragment extends com.zalrebex.zangi.screens.BaseScreenFragment implements com.zalrebex.zangi.adapter.StickersAdapter.StickerSelectionDelegate{

    private static final String TAG = "e";
    private android.widget.LinearLayout contentLayout;
    private android.widget.ProgressBar progressBar;
    private android.widget.TextView progressText;
    private android.widget.TextView titleView;
    private android.widget.ImageView previewImage;
    private android.widget.ListView stickersList;
    private android.support.v7.widget.AppCompatButton downloadButton;
    /**
     * Pack id kept both here and in the "id" argument; only the argument copy survives the system
     * recreating the fragment.
     */
    private int packId;
    private com.zalrebex.zangi.core.model.sticker.StickerPack pack;
    /**
     * Set by the host to receive sticker taps; it may stay null, in which case onItemSelected
     * drops them.
     */
    public StickerPackListener listener;
    /**
     * Filled from DimenUtils in onCreateView; its first entry is the target size passed to
     * loadBitmapForDisplay, so imageLoader must not process anything before onCreateView has run.
     */
    private int[] screenSize;
    /**
     * Density folder name that follows the pack id in the on-disk preview path, computed once from
     * the application context when the fragment is constructed.
     */
    private String localeDir = com.zalrebex.zangi.core.util.ImageUtils.getDensityFolder(com.zalrebex.zangi.ZangiMainApplication.getContext());
    /**
     * Created and registered in each onCreateView and unregistered in onDestroyView, so
     * registrations pair with view lifetimes.
     */
    private android.content.BroadcastReceiver downloadReceiver;
    /**
     * Only the path-to-bitmap step is customised: the path is decoded for display at the first
     * screenSize entry, and the result is null when reading throws IOException.
     */
    private com.zalrebex.zangi.screens.image.ImageLoader imageLoader = new com.zalrebex.zangi.screens.image.ImageLoader(com.zalrebex.zangi.ZangiApplication.getContext(), false) {
        @Override
        protected Bitmap processBitmap(Object data) {
            Bitmap bitmap = null;
            try {
                bitmap = com.zalrebex.zangi.core.util.ImageUtils.loadBitmapForDisplay((String) data, screenSize[0]);
            } catch (IOException e) {
            }
            return bitmap;
        }
    };


    /**
     * The pack object itself is held only in a field, while the id also goes into the arguments
     * bundle, so after recreation onCreateView can look the pack up again by id.
     */
    public static StickersViewFragment newInstance(int id, com.zalrebex.zangi.core.model.sticker.StickerPack pack) {
        StickersViewFragment stickersViewFragment = new StickersViewFragment();
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putInt("id", id);
        stickersViewFragment.setArguments(bundle);
        stickersViewFragment.setPackId(id);
        stickersViewFragment.setPack(pack);
        return stickersViewFragment;
    }

    public void setPackId(int _packId) {
        packId = _packId;
    }

    public int getPackId() {
        return packId;
    }

    public void setPack(com.zalrebex.zangi.core.model.sticker.StickerPack pack) {
        this.pack = pack;
    }

    public com.zalrebex.zangi.core.model.sticker.StickerPack getPack() {
        return pack;
    }

    /**
     * Switches the shared status area on the UI thread. True shows the download button and hides
     * the percent text and bar; false does the reverse. The text and the button sit centered on
     * the same spot, so only one of them shows at a time.
     */
    private void updateDownloadState(final boolean isDownloaded) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDownloaded) {
                    progressText.setVisibility(android.view.View.GONE);
                    progressBar.setVisibility(android.view.View.GONE);
                    downloadButton.setVisibility(android.view.View.VISIBLE);
                } else {
                    progressText.setVisibility(android.view.View.VISIBLE);
                    progressBar.setVisibility(android.view.View.VISIBLE);
                    downloadButton.setVisibility(android.view.View.GONE);
                }
            }
        });
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Built first because every branch below writes to the view fields this assigns.
        android.view.View view = buildLayout();
        if (getPack() == null && getArguments() != null) { // made anew by the fragment manager: only its arguments are kept
            setPackId(getArguments().getInt("id"));
            setPack(com.zalrebex.zangi.NotificationEngine.getInstance().getStickerService().getStickerPack(getPackId()));
        }
        // Assigned here, before imageLoader.loadImage further down, whose processBitmap reads
        // screenSize[0].
        screenSize = com.zalrebex.zangi.utils.DimenUtils.getScreenSize(getActivity());
        com.zalrebex.zangi.utils.ViewUtils.applyButtonColors(downloadButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        // One inner list per sticker group. It stays empty in the download branch, so the adapter
        // still receives a valid, empty list.
        java.util.ArrayList<java.util.ArrayList<StickerItem>> childItems = new java.util.ArrayList<java.util.ArrayList<StickerItem>>();
        if (getPack() != null) {
            // A downloaded pack that is not selected shows its stickers. Every other pack,
            // including a downloaded but selected one, gets the preview-and-download screen.
            if (getPack().isDownloaded() && !getPack().isSelected()) {
                contentLayout.setVisibility(View.GONE);
                stickersList.setVisibility(View.VISIBLE);
                java.util.List<com.zalrebex.zangi.core.model.sticker.StickerGroup> groupList = com.zalrebex.zangi.NotificationEngine.getInstance().getStickerService().getStickerItems(getPack().getId());
                for (com.zalrebex.zangi.core.model.sticker.StickerGroup group : groupList) {
                    java.util.List<com.zalrebex.zangi.core.model.sticker.StickerPlacement> placements = group.getItems();
                    java.util.ArrayList<StickerItem> placementsList = new java.util.ArrayList<StickerItem>();
                    for (com.zalrebex.zangi.core.model.sticker.StickerPlacement placement : placements) {
                        StickerItem item = new StickerItem();
                        // StickersAdapter draws (title, x=height, xCount=position, y=width, yCount=count);
                        // StickerServiceImpl.parseStickerBoxJson keeps startX/startY in rotation/scale
                        item.setHeight(placement.getRotation());
                        item.setWidth(placement.getScale());
                        item.setCount(placement.getHeight());
                        item.setPosition(placement.getWidth());
                        item.setTitle(placement.getPath());
                        placementsList.add(item);
                        // Adds the group's list once, right after its last placement. For a group
                        // of 3 placements, the check passes only when the third item makes the
                        // size 3. A group with no placements never enters the loop and adds no
                        // row.
                        if (placementsList.size() == placements.size()) {
                            childItems.add(placementsList);
                        }
                    }
                }
            } else {
                // The path is STICKERS_DIR, then the pack id, the density folder and /preview.jpg;
                // downloadReceiver rebuilds the same path.
                java.io.File previewFile = new java.io.File(com.zalrebex.zangi.core.services.impl.ZangiServiceImpl.STICKERS_DIR + getPack().getId() + localeDir + "/preview.jpg");
                // A file that exists but fails to decode counts as missing. The preview is then
                // requested again through sendSticker and shown later by downloadReceiver.
                if (previewFile.exists() && android.graphics.BitmapFactory.decodeFile(previewFile.getAbsolutePath()) != null) {
                    imageLoader.loadImage(previewFile.getAbsolutePath(), previewImage, 0);
                } else {
                    com.zalrebex.zangi.ZangiEngine.getInstance().getStickerService().sendSticker(getPack().getId() + localeDir, "preview.jpg", "");
                }
                titleView.setText(getPack().getName());
                // Final because the click listener and downloadStickerPack use folderName and
                // zipName later; for pack 12 the zip name is 12.zip.
                final String folderName = getPack().getId() + com.zalrebex.zangi.core.util.ImageUtils.getDensityFolder(getActivity());
                final String zipName = getPack().getId() + ".zip";
                // Id for the archive at android/<folderName>/<zipName>; it is handed to
                // downloadPack together with the callback.
                int messageId =  com.zalrebex.zangi.ZangiEngine.getInstance().getStickerService().getPackVersion("android/" + folderName + "/" + zipName);
                // One callback serves both downloadPack and the button's download path, so both
                // update the same progress views.
                final com.zalrebex.zangi.core.services.block.BlockCallback callback = new com.zalrebex.zangi.core.services.block.BlockCallback() {
                    @Override
                    public void onCode(int request) {
                    }

                    // Success and error both return to the button state, so after a failure the
                    // user can tap download again.
                    @Override
                    public void onSuccess() {
                        updateDownloadState(true);
                    }

                    @Override
                    public void onError(int errorCode) {
                        updateDownloadState(true);
                    }

                    @Override
                    public void onCodeWithValue(int code, long value) {
                        final long progress = value;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "%2d%%" pads the number to two columns, so 5 gives " 5%" and 100
                                // gives "100%". The bar's max is 100, so the value is used
                                // directly as a percent.
                                progressText.setText(String.format(java.util.Locale.getDefault(), "%2d%%", progress));
                                progressBar.setProgress((int) progress);
                                // Already running inside a UI-thread Runnable; updateDownloadState
                                // posts once more, so the visibility change lands one message
                                // later.
                                updateDownloadState(false);
                            }
                        });
                    }

                    @Override
                    public void onCodeWithMessage(int code, String msg) {
                    }
                };
                com.zalrebex.zangi.ZangiEngine.getInstance().getStickerService().downloadPack(messageId , callback);
                downloadButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // When offline, a tap only shows the not-connected message and no download
                        // starts.
                        if (com.zalrebex.zangi.NotificationEngine.getInstance().getConnectionService().isConnected()) {
                            // When checkPermission (request code 1007) returns true, the download
                            // starts at once. The lambda starts it when a permission result
                            // arrives with granted set, and ignores a denial.
                            if (com.zalrebex.zangi.core.util.PermissionHelper.checkPermission(getActivity(), 1007, true, (permissions, granted) -> {
                                if (granted) {
                                    downloadStickerPack(folderName, zipName, "", getPack().getId(), getActivity(), callback);
                                }
                            })) {
                                downloadStickerPack(folderName, zipName, "", getPack().getId(), getActivity(), callback);
                            }
                        } else {
                            showMessageRes(R.string.not_connected);
                        }
                    }
                });
                // The preview screen replaces the list, reversing the visibilities set in the
                // downloaded branch.
                contentLayout.setVisibility(View.VISIBLE);
                stickersList.setVisibility(View.GONE);
            }
        }
        // Built in both branches and given the id field rather than the pack, so it is still
        // created when no pack was found.
        StickersAdapter adapter = new StickersAdapter(com.zalrebex.zangi.ZangiMainApplication.getContext(), childItems, getActivity(), getPackId());
        // Routes sticker selections into onItemSelected, which forwards them to listener.
        adapter.delegate = this;
        stickersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        downloadReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                // Only broadcasts that carry the completion flag and name preview.jpg are handled;
                // everything else is ignored.
                boolean isDoneDownload = intent.getBooleanExtra("download_complite", false);
                if (isDoneDownload) {
                    String fileNameNew = intent.getStringExtra("fileName");
                    if (fileNameNew.equals("preview.jpg")) {
                        java.io.File previewFile = new java.io.File(com.zalrebex.zangi.core.services.impl.ZangiServiceImpl.STICKERS_DIR + getPack().getId() + localeDir + "/preview.jpg");
                        if (previewFile.exists()) {
                            // Decoded directly on the main thread, where onReceive runs, rather
                            // than through imageLoader.
                            android.graphics.Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                            previewImage.setImageBitmap(myBitmap);
                        }
                    }
                }
            }
        };
        // Listens on the sticker download action; the unregister in onDestroyView must balance
        // this, or the receiver outlives the view.
        getActivity().registerReceiver(downloadReceiver, new android.content.IntentFilter(com.zalrebex.zangi.core.util.Constants.stickerDownloadBroadcastAction));
        return view;
    }

    /**
     * Builds the whole view tree in code and assigns the view fields. The white RelativeLayout
     * root holds the full-size list and the content column on top of each other, and onCreateView
     * decides which one is visible.
     */
    private android.view.View buildLayout() {
        android.widget.RelativeLayout mainLayout = new android.widget.RelativeLayout(getContext());
        // The theme-aware getColor overload exists from API 23; older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        // Fixed left-to-right on API 17 and up, so right-to-left locales do not mirror this
        // screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mainLayout.setLayoutDirection(android.util.LayoutDirection.LTR);
        }
        android.widget.RelativeLayout.LayoutParams relativeParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(relativeParams);

        {
            stickersList = new ListView(getContext());
            stickersList.setId(R.id.stickers_list_view);
            stickersList.setClickable(false);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans, getContext().getTheme()));
            } else {
                stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans));
            }
            // Hidden until onCreateView picks the list branch.
            stickersList.setVisibility(View.GONE);
            RelativeLayout.LayoutParams stickersListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            stickersList.setLayoutParams(stickersListParams);
            mainLayout.addView(stickersList);
        }

        {
            contentLayout = new LinearLayout(getContext());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentLayout.setLayoutParams(layoutParams);
            mainLayout.addView(contentLayout);
            {
                {
                    // Horizontal bar with range 0 to 100, matching the percent values from the
                    // callback. It is 2dp tall and hidden until a download reports progress.
                    progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal, getContext().getTheme()));
                    } else {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal));
                    }
                    progressBar.setMinimumHeight(DimenUtils.dpToPx(2));
                    progressBar.setMax(100);
                    progressBar.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,DimenUtils.dpToPx(2));
                    progressBar.setLayoutParams(progressBarParams);
                    contentLayout.addView(progressBar);
                }

                {
                    titleView = new TextView(getContext());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        titleView.setTextColor(getResources().getColor(R.color.color_text_dark, getContext().getTheme()));
                    } else {
                        titleView.setTextColor(getResources().getColor(R.color.color_text_dark));
                    }
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(0,DimenUtils.dpToPx(12),0,DimenUtils.dpToPx(2));
                    layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
                    titleView.setLayoutParams(layoutParams1);
                    contentLayout.addView(titleView);
                }

                {
                    // Holder at least 50dp tall in which progressText and downloadButton are both
                    // centered and overlap; updateDownloadState keeps one of them visible.
                    RelativeLayout relativeLayout = new RelativeLayout(getContext());
                    relativeLayout.setMinimumHeight(DimenUtils.dpToPx(50));
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    relativeLayout.setLayoutParams(layoutParams1);
                    contentLayout.addView(relativeLayout);
                    {
                        progressText = new TextView(getContext());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            progressText.setTextColor(getResources().getColor(R.color.app_main_color, getContext().getTheme()));
                        } else {
                            progressText.setTextColor(getResources().getColor(R.color.app_main_color));
                        }
                        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                        progressText.setLayoutParams(layoutParams2);
                        relativeLayout.addView(progressText);
                    }

                    {
                        downloadButton = new AppCompatButton(getContext());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            downloadButton.setTextColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
                        } else {
                            downloadButton.setTextColor(getResources().getColor(R.color.color_white));
                        }
                        downloadButton.setText(getResources().getString(R.string.download_button_txt).toUpperCase());
                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                        downloadButton.setLayoutParams(layoutParams2);
                        relativeLayout.addView(downloadButton);
                    }
                }

                {
                    // fillViewport lets the preview fill the scroll area. adjustViewBounds keeps
                    // the image's aspect ratio, and a preview taller than the area scrolls.
                    android.widget.ScrollView scrollView = new android.widget.ScrollView(getContext());
                    scrollView.setFillViewport(true);
                    contentLayout.addView(scrollView);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    {
                        previewImage = new ImageView(getContext());
                        previewImage.setAdjustViewBounds(true);
                        previewImage.setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        scrollView.addView(previewImage);
                    }
                }
            }
        }

        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver in onCreateView; the next onCreateView makes a new
        // receiver.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getPack() can still be null if the hint arrives before onCreateView has restored the
        // pack, and then nothing changes. Otherwise a pack that is not yet visible is enabled once
        // the fragment becomes visible to the user.
        if (isVisibleToUser && getPack() != null && !getPack().isVisible()) {
            com.zalrebex.zangi.ZangiEngine.getInstance().getStickerService().setPackEnabled(getPack().getId(), true);
        }
    }

    private void downloadStickerPack(final String folderName, final String zipName, final String fileName, final int packId, final android.app.Activity context, final com.zalrebex.zangi.core.services.block.BlockCallback blockCallback) {
        // Runs on the app executor instead of AsyncTask's default serial executor, so it does not
        // wait behind other tasks.
        new android.os.AsyncTask<Void, Void, com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.model.http.StickerListItem>>() {

            @Override
            protected void onPreExecute() {
                if (blockCallback != null) {
                    // Shows the progress state at 0 before the network call, so the text reads "
                    // 0%".
                    blockCallback.onCodeWithValue(-1, 0);
                }
            }

            @Override
            protected com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.model.http.StickerListItem> doInBackground(Void... voids) {
                // Uses the stored language code; when that value is "default", it uses the device
                // locale as normalized by PhoneNumbers.
                String language = getPreferences().getString(com.zalrebex.zangi.core.util.Constants.languageCodeAction, "default");
                if("default".equals(language)){
                    language = com.zalrebex.zangi.core.util.PhoneNumbers.normalizeLanguage(java.util.Locale.getDefault().getLanguage());
                }
                return com.zalrebex.zangi.core.services.impl.ZangiHttpService.getInstance().getStickerPackage(String.valueOf(packId), language, false, "android");
            }

            protected void onPostExecute(com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.model.http.StickerListItem> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    com.zalrebex.zangi.core.model.http.StickerListItem stickerListItem = result.getBody();
                    // Free or already purchased packs go straight to sendStickerToChat with the
                    // same callback; all others lead to the market screen.
                    boolean visible = stickerListItem.getFree() || stickerListItem.getPurchased();
                    if (visible) {
                        com.zalrebex.zangi.ZangiEngine.getInstance().getStickerService().sendStickerToChat(folderName, zipName, fileName, packId, context, blockCallback);
                    } else {
                        // If there is no activity or the fragment is not visible, the market is
                        // not opened and the callback is not called.
                        if (context == null || !isVisible()) {
                            return;
                        }
                        if (blockCallback != null) {
                            blockCallback.onError(-1);
                        }
                        // The pack id is saved in settings under stickersGroupIdExtra before the
                        // market activity is started.
                        com.zalrebex.zangi.NotificationEngine.getInstance().getSettingsService().putInt(com.zalrebex.zangi.core.util.Constants.stickersGroupIdExtra, packId);
                        android.content.Intent intent = new android.content.Intent(context, com.zalrebex.zangi.StickerMarketActivity.class);
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    // A null result or a null body is treated as a connection error: a toast is
                    // shown, then the button comes back.
                    showCustomToastRes(getActivity(), R.string.not_connected_system_error);
                    updateDownloadState(true);
                }
            }
        }.executeOnExecutor(com.zalrebex.zangi.ZangiApplication.getAppExecutor());
    }

    /**
     * Implemented by the host to receive the string of the tapped sticker.
     */
    public interface StickerPackListener {
        void onStickerClick(String sticker);
    }

    @Override
    public void onItemSelected(String sticker) {
        if (listener != null) {
            listener.onStickerClick(sticker);
        }
    }
}
