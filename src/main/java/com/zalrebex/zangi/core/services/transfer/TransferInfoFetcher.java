/*
 * Prepares the single-entry FileTransferInfo list for a message's file upload or download and
 * hands it to a BlockListCallback. fetchTransferInfo moves the work onto AsyncTask's thread pool,
 * then branches to prepareUpload or prepareDownload. Every outcome is posted back through the main
 * handler: onBlockListLoaded with the list on success, or onBlockListStart on failure. Upload may
 * first compress an image synchronously, or a video asynchronously, before notifyTransferReady
 * records the size and status. Super-group conversations insert the group id into bucket keys and
 * remote paths in both directions.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.video.TransferRequest;
import com.zalrebex.zangi.core.util.video.VideoCompressor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TransferInfoFetcher extends TransferManager<ZangiMessage, String> {
	private static final String TAG = TransferInfoFetcher.class.getCanonicalName();
	 /**
	  * Supplies user storage, transfer-state dispatch and failure reporting; set once in the
	  * constructor.
	  */
	 private MessagingService service;

	 public TransferInfoFetcher(MessagingService service) {
	     setService(service);
	 }

	 private MessagingService getService() {
		 return service;
	 }
	 
	 private void setService(MessagingService service) {
		 this.service = service;
	 }

	@Override
	public String getTransferKey(ZangiMessage message) {
		// Transfers are keyed by message id, so two transfers for the same message share one key.
		return message.getMsgId();
	}

	@Override
	public void fetchTransferInfo(final ZangiMessage message, final boolean isDownload, final BlockService.BlockListCallback callback) {
		// Storage, compression and file work run off the caller's thread; callbacks return to the
		// main thread only through ZangiApplication's main handler.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				List<FileTransferInfo> inputs = new ArrayList<>();
				Logger.info(BlockService.CANONICAL_NAME, "_fetchTransferInfo_ _isDownload = " + isDownload);
				if (isDownload) {
					prepareDownload(message, callback);
				} else {
					 prepareUpload(message, callback);
				}
			}
		});
	}

	private void prepareUpload(final ZangiMessage message, final BlockService.BlockListCallback callback) {
		List<FileTransferInfo> inputs = new ArrayList<>();
		// A null conversation is treated as not a super group, so the group branch, which
		// dereferences it, is only reached when it is non-null.
		Conversation zangiConversation = getService().getUserStorage().getConversation(message.getChat());
		boolean isSuperGroupConversation = false;
		if (zangiConversation != null) {
			isSuperGroupConversation = zangiConversation.isSuperGroup();
		} else {
			Logger.info(TAG, "zangiConversation is null");
		}
		String fullFileName = null;
		File origFile = null;
		// Ordinals 4 and 6 upload getFilePath directly; 1, 2, 19 and 20 use getTmpFilePath and
		// create it by compression if absent. Any other ordinal leaves origFile null, and
		// notifyTransferReady then skips both the size update and the existence check.
		switch (message.getMsgTypeOrdinal()) {
			case 4:
			case 6:
				origFile = new File(message.getFilePath());
				break;
			case 1:
			case 2:
			case 19:
			case 20:
				origFile = new File(message.getTmpFilePath());
				if (!origFile.exists()) {
					try {
						// The compressed output name is the message id followed by the file name,
						// e.g. "m1" and "pic.jpg" give "m1pic.jpg".
						fullFileName = message.getMsgId() + message.getFileName();
						getService().dispatchTransferState(0, MessagingService.FileTransferState.COMPRESSING, message.getMsgId(), message.getMsgTypeOrdinal());
						boolean res = ImageUtils.compressAndSaveImage(ZangiApplication.getContext(), message, fullFileName);
						// If compression returns false, origFile still points at the missing temp
						// file, so notifyTransferReady posts onBlockListStart.
						if (res) {
							origFile = new File(message.getTmpFilePath());
						}
					} catch (IOException e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
				break;
		}

		// Default layout: folder is the non-group bucket and the key is bucket/sender, e.g. bucket
		// "b" and sender "123" give "b/123", with url "123/m1" for message id "m1".
		String amazonFolder = message.getPictureBucket(false);
		String amazonKey = message.getPictureBucket(false) + "/" + PhoneNumbers.removeSuffix(message.getFrom());
		String url;
		String localKey;
		try {
			// Thumbnail messages are addressed by getRel instead of the message id.
			if (message.isThumbnailMessage() == true) {
				localKey = message.getRel();
				url = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getRel();
			} else {
				localKey = message.getMsgId();
				url = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getMsgId();
			}
			// For group "g1", sender "123" and id "m1", the key becomes "<group bucket>/g1", the
			// url "g1/123/m1" and the local key "123/m1".
			if (isSuperGroupConversation) {
				amazonKey = message.getPictureBucket(true) + "/" + zangiConversation.getGroup().getId();
				if (message.isThumbnailMessage() == true) {
					url = zangiConversation.getGroup().getId() + "/" + PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getRel();
					localKey = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getRel();
				} else {
					url = zangiConversation.getGroup().getId() + "/" + PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getMsgId();
					localKey = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getMsgId();
				}
				amazonFolder = message.getPictureBucket(true);
			}
		} catch (Exception e) {
			Logger.error(TAG, "!!!!!Fail file upload");
			Logger.error(TAG, e.getMessage(), e);
			getService().onFileLoadFailed(message);

			ZangiApplication.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onBlockListStart();
				}
			});

			return;
		}

		try {
			// videos may need compression before they are uploaded
			if (message.getMsgTypeOrdinal() == 2 || message.getMsgTypeOrdinal() == 20) {
				if (origFile != null && origFile.exists()) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(ZangiApplication.getContext(), Uri.fromFile(origFile));
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
				}

				// The compressing status is persisted before compression starts, so storage
				// reflects it while the task runs.
				message.setStatus(ZangiMessage.STATUS_COMPRESS);
				getService().getUserStorage().updateMessage(message);

				final TransferRequest request = new TransferRequest();
				request.outputPath = message.getTmpFilePath();
				request.inputPath = message.getFilePath();
				request.message = message;

				VideoCompressor.getInstance().readVideoInfo(request, message.getFilePath());

				// Compression runs only when the request's target size differs from its source
				// size and the SDK is 18 or newer; otherwise the untouched getFilePath file is
				// uploaded.
				if (request.targetSize != request.sourceSize && Build.VERSION.SDK_INT >= 18) {
					request.compressTask = VideoCompressor.getInstance().createTask(request);

					// Captured copies let the listener finish the upload later with the temp file,
					// which is the compressor's output path.
					final File file = origFile;
					final String finalAmazonFolder = amazonFolder;
					final String finalAmazonKey = amazonKey;
					final String finalLocalKey = localKey;
					final String finalUrl = url;
					request.setListener(new TransferRequest.CompletionListener() {
						@Override
						public void onCompressed() {
							TransferInfoFetcher.this.notifyTransferReady(file, message, finalAmazonKey, finalAmazonFolder, finalUrl, finalLocalKey, callback);
						}

						@Override
						public void onCompressFailed() {
							TransferInfoFetcher.this.getService().onFileLoadFailed(message);

							TransferInfoFetcher.this.getService().dispatchTransferState(0, MessagingService.FileTransferState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());

							ZangiApplication.getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									callback.onBlockListStart();
								}
							});
						}
					});

					// The upload now continues from onCompressed or onCompressFailed, so this
					// method must return without notifying.
					VideoCompressor.getInstance().startCompression(request);
					return;
				}
				origFile = new File(message.getFilePath());
			}
			TransferInfoFetcher.this.notifyTransferReady(origFile, message, amazonKey, amazonFolder, url, localKey, callback);
		} catch (Exception e) {
			TransferInfoFetcher.this.notifyTransferReady(origFile, message, amazonKey, amazonFolder, url, localKey, callback);
		}
	}

	private void prepareDownload(final ZangiMessage message, final BlockService.BlockListCallback callback) {
		final List<FileTransferInfo> inputs = new ArrayList<>();
		Conversation zangiConversation = getService().getUserStorage().getConversation(message.getChat());
		boolean isSuperGroupConversation = false;
		if (zangiConversation != null) {
			isSuperGroupConversation = zangiConversation.isSuperGroup();
		}
		// The download layout mirrors upload, except that in the non-group case thumbnails are
		// still keyed by message id.
		String amazonFolder = message.getPictureBucket(false);
		String amazonFile = message.getPictureBucket(false) + "/" + PhoneNumbers.removeSuffix(message.getFrom());
		String amazonKey = message.getMsgId();
		String url = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + amazonKey;
		if (isSuperGroupConversation) {
			amazonFolder = message.getPictureBucket(true);
			amazonFile = message.getPictureBucket(true) + "/" + zangiConversation.getGroup().getId();
			if (message.isThumbnailMessage() == true) {
				amazonKey = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getRel();
				url = zangiConversation.getGroup().getId() + "/" + PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getRel();
			} else {
				amazonKey = PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getMsgId();
				url = zangiConversation.getGroup().getId() + "/" + PhoneNumbers.removeSuffix(message.getFrom()) + "/" + message.getMsgId();
			}
		}

		File file = null;
		String fileFullName = null;
		String fullFileName = null;
		String fileRemotePath = message.getFileRemotePath();

		Logger.debug(TAG, "!!!!! start download key="  + fileRemotePath);
		fileFullName = message.getMsgId();
		fullFileName = fileFullName;

		try {
			// Voice and other types go to SIM_FILES_DIR; images and videos go to the auto-save
			// folder with a fixed extension; FILE takes its name from the JSON message info.
			String path = ZangiServiceImpl.SIM_FILES_DIR;
			switch (message.getMsgType()) {
				case IMAGE:
				case THUMB_IMAGE:
					fullFileName = fileFullName + ".jpg";
					path = ImageUtils.getAutoSaveFolder();
					break;
				case VOICE:
					fullFileName = fileFullName + ".m4a";
					break;
				case VIDEO:
				case THUMB_VIDEO:
					fullFileName = fileFullName + ".mp4";
					path = ImageUtils.getAutoSaveFolder();
					break;
				case FILE:
					ObjectMapper mapper = new ObjectMapper();
					ZangiFileInfo fileInfo = mapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
					});
					// getName drops directory parts, so "a/b/report.pdf" becomes "report.pdf"; an
					// empty name, "." or ".." falls back to the message id.
					fullFileName = new File(fileInfo.getFullFileName()).getName();
					if (fullFileName.isEmpty() || ".".equals(fullFileName) || "..".equals(fullFileName)) {
						fullFileName = fileFullName;
					}
					// The collision check looks in SIM_FILES_DIR, which is the folder FILE
					// downloads use.
					fullFileName = findFreeFileName(fullFileName);
					break;
				default:
					break;
			}

			// Without the target directories no destination file can be made, so the callback gets
			// onBlockListStart and nothing is queued.
			boolean ensureDirectory = ImageUtils.ensureDirectories();

			if (!ensureDirectory) {
				Logger.error(TAG, "CANT CREATE FILE NO PERMISSION");
				ZangiApplication.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.onBlockListStart();
					}
				});
				return;
			}

			file = new File(path, fullFileName);
			message.setFilePath(path + fullFileName);
			// An old file is removed so the download always begins with an empty destination.
			if (file.exists()) {
				file.delete();
			}

			// When createNewFile reports false, opening a FileOutputStream still creates or
			// truncates the file; it is closed at once.
			if (file.createNewFile() == false) {
				OutputStream bufferedOutputStream = null;
				try {
					bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
				} catch (Exception e) {
					Logger.error(TAG, "ufferedOutputStream e = " + e.getMessage());
				} finally {
					if (bufferedOutputStream != null) {
						bufferedOutputStream.close();
					}
				}
			}

			FileTransferInfo info = new FileTransferInfo();
			// Here the url field gets the bucket/sender string and the key field the object key,
			// the reverse pairing of notifyTransferReady's arguments.
			info.setUrl(amazonFile);
			info.setBucket(amazonFolder);
			info.setRemotePath(url);
			info.setKey(amazonKey);
			info.setFile(file);
			info.setCompleted(false);
			inputs.add(info);

			ZangiApplication.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onBlockListLoaded(inputs);
				}
			});
		} catch (Exception e) {
			// On any failure the partly created destination is deleted and the callback gets
			// onBlockListStart.
			getService().onFileLoadFailed(message);
			Logger.error(TAG, e.getMessage());
			Logger.error(TAG, "!!!!!Fail to download file down" + fileRemotePath);

			if (file != null) {
				if (!file.delete()) {
					Logger.error(TAG, "!!!!!Fail file can not be deleted" + ZangiServiceImpl.SIM_FILES_DIR + fullFileName);
				}
			}

			ZangiApplication.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onBlockListStart();
				}
			});
		}
	}

	/**
	 * fileFullName receives the upload's local key, not a file name.
	 */
	private void notifyTransferReady(File file, ZangiMessage message, String amazonKey, String amazonFolder, String url, String fileFullName, final BlockService.BlockListCallback callback) {
		if (file != null) {
			// A null file keeps the message's previous size.
			message.setFileSize(file.length());
		}
		getService().getUserStorage().updateMessage(message);

		// COMPRESSED is dispatched and NOT_UPLOADED persisted even when no compression ran.
		getService().dispatchTransferState(0, MessagingService.FileTransferState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());

		message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
		getService().getUserStorage().updateMessage(message);

		final List<FileTransferInfo> inputs = new ArrayList<>();
		// A null file passes through into the transfer info; only a non-null missing file aborts.
		if (file != null && !file.exists()) {
			ZangiApplication.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onBlockListStart();
				}
			});
			return;
		}

		FileTransferInfo info = new FileTransferInfo();
		info.setUrl(amazonKey);
		info.setBucket(amazonFolder);
		info.setRemotePath(url);
		info.setKey(fileFullName);
		info.setFile(file);
		info.setCompleted(false);
		inputs.add(info);

		ZangiApplication.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				callback.onBlockListLoaded(inputs);
			}
		});
	}

	/**
	 * Splits at the last dot and appends " (n)" until no file with that name exists in
	 * SIM_FILES_DIR, e.g. with "report.pdf" and "report (1).pdf" present it returns "report
	 * (2).pdf"; "a.tar.gz" becomes "a.tar (1).gz", and a name without a dot becomes "notes (1)".
	 */
	private String findFreeFileName(String origFileName) {
		int dotIndex = origFileName.lastIndexOf(".");
    	String fileName = dotIndex >= 0 ? origFileName.substring(0, dotIndex) : origFileName;
    	String ext = dotIndex >= 0 ? origFileName.substring(dotIndex) : "";
    	String result = origFileName;

    	int index = 0;
		while (new File(ZangiServiceImpl.SIM_FILES_DIR + result).exists()) {
			result = fileName + " (" + ++index + ")" + ext;
		}

    	return result;
	}
}
