/*
 * Lets a group member rename a group chat and replace or remove its avatar, holding every change
 * in memory until the confirm action saves it. The view is built in code as a 70dp avatar stack
 * beside a name field. Tapping the avatar opens a dialog that leads to the camera or the gallery,
 * both of which feed the Crop library, or to a generated initials avatar. A finished crop lands in
 * selectedImagePath, while a removal leaves avatarBitmap and the croppedFile marker. On confirm,
 * the name goes through the chat service and applyPhotoChanges writes avatar.png and image.png
 * under the group's folder, then evicts cached copies so views reload.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupInfo
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.StringUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.image.InitialsAvatarRenderer
import com.zalrebex.zangi.screens.image.ProfileAvatarLoader
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.ImageLoader
import com.simusamobi.voip.R
import com.soundcloud.android.crop.Crop

import org.jetbrains.anko.support.v4.dip

import java.io.File
import java.io.IOException
import java.util.ArrayList

class GroupAvatarEditFragment : BaseScreenFragment() {

    /**
     * Set on the first confirm tap and never cleared, so repeated taps before the activity
     * finishes cannot save twice.
     */
    private var confirmPending = false
    private val logTag15: String = this.javaClass.canonicalName
    /**
     * Absolute path of the file the camera app is asked to write; onActivityResult reads it back
     * for cropping, or deletes it when the capture is cancelled.
     */
    private var cameraPhotoPath: String? = null
    /**
     * True once a cropped photo or generated avatar is waiting to be saved; applyPhotoChanges then
     * removes the temporary crop file after saving.
     */
    private var hasPendingPhoto = false
    private val pickImageRequest = 1946
    private val captureImageRequest = 1955
    /**
     * Set to false after a delete made with no photo selected, which hides the delete option for a
     * later selected photo unless stored files still decode.
     */
    private var canDeletePhoto: Boolean? = true
    /**
     * Group name at the time the view was built; hasNameChanged compares the edited text against
     * it to decide whether a title update is sent.
     */
    private var originalName: String? = null
    private var conversation: Conversation? = null
    /**
     * Path of the latest successful crop output; non-null means applyPhotoChanges saves a new
     * photo, and resetToLetterAvatar clears it.
     */
    private var selectedImagePath: String? = null
    /**
     * Both are set by hasStoredAvatar, which the photo dialog always calls, so they are filled
     * before applyPhotoChanges deletes through them.
     */
    private var imageFile: File? = null
    /**
     * Acts as a marker: when it is non-null and no photo is selected, applyPhotoChanges overwrites
     * the stored files with avatarBitmap.
     */
    private var croppedFile: File? = null
    private var groupNameEdit: EditText? = null
    private var avatarView: ImageView? = null
    private var placeholderView: ImageView? = null
    /**
     * Initials avatar rendered by resetToLetterAvatar; it is written to both stored image files
     * when a removal is confirmed.
     */
    private var avatarBitmap: Bitmap? = null
    private var confirmMenuItem: MenuItem? = null
    private var hostActivity: AppCompatActivity? = null
    private var avatarLoader: ProfileAvatarLoader? = null
    private var avatarFile: File? = null

    /**
     * Must be called before the view is created, because onCreateView reads the group name and uid
     * from it and later steps dereference it with !!.
     */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        hostActivity = activity as AppCompatActivity
        val style = R.style.AppTheme_AppBarOverlay
        context!!.setTheme(style)
        val view = LinearLayout(context)
        val nameLayout = LinearLayout(context)
        val cropLayout = RelativeLayout(context)
        val nameTextView =TextView(context)
        avatarView = ImageView(context)
        placeholderView = ImageView(context)
        groupNameEdit = EditText(context)

        val viewLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val cropWidthLayout = RelativeLayout.LayoutParams(DimenUtils.dpToPx(70),ViewGroup.LayoutParams.WRAP_CONTENT)

        val initialNameLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val groupNameEditLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Avatar, placeholder and text view share this one 70dp square, so they overlap inside the
        // RelativeLayout, and children added later draw above earlier ones.
        val nameTextViewLayoutParams = LinearLayout.LayoutParams(DimenUtils.dpToPx(70), DimenUtils.dpToPx(70))

        nameLayout.setPadding(dip(16), dip(16), dip(16), dip(16))
        nameLayout.setLayoutParams(initialNameLayoutParams)
        view.setBackgroundColor(resources.getColor(R.color.color_white))
        initialNameLayoutParams.gravity = Gravity.CENTER_VERTICAL
        view.layoutParams = viewLayoutParams
        groupNameEditLayoutParams.leftMargin = dip(10)
        nameTextView.setTextColor(resources.getColor(R.color.color_white))
        nameTextView.setTypeface(null, Typeface.BOLD)
        nameTextView.layoutParams = nameTextViewLayoutParams
        nameTextView.gravity = Gravity.CENTER
        cropLayout.layoutParams = cropWidthLayout
        originalName = conversation?.groupInfo?.name
        groupNameEdit?.layoutParams = groupNameEditLayoutParams
        groupNameEdit?.setTextColor(resources.getColor(R.color.color_black))
        avatarView?.layoutParams = nameTextViewLayoutParams
        avatarView?.scaleType = ImageView.ScaleType.CENTER_CROP
        placeholderView?.layoutParams = nameTextViewLayoutParams
        placeholderView?.setImageResource(R.drawable.ic_group_avatar_2)
        placeholderView?.scaleType = ImageView.ScaleType.CENTER_CROP

        // Caps the name at 50 characters; the cursor is then placed after the existing name, or at
        // 0 when there is none.
        groupNameEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        groupNameEdit?.setText(originalName)
        groupNameEdit?.setSelection(originalName?.length ?: 0)


        cropLayout.addView(avatarView)
        cropLayout.addView(placeholderView)
        cropLayout.addView(nameTextView)

        nameLayout.addView(cropLayout)
        nameLayout.addView(groupNameEdit)
        view.addView(nameLayout)

        avatarLoader = ProfileAvatarLoader(activity, R.drawable.group_chat_default_avatar_info)
        val groupId = conversation?.groupInfo?.uid
        // The stored avatar is probed by decoding the file directly. A null bitmap, from a missing
        // or unreadable file, shows the add-contact background instead of going through the
        // loader.
        val avatarPath = "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId/avatar.png"
        val avatar = BitmapFactory.decodeFile(avatarPath, BitmapFactory.Options())
        if (avatar==null){
            avatarView?.setImageResource(R.drawable.add_contact_background)
        }else{
            avatarLoader?.loadImage(groupId?.toString(), avatarView, R.drawable.group_chat_default_avatar_info)
        }

        avatarView?.setOnClickListener {
            showPhotoOptionsDialog()
        }

        groupNameEdit?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The confirm item exists only after onCreateOptionsMenu runs, hence the null
                // check. A name that is blank after trimming, such as three spaces, disables
                // confirm.
                if (confirmMenuItem != null) {
                    val isEmpty = s!!.trim().isEmpty()
                    if (isEmpty) {
                        confirmMenuItem!!.isCheckable = false
                        confirmMenuItem!!.isEnabled = false
                    } else {
                        confirmMenuItem!!.isCheckable = true
                        confirmMenuItem!!.isEnabled = true
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })


        // Without this the fragment's onCreateOptionsMenu is not called and no confirm action
        // appears.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Writes the trimmed name back into the field and then sends it as the conversation title; the
     * confirm handler calls it only when hasNameChanged reports a difference.
     */
    private fun onMenuAnimationEnd() {
        val newName = groupNameEdit?.text.toString().trim()
        groupNameEdit?.setText(newName)
        getChatService().setConversationTitle(conversation, newName)
    }

    /**
     * Saves whatever photo change is pending, and does nothing when there is neither a selected
     * photo nor the croppedFile marker. The flag z is passed unchanged to setConversationHidden in
     * both branches.
     */
    private fun applyPhotoChanges(z: Boolean) {
        val groupId = conversation?.groupInfo?.uid
        if (selectedImagePath != null && !StringUtils.isEmpty(selectedImagePath)) {
            // The file is saved first and both caches are evicted afterwards, so the reload below
            // decodes the new avatar.png rather than a cached bitmap.
            setAvatarFromPath(selectedImagePath!!)
            avatarLoader?.evictAvatar(groupId?.toString())
            avatarLoader?.loadImage(groupId?.toString(), avatarView, R.drawable.group_chat_default_avatar_info)
            ImageLoader.evict(groupId?.toString() ?: "")
            conversation?.setGroupInfo(conversation?.groupInfo)
            getChatService().setConversationHidden(conversation, z)
            if (hasPendingPhoto) deleteCroppedFile()
        }else if (croppedFile != null){
            // The stored photo was removed: replace both stored files with the generated avatar
            if (avatarFile!!.exists()) avatarFile!!.delete()
            if (imageFile!!.exists()) imageFile!!.delete()

            // Both files are recreated from avatarBitmap, and copyFileToPng then copies avatar.png
            // into the image entry so the two match.
            val path = "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId/avatar.png"
            val pathTwo = "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId/image.png"
            val avatar = File(path)
            val image = File(pathTwo)
            avatar.createNewFile()
            image.createNewFile()
            ImageUtils.writeBitmapToFile(path, avatarBitmap, true)
            ImageUtils.writeBitmapToFile(pathTwo, avatarBitmap, true)

            ImageUtils.copyFileToPng(path, "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId", "image")

            avatarLoader?.evictAvatar(groupId?.toString())
            avatarLoader?.loadImage(groupId?.toString(), avatarView, R.drawable.group_chat_default_avatar_info)
            ImageLoader.evict(groupId?.toString() ?: "")
            getChatService().setConversationHidden(conversation, z)
            if (hasPendingPhoto) deleteCroppedFile()
        }
    }

    /**
     * Builds the options in the order take, choose, delete, so the click index maps directly: 0 is
     * camera, 1 is gallery, 2 is delete. Delete is added when a stored image decodes, or when a
     * cropped photo is selected and canDeletePhoto is still true.
     */
    private fun showPhotoOptionsDialog() {
        val builder = AlertDialogHelper.createBuilder(this.activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val list = ArrayList<CharSequence>()
        list.add(getString(R.string.take_photo))
        list.add(getString(R.string.choose_photo))
        if (hasStoredAvatar()){
            list.add(getString(R.string.delete_photo))
        }else{
            if (selectedImagePath != null) {
                if (canDeletePhoto!!) {
                    list.add(getString(R.string.delete_photo))
                }
            }
        }
        val objects = list.toTypedArray()

        builder.setItems(objects, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, item: Int) {
                when (item) {
                    0 -> {
                        this@GroupAvatarEditFragment.requestCameraPermission()
                    }
                    1 -> {
                        this@GroupAvatarEditFragment.requestGalleryPermission()
                    }
                    2 -> resetToLetterAvatar()
                }
            }
        })
        val builder2 = builder.create()
        builder2.setCanceledOnTouchOutside(true)
        builder2.show()

        val win = builder2.window
        win!!.setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(builder2)
    }

    /**
     * Returns true if either image.png or avatar.png in the group folder decodes to a bitmap; a
     * file that exists but cannot be decoded counts as absent. As a side effect it sets imageFile
     * and avatarFile, which applyPhotoChanges relies on.
     */
    private fun hasStoredAvatar(): Boolean{
        val groupId = conversation?.groupInfo?.uid
        val imagePath = "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId/image.png"
        val avatarPath = "${ZangiServiceImpl.GROUP_CHAT_DIR}$groupId/avatar.png"

        imageFile = File(imagePath)
        avatarFile = File(avatarPath)

        var image: Bitmap? = null
        if (imageFile!!.exists()){
            image = BitmapFactory.decodeFile(imagePath)
        }

        var avatar: Bitmap? = null
        if (avatarFile!!.exists()){
            avatar = BitmapFactory.decodeFile(avatarPath)
        }
        return image != null || avatar != null
    }

    /**
     * Replaces the preview with an initials avatar built from the first letters of the first two
     * non-empty words. "Weekend  Hikers Club" filters to three words and gives "WH"; "Team" gives
     * "T". If a crop is selected, it is discarded and removal is scheduled only when stored files
     * exist. With no crop selected, removal is always scheduled and the delete option is hidden
     * afterwards.
     */
    private fun resetToLetterAvatar(){
        if (selectedImagePath != null){
            val name = conversation?.groupInfo?.name
            var nameInitials = ""
            val nameArray: List<String>? = name?.split(" ")?.filter { it.isNotEmpty() }
            if (nameArray != null) {
                nameInitials = nameArray[0][0].toString()
                if (nameArray.size > 1) {
                    nameInitials += nameArray[1][0].toString()
                }
            }
            val size = DimenUtils.dpToPx(70)
            val renderer = InitialsAvatarRenderer(context, true)
            // The size matches the 70dp avatar slot; toCircle makes only the round preview, while
            // avatarBitmap keeps the square image that is saved later.
            avatarBitmap = renderer.render(nameInitials, conversation!!.conversationId, size)
            avatarView!!.setImageBitmap(ImageUtils.toCircle(avatarBitmap, 0))
            selectedImagePath = null
            // When nothing is stored, discarding the selection is enough, and croppedFile keeps
            // its previous value.
            if (hasStoredAvatar()) croppedFile = cropFile
        }else{
            canDeletePhoto = false
            val name = conversation?.groupInfo?.name
            var nameInitials = ""
            val nameArray: List<String>? = name?.split(" ")?.filter { it.isNotEmpty() }
            if (nameArray != null) {
                nameInitials = nameArray[0][0].toString()
                if (nameArray.size > 1) {
                    nameInitials += nameArray[1][0].toString()
                }
            }
            val size = DimenUtils.dpToPx(70)
            val renderer = InitialsAvatarRenderer(context, true)
            avatarBitmap = renderer.render(nameInitials, conversation!!.conversationId, size)
            avatarView!!.setImageBitmap(ImageUtils.toCircle(avatarBitmap, 0))
            croppedFile = cropFile
            hasPendingPhoto = true
        }

    }

    /**
     * A true return opens the camera directly; otherwise the callback opens it later, and only
     * when allGranted is reported.
     */
    private fun requestCameraPermission() {
        if (PermissionHelper.requestPermission(this.activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted) {
                            openCamera()
                        }
                    }
                })) {
            openCamera()
        }
    }

    private fun requestGalleryPermission() {
        if (PermissionHelper.requestPermission(this.activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted) {
                            openGallery()
                        }
                    }
                })) {
            openGallery()
        }
    }

    /**
     * The result comes back to onActivityResult under pickImageRequest, with the chosen file path
     * in an extra.
     */
    private fun openGallery() {
        BaseScreenFragment.getNavigator().openGalleryFromFragment(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, pickImageRequest, null)
    }

    private fun openCamera() {
        launchCamera(captureImageRequest)
    }


    /**
     * Creates TEMP_DIR if needed and names a fixed file in it; every crop overwrites that same
     * file, which deleteCroppedFile removes.
     */
    private val cropFile: File get () {
        val folder = File(ZangiServiceImpl.TEMP_DIR)
        if (!folder.exists()) folder.mkdirs()
        return File(folder.path+"/cropped")
    }

    private fun deleteCroppedFile() {
        val folder = File(ZangiServiceImpl.TEMP_DIR)
        if (folder.exists()){
            val file = File(folder.path+"/cropped")
            if (file.exists()) file.delete()
        }
    }

    /**
     * Trims characters up to and including space on both ends, as Java's trim does. A null
     * originalName makes any text count as changed.
     */
    private fun hasNameChanged(): Boolean {
        val newName = groupNameEdit?.text.toString().trim { it <= ' ' }
        val diff = newName != originalName?.trim { it <= ' ' }
        return diff
    }

    private fun launchCamera(requestCode: Int) {
        if (!ImageUtils.ensureDirectories()) {
            Logger.error(logTag15, "CAN NOT ACCESS STORAGE")
            return
        }

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val folder = File(ZangiServiceImpl.GROUP_CHAT_DIR+"temp")
        if (!folder.exists()) folder.mkdirs()
        val mediaFile = File(folder.path+"/avatar.png")
        this.cameraPhotoPath = mediaFile.absolutePath
        var contentUri: Uri? = null
        val sdk = Build.VERSION.SDK_INT
        if (sdk <= 23)
            contentUri = Uri.fromFile(mediaFile)
        else
            contentUri = FileProvider.getUriForFile(activity!!, "com.simusamobi.voip.provider", mediaFile)

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        this.startActivityForResult(takePictureIntent, requestCode)
    }

    /**
     * Only paths that ImageUtils accepts as images reach the cropper; any other path shows a
     * toast. The square crop is written to cropFile and, because it is started from this fragment,
     * returns here with Crop.REQUEST_CROP.
     */
    private fun cropImage(source: Uri) {
        if (!ImageUtils.isImageFile(source.path)) {
            showCustomToast(context, context?.getString(R.string.not_supported_image_type))
            return
        }
        Crop.of(source, Uri.fromFile(cropFile))
                .asSquare()
                .start(activity, this)
    }

    /**
     * type is the activity result code, and -1 is RESULT_OK, so a cancelled crop leaves the
     * previous selection untouched.
     */
    private fun onCropResult(type: Int, data: Intent) {
        if (type == -1) {
            val result = Crop.getOutput(data)
            selectedImagePath = result.path
            avatarView?.setImageBitmap(ImageUtils.toCircle(extractThumbnail(selectedImagePath!!), 0))
            hasPendingPhoto = true
        }
    }

    private fun setAvatarFromPath(path: String) {
        val bitmap = extractThumbnail(path)
        saveAvatar(conversation?.groupInfo!!, bitmap, path)
    }

    /**
     * Decodes a downsampled copy, rotates it by the EXIF orientation, then center-crops it to
     * exactly 250x250; OPTIONS_RECYCLE_INPUT recycles the rotated intermediate bitmap.
     */
    private fun extractThumbnail(path: String): Bitmap {
        val bitmap = ProfileServiceImpl.rotateBitmap(ImageUtils.decodeSampledBitmap(path, 250, 250), Integer.parseInt(ProfileServiceImpl.getExifOrientation(path)))
        val result = ThumbnailUtils.extractThumbnail(bitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        return result
    }

    /**
     * Returns true when the group folder exists or when create is true, in which case mkdir is
     * attempted. mkdir creates only the last path segment, so GROUP_CHAT_DIR itself must already
     * exist.
     */
    private fun ensureAvatarDirectory(group: GroupInfo, create: Boolean?): Boolean {
        val directoryPath = ZangiServiceImpl.GROUP_CHAT_DIR + group.uid
        val path = ZangiServiceImpl.GROUP_CHAT_DIR + group.uid + "/avatar.png"
        val dir = File(directoryPath)
        if (dir.exists()) {
            return true
        }
        if (create!!) {
            dir.mkdir()
            return true
        }
        return false
    }

    /**
     * Writes the thumbnail to avatar.png, replacing any old file, and copies the full source at
     * path into the image entry. Returns false if storage directories are unavailable or if file
     * creation throws IOException.
     */
    private fun saveAvatar(group: GroupInfo, data: Bitmap?, path: String): Boolean {
        if (!ImageUtils.ensureDirectories()) {
            Logger.error(logTag15, "CAN NOT ACCESS STORAGE")
            return false
        }
        ensureAvatarDirectory(group, true)
        val fullPath = ZangiServiceImpl.GROUP_CHAT_DIR + group.uid + "/avatar.png"
        val file = File(fullPath)
        if (file.exists()) {
            Logger.debug(logTag15, "Avatar overwritten")
            file.delete()
        }
        try {
            file.createNewFile()
            ImageUtils.writeBitmapToFile(fullPath, data, true)
            ImageUtils.copyFileToPng(path, "${ZangiServiceImpl.GROUP_CHAT_DIR}${group.uid}", "image")
            Logger.debug(logTag15, "Avatar created")
        } catch (e: IOException) {
            Logger.error(logTag15, "Couldnt create file")
            return false
        }
        return true
    }


    /**
     * The menu is cleared first, so the confirm item sits at index 0, which equals
     * CONFIRM_CONTACT.ordinal and lets getItem fetch it by ordinal.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        menu?.add(0, MenuAction.CONFIRM_CONTACT.ordinal, 0, getString(R.string.confirm))?.setIcon(R.drawable.confirm)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        confirmMenuItem = menu?.getItem(MenuAction.CONFIRM_CONTACT.ordinal)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * If the user is no longer a group member, the screen closes without saving. Otherwise the
     * rename runs before the photo save, and the activity finishes in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            MenuAction.CONFIRM_CONTACT.ordinal -> {
                if (!confirmPending) {
                    confirmPending = true
                    if (onCreateContactRequested()) {
                        activity!!.finish()
                        return false
                    }
                    if (hasNameChanged()) {
                        onMenuAnimationEnd()
                    }
                    applyPhotoChanges(false)
                    activity!!.finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the conversation from storage and returns true when its member list lacks the
     * current username. Any exception, such as a missing record, yields false, so saving goes
     * ahead.
     */
    fun onCreateContactRequested(): Boolean {
        var fl = false
        try {
            val storedConversation = getStorageService().getConversationById(conversation!!.conversationId)
            fl = !storedConversation.groupInfo!!.containsMember(username)
            return fl
        } catch (e: Exception) {
        }

        return fl
    }


    override fun onDestroy() {
        super.onDestroy()
        hostActivity?.supportActionBar?.hide()
    }

    /**
     * Handles three request codes: a gallery result goes to cropping, a camera result goes to
     * cropping, and a crop result goes to the preview. Any exception is logged and shows the
     * camera error toast, whichever request it came from.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.info(logTag15, "onActivityResult")

        try {
            if (requestCode == pickImageRequest) {
                if (resultCode == RESULT_OK) {
                    // The gallery screen returns a file path rather than a content URI, so it is
                    // wrapped with Uri.fromFile; a path that no longer exists is ignored.
                    val selectedImageUri = data?.getStringExtra("com.simusamobi.voip.PHOTO_URI")!!
                    Logger.info(logTag15, "onActivityResult URI = " + selectedImageUri)

                    val imgFile = File(selectedImageUri)

                    if (imgFile.exists()) {
                        val bitmapNew = Uri.fromFile(imgFile)
                        cropImage(bitmapNew)
                    }
                }
            } else if (requestCode == captureImageRequest) {
                val bitmap = File(cameraPhotoPath)
                val contentUri = Uri.fromFile(bitmap)
                // A cancelled or failed capture deletes the partial temp file and stops before
                // cropping.
                if (resultCode != RESULT_OK) {
                    if (bitmap.exists()) bitmap.delete()
                    return
                }
                Logger.debug(logTag15, "!!!!!mCurrentPhotoPath=" + cameraPhotoPath)
                Logger.debug(logTag15, "!!!!!contentUri.getPath() = " + contentUri.path)

                cropImage(contentUri)
            } else if (requestCode == Crop.REQUEST_CROP) onCropResult(resultCode, data!!)
        } catch (ex: Exception) {
            Logger.error(logTag15, "Error during capture from camera e = " + ex.message)
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show()
        }
    }

    private enum class MenuAction{
        CONFIRM_CONTACT
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
