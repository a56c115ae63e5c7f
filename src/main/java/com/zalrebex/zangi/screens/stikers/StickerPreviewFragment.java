/*
 * Shows a preview screen for one sticker pack whose id is read from shared preferences, fetches
 * the pack's details from the server and offers buy or download actions. onCreateView reads the id
 * and language, starts loadStickerItem, and shows the cached preview image and icon or asks the
 * sticker service to fetch them. While the fragment is resumed, four broadcast receivers react to
 * finished preview downloads, pack readiness, pack failures and SMS text, by updating views or
 * reloading the item; onPause unregisters them and cancels pending tasks. Buying either opens a
 * confirmation dialog directly or first runs a location lookup that picks between two dialogs;
 * confirming runs a server payment check and, on success, downloadSticker registers the pack and
 * starts its zip download.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.S3DownloadTask;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StickerPreviewFragment extends BaseScreenFragment {

    /**
     * Used as the log tag and also passed to setPendingNumber in the constructor.
     */
    private static String TAG = StickerPreviewFragment.class.getCanonicalName();
    /**
     * Stays null until the first successful load; the package receiver checks for null, while
     * showItem's listeners, the dialogs and downloadSticker read it and are only reachable once it
     * has been set.
     */
    private StickerListItem stickerItem;
    private TextView buyButton;
    private TextView downloadButton;
    private BroadcastReceiver previewReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver smsReceiver;
    private BroadcastReceiver packageReceiver;
    /**
     * Holds the density folder string from ImageUtils, not a user id; it is appended to packageId
     * to form the pack's folder name, e.g. pack 12 with folder string "d" gives "12d".
     */
    private String userId;
    private ImageView previewImage;
    private TextView nameView;
    private ImageView avatarView;
    private TextView descriptionView;
    private TextView priceView;
    private TextView purchasedStateView;
    private LinearLayout progressLayout;
    private ProgressBar loadingProgress;
    private String language;
    /**
     * Each task field keeps only the most recently started task of its kind so that onPause can
     * cancel it.
     */
    private AsyncTask countryTask;
    private AsyncTask purchaseTask;
    private AsyncTask loadTask;
    /**
     * Read from preferences in onCreateView; 0 when the key is missing.
     */
    private int packageId;

    /**
     * Uses the application context because a fragment has no activity while it is being
     * constructed.
     */
    public StickerPreviewFragment() {
        setCurrentScreen(ScreenType.STICKERS_PREVIEW);
        setPendingNumber(TAG);

        userId = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);

        buyButton = (TextView) view.findViewById(R.id.buy_stickers_button);
        downloadButton = (TextView) view.findViewById(R.id.download_stickers_button);
        previewImage = (ImageView) view.findViewById(R.id.buc_prew_image);
        nameView = (TextView) view.findViewById(R.id.bucet_name);
        avatarView = (ImageView) view.findViewById(R.id.bucket_avatar_id);
        descriptionView = (TextView) view.findViewById(R.id.buc_description);
        priceView = (TextView) view.findViewById(R.id.bucet_price);
        purchasedStateView = (TextView) view.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress_id);


        // The pack id comes from shared preferences rather than fragment arguments.
        packageId = getPreferences().getInt(Constants.stickersGroupIdExtra, 0);
        // The literal "default" means no language was chosen; then the device locale's language is
        // normalised by PhoneNumbers instead.
        String languageFromPreferences = getPreferences().getString(Constants.languageCodeAction, "default");
        if (!languageFromPreferences.equals("default")) {
            language = languageFromPreferences;
        } else {
            language = PhoneNumbers.normalizeLanguage(Locale.getDefault().getLanguage());
        }

        // Loading starts before the image checks below; its result arrives later on the UI thread
        // in onPostExecute.
        loadStickerItem(String.valueOf(packageId), language);

        // The preview is cached under STICKERS_DIR plus the folder name plus "/preview.jpg"; when
        // the file is missing or decodeFile returns null, the sticker service is asked to fetch it
        // and previewReceiver shows it once the download completes.
        File file = new File(ZangiServiceImpl.STICKERS_DIR + packageId + userId + "/preview.jpg");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                getStickerService().sendSticker(packageId + userId, "preview.jpg", "");

            } else {
                previewImage.setImageBitmap(bitmap);
            }
        } else {
            getStickerService().sendSticker(packageId + userId, "preview.jpg", "");
        }
        // The icon source depends on download state: a downloaded pack uses getStickerPackPath and
        // nothing is fetched if that file is absent, while any other pack uses getStickerPackIcon
        // and requests avatar.png when the file is missing.
        StickerPack stickerPack = NotificationEngine.getInstance().getStickerService().getStickerPack(packageId);
        if (stickerPack != null && stickerPack.isDownloaded()) {
            File fileBucket = new File(getStickerService().getStickerPackPath("" + packageId));
            if (fileBucket.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(fileBucket.getAbsolutePath());
                avatarView.setImageBitmap(icon);
            }

        } else {
            File fileBucket = new File(getStickerService().getStickerPackIcon("" + packageId));
            if (fileBucket.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(fileBucket.getAbsolutePath());
                avatarView.setImageBitmap(icon);
            } else {
                getStickerService().sendSticker(packageId + ImageUtils.getDensityFolder(getActivity()), "avatar.png", "");
            }
        }

        return view;
    }

    /**
     * Scans the service's download task list; if any non-null task has this pack's group id, the
     * download button is disabled and progress shown, so a download already running is reflected
     * when the screen reopens. It never re-enables anything.
     */
    private void updateDownloadingState() {
        ArrayList<S3DownloadTask> list = getStickerService().getStickerCategories();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && list.get(i).getGroupId() == packageId) {
                    downloadButton.setEnabled(false);
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called from onResume; each receiver is kept in a field so onPause can unregister the same
     * instance, so registration and unregistration must stay paired.
     */
    private void registerReceivers() {
        previewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to completed downloads named preview.jpg, reloading the bitmap from
                // the same path onCreateView uses and hiding the loading spinner.
                boolean downloadComplite = intent.getBooleanExtra("download_complite", false);
                if (downloadComplite && intent.getStringExtra("fileName").equals("preview.jpg")) {
                    File file = new File(ZangiServiceImpl.STICKERS_DIR + packageId + userId + "/preview.jpg");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        loadingProgress.setVisibility(View.GONE);
                        previewImage.setImageBitmap(bitmap);
                    }
                }
            }
        };
        getActivity().registerReceiver(previewReceiver, new IntentFilter(Constants.stickerDownloadBroadcastAction));

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A ready broadcast carrying a true flag reloads the item, so showItem can switch
                // to the downloaded state.
                boolean isFinish = intent.getBooleanExtra(Constants.updateViewAfterDownloadAction, false);
                if (isFinish) {
                    loadStickerItem(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(Constants.stickerBucketReadyAction));

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listens to the bucket-failed action; ignored until an item is loaded, and on a
                // matching pack id it hides progress and re-enables and shows the download button
                // so the user can retry.
                if (stickerItem == null) {
                    return;
                }
                int downloadedStickersPackageId = intent.getIntExtra(Constants.downloadedBucketIdExtra, 0);
                if (downloadedStickersPackageId == stickerItem.getStickerPackageId()) {
                    progressLayout.setVisibility(View.GONE);
                    downloadButton.setEnabled(true);
                    showDownloadButton();
                }
            }
        };
        getActivity().registerReceiver(packageReceiver, new IntentFilter(Constants.stickerBucketFailedAction));

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any generic SMS broadcast whose text contains "payment", in any letter case,
                // reloads the item so its purchased flag is refreshed from the server.
                String sms = intent.getStringExtra("com.simusamobi.voip.generic_sms_text");
                if (sms != null && sms.toLowerCase().contains("payment")) {
                    loadStickerItem(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.simusamobi.voip.generic_sms_receiver"));
    }

    /**
     * Fetches the pack details for the given id and language on the application task executor;
     * progress is shown before the request, and a success stores and renders the item.
     */
    private void loadStickerItem(final String stickerId, final String lang) {
        loadTask = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                updateDownloadingState();
            }


            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... arg0) {
                ServiceResult<StickerListItem> requestResult = requestItem(arg0);
                return requestResult;
            }

            protected ServiceResult<StickerListItem> requestItem(Void... arg0) {
                // The trailing false and "android" arguments are passed through to the HTTP
                // service as they are.
                ServiceResult<StickerListItem> result = ZangiHttpService.getInstance().getStickerPackage(stickerId, lang, false, "android");
                return result;
            }

            @Override
            protected void onPostExecute(final ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);

                if (result != null && result.getBody() != null) {
                    stickerItem = result.getBody();
                    showItem(stickerItem);
                    // Must run after showItem: showItem re-enables the download button and hides
                    // progress, and this call disables it again if a download for this pack is
                    // still running.
                    updateDownloadingState();

                } else {
                    // A null result or body shows an error toast and leaves the screen via
                    // onBackPressed, but does nothing when the fragment is already detached.
                    if (getActivity() == null) {
                        return;
                    }
                    showCustomToastRes(getActivity(), R.string.not_connected_system_error);
                    getActivity().onBackPressed();
                }
            }
        }.executeOnExecutor(ZangiApplication.getTaskExecutor());
    }

    /**
     * Asks the server whether the payment for this pack can be made; a SUCCESS status with body
     * true means it can.
     */
    private void purchaseSticker(final String stickerId) {
        purchaseTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... arg0) {
                ServiceResult<Boolean> requestResult = requestPurchase(arg0);
                return requestResult;
            }

            protected ServiceResult<Boolean> requestPurchase(Void... arg0) {
                ServiceResult<Boolean> result = ZangiHttpService.getInstance().checkAndroidPayments(stickerId, false);
                return result;
            }

            @Override
            protected void onPostExecute(final ServiceResult<Boolean> result) {
                super.onPostExecute(result);

                // On success the purchase is announced and the download started, returning early
                // so progress stays visible and the download button stays disabled by
                // downloadSticker; a false body shows the no-credit dialog and any other result a
                // toast, and both of those fall through to hide progress and re-enable the
                // download button.
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    boolean amountEnought = result.getBody();
                    if (amountEnought) {
                        sendPurchaseBroadcast();
                        downloadSticker();
                        return;
                    } else {
                        showErrorDialog(R.string.not_enought_credit_for_buy_sticker);
                    }
                } else {
                    showCustomToastRes(getActivity(), R.string.not_connected_system_error);
                }
                progressLayout.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
            }
        }.executeOnExecutor(ZangiApplication.getTaskExecutor());
    }

    /**
     * Sends an app-wide broadcast carrying the purchased pack's id.
     */
    private void sendPurchaseBroadcast() {
        Intent intent = new Intent(Constants.stickerBucketPurchasedAction);
        intent.putExtra(Constants.purchasedBucketIdExtra, stickerItem.getStickerPackageId());
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Both branches fill the same fields; an existing pack is passed to removeStickerPack and a
     * new one to addStickerPack. The title repeats the id around the folder string, e.g. pack 12
     * with folder "d" gives "12d12", and setVisible(false) is applied after the service call.
     */
    private void downloadSticker() {
        StickerPack stickerPackage = getStickerService().getStickerPack(packageId);
        if (stickerPackage != null) {
            stickerPackage.setDownloaded(false);
            stickerPackage.setSelected(true);
            stickerPackage.setPurchased(false);
            stickerPackage.setSortOrder(packageId);
            stickerPackage.setFavorite(true);
            stickerPackage.setName(stickerItem.getName());
            stickerPackage.setTitle(packageId + userId + packageId);
            getStickerService().removeStickerPack(stickerPackage);

        } else {
            stickerPackage = new StickerPack();
            stickerPackage.setDownloaded(false);
            stickerPackage.setSelected(true);
            stickerPackage.setPurchased(false);
            stickerPackage.setSortOrder(packageId);
            stickerPackage.setFavorite(true);
            stickerPackage.setName(stickerItem.getName());
            stickerPackage.setTitle(packageId + userId + packageId);
            getStickerService().addStickerPack(stickerPackage);
        }
        stickerPackage.setVisible(false);

        // Disables the button and shows progress before starting the "<id>.zip" download; the
        // refresh and package receivers later report readiness or failure.
        downloadButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        getStickerService().sendStickerToChat(packageId + userId, packageId + ".zip", "", packageId, getActivity(), null);
    }

    /**
     * The three show methods are mutually exclusive states: each shows one of buy, download or the
     * state label and hides the other two.
     */
    private void showDownloadButton() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showBuyButton() {
        buyButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showDownloadedState() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the text views, then picks a state: free and downloaded, or paid, purchased and
     * downloaded, show the "downloaded" label; free and not downloaded shows download; paid and
     * purchased but not downloaded sets the "purchased" text and shows download; paid and not
     * purchased shows buy.
     */
    private void showItem(StickerListItem stickerItem) {
        nameView.setText(stickerItem.getName());
        descriptionView.setText(stickerItem.getDesc());
        progressLayout.setVisibility(View.GONE);
        downloadButton.setEnabled(true);

        if (stickerItem.getFree()) {
            priceView.setText(R.string.free_title);
            StickerPack stickerPack = getStickerService().getStickerPack(stickerItem.getStickerPackageId());
            if (stickerPack != null && stickerPack.isDownloaded()) {
                showDownloadedState();
                purchasedStateView.setText(R.string.downloaded_title);

            } else {
                showDownloadButton();
            }
        } else {
            priceView.setText(stickerItem.getPrice());
            if (stickerItem.getPurchased()) {
                StickerPack stickerPack = getStickerService().getStickerPack(stickerItem.getStickerPackageId());
                if (stickerPack != null && stickerPack.isDownloaded()) {
                    purchasedStateView.setText(R.string.downloaded_title);
                    showDownloadedState();

                } else {
                    purchasedStateView.setText(R.string.purchased_title);
                    showDownloadButton();
                }

            } else {
                showBuyButton();
            }
        }

        // Listeners are set again on every showItem call, replacing the previous ones.
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With balanceOnlyPurchase set, the location lookup is skipped and the single
                // confirmation dialog opens directly; otherwise progress is shown while
                // checkCountryAndBuy decides which dialog to show.
                if (Constants.balanceOnlyPurchase) {
                    onCreateContactRequested();
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkCountryAndBuy();
                }

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadSticker();
            }
        });
    }

    /**
     * Confirmation dialog showing the pack price; the positive button is labelled cancel and does
     * nothing, while the negative button, labelled ok, disables buy and starts purchaseSticker.
     */
    protected void onCreateContactRequested() {
        if (getActivity() == null) {
            return;
        }

        String text = getActivity().getString(R.string.sticker_buy_text) + " " + stickerItem.getPrice();

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_only_balance);
        builder.setMessage(text);

        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                purchaseSticker(String.valueOf(packageId));
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        // The window width is applied after show(), and the dialog is registered with
        // AlertDialogHelper as the current dialog.
        alert.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(alert);
    }

    /**
     * Three-choice dialog: cancel does nothing, the neutral balance button starts purchaseSticker
     * like the single confirmation, and the negative SMS button disables buy and opens the SMS
     * warning in getCount2.
     */
    protected void onClose() {
        if (getActivity() == null) {
            return;
        }

        // The price is inserted into the format string resource with String.format.
        String text = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), stickerItem.getPrice());

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_sms_balance);
        builder.setMessage(text);

        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton(getActivity().getString(R.string.sticker_buy_btn_balance).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                purchaseSticker(String.valueOf(packageId));
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.sticker_buy_btn_sms).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyButton.setEnabled(false);
                getCount2();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(alert);
    }

    /**
     * Warning before the SMS purchase: cancel re-enables the buy button, while ok composes the SMS
     * through onMenuAnimationEnd and then finishes the activity.
     */
    protected void getCount2() {

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.sticker_buy_text_sms_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onMenuAnimationEnd();
                // finish runs right after the SMS composer has been started.
                getActivity().finish();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(alert);
    }

    /**
     * Builds the SMS body as a fixed word, then "+" and the stored sender, then the pack id,
     * separated by spaces, e.g. sender "555" and pack 12 end with "+555 12". Returns without
     * sending when the sender preference is absent.
     */
    protected void onMenuAnimationEnd() {

        String sender = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String ownerPhone = String.valueOf(stickerItem.getStickerPackageId());
        if (sender == null || ownerPhone == null) {
            return;
        }

        StringBuilder zangiSms = new StringBuilder();
        zangiSms.append("Zangi ");
        zangiSms.append("+" + sender + " ");
        zangiSms.append(ownerPhone);

        String mAddress = "1003";
        Intent mSMSintentCompose = null;
        // On API 19 and up a SENDTO intent with an smsto: URI is used and pinned to the default
        // SMS app when one is reported; older versions use ACTION_VIEW with the mms-sms type and
        // an address extra.
        if (Build.VERSION.SDK_INT >= 19) {
            // devices running KitKat or later version
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            mSMSintentCompose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(mAddress)));
            mSMSintentCompose.putExtra("sms_body", zangiSms.toString());

            if (defaultSmsPackageName != null) {
                mSMSintentCompose.setPackage(defaultSmsPackageName);
            }
        } else {
            // devices running any version before KitKat
            mSMSintentCompose = new Intent(Intent.ACTION_VIEW);
            mSMSintentCompose.setType("vnd.android-dir/mms-sms");
            mSMSintentCompose.putExtra("address", mAddress);
            mSMSintentCompose.putExtra("sms_body", zangiSms.toString());
        }

        // Failures to start the composer, such as no app handling the intent, are logged rather
        // than thrown.
        try {
            startActivity(mSMSintentCompose);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Both buttons re-enable the buy button; the "learn how" button first opens the buy-credit
     * screen.
     */
    protected void showErrorDialog(int message) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
                buyButton.setEnabled(true);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(alert);
    }

    /**
     * Looks up the device location on the task executor; an IOException is printed and leaves the
     * result null, which then leads to the error toast.
     */
    private void checkCountryAndBuy() {
        countryTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... arg0) {
                ServiceResult<Map<String, String>> requestResult = requestCountry(arg0);
                return requestResult;
            }

            protected ServiceResult<Map<String, String>> requestCountry(Void... arg0) {
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(final ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    // With a country code, the Country from common storage is checked: phone code
                    // 374 together with a default zip code of "374" opens the three-choice dialog,
                    // and any other pair opens the single confirmation. A null code opens no
                    // dialog.
                    String countryCode = result.getBody().get("countryCode");
                    if (countryCode != null) {
                        Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(countryCode);
                        String countryCodeDef = PhoneNumbers.getZipCodeOrDefault(null);
                        if (country.getPhoneCode() == 374 && countryCodeDef.equals("374")) {
                            onClose();
                        } else {
                            onCreateContactRequested();
                        }
                    }
                } else {
                    showCustomToastRes(getActivity(), R.string.not_connected_system_error);
                }
                // Runs on every outcome, hiding progress and re-enabling the download button.
                progressLayout.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
            }
        }.executeOnExecutor(ZangiApplication.getTaskExecutor());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered only while resumed, matching the unregistering in onPause.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the same four instances registered in onResume.
        getActivity().unregisterReceiver(previewReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(packageReceiver);
        getActivity().unregisterReceiver(smsReceiver);

        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no result reaches the views after pausing.
        if (countryTask != null) {
            countryTask.cancel(true);
        }
        if (purchaseTask != null) {
            purchaseTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Only delegates to the base class.
        super.onDestroyView();
    }

    /**
     * Static accessor for the sticker service held by the NotificationEngine singleton, the same
     * source onCreateView also reaches directly.
     */
    protected static StickerService getStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    // Opens the buy-credit screen (from the "learn how" button of the no-credit dialog).
    private void openBuyCredit() {
        // Nothing happens when the fragment is detached.
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), com.zalrebex.zangi.BuyCreditActivity.class));
        }
    }
}
