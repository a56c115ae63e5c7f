/*
 * Shows a searchable, multi-select list of contact numbers and applies one action to the checked
 * ones: blocking, setting favorites, inviting, or sending contacts into the active conversation.
 * The hosting activity's intent picks the action, and the action sets both the filter passed to
 * loadContacts and the proceed button's label. loadContacts builds SelectableNumber items in a
 * background task and hands them to the adapter. Item clicks flip isSelected on those same items
 * and keep selectedNumbers and selectedCount in step. The proceed button starts a second
 * background task that reads the checked items, performs the action and closes the screen when it
 * returns true; each new task of either kind cancels the previous one.
 */
package com.zalrebex.zangi.screens.contacts

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ContactMultiSelectAdapter
import com.zalrebex.zangi.types.ContactMenuAction
import com.zalrebex.zangi.core.enums.ContactFilter
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.items.SelectableNumber
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.SendContactFragment
import com.zalrebex.zangi.screens.SendSmsActivity
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.SmsEventManager
import com.simusamobi.voip.R
import java.util.ArrayList
import java.util.Locale

class ContactsMultiSelectFragment : BaseScreenFragment(), SmsEventManager.SmsSendListener {

	/**
	 * Numbers the user has checked, used by loadContacts to re-check matching items after a search
	 * reload. It is created in onCreateView, so it is null before the view exists.
	 */
	private var selectedNumbers: MutableList<ZangiNumber>? = null
	/**
	 * Items currently listed, replaced whole by each finished load; the proceed task reads only
	 * these, so it sees just the items matching the current search.
	 */
	private var multiSelectItems: MutableList<SelectableNumber>? = null
	private var contactsRecycler: RecyclerView? = null
	private var adapter: ContactMultiSelectAdapter? = null
	private var toolbar: Toolbar? = null
	private var conversationMode = false
	private var listType: ContactMenuAction? = ContactMenuAction.BLOCK_CONTACTS
	/**
	 * Last proceed task; a new click cancels it before starting another.
	 */
	private var pendingTask: AsyncTask<*, *, *>? = null
	private var contactsLoadTask: AsyncTask<*, *, *>? = null
	/**
	 * Set in onDestroy so a load finishing later leaves fields and views untouched.
	 */
	private var destroyed2 = false
	private var progressLayout: FrameLayout? = null
	/**
	 * Changed only by item clicks; items preselected during a load (favorites) are not counted.
	 */
	private var selectedCount = 0
	/**
	 * Numbers that were favorites at the last finished load; saveFavorites compares against it so
	 * only changed flags are written.
	 */
	private var favoriteNumbers: MutableList<ZangiNumber> = ArrayList()

	private var giftCount: String? = null
	private var giftMessageId: String? = null
	private val zipCode: String
	/**
	 * Minimum selection for the gift invite flow, read from the intent in onCreateView.
	 */
	private var minInviteCount = -1


	/**
	 * The zip code is read once here and used to normalize numbers for blocking.
	 */
	init {
		setPendingNumber(TAG)
		currentScreen = BaseScreenFragment.ScreenType.MULTISELECT_LIST
		zipCode = PhoneNumbers.getZipCode()
	}

	/**
	 * Returns the live selection list itself, not a copy.
	 */
	fun onCreateContactRequested(): MutableList<ZangiNumber>? {
		return selectedNumbers
	}

	fun setPendingTask(task: AsyncTask<*, *, *>?) {
		pendingTask = task
	}

	/**
	 * Returns the last proceed task without cancelling it.
	 */
	fun onClose(): AsyncTask<*, *, *>? {
		return pendingTask
	}

	/**
	 * Inflates the search menu, restyles its text field and reloads the list on every query
	 * change.
	 */
	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater?.inflate(R.menu.multyselect_list_menu, menu)
		val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
		val searchViewObj = menu?.findItem(R.id.search)?.actionView
		val searchView: SearchView? = searchViewObj as? SearchView
		val searchButton = searchView?.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
		val editframe: LinearLayout? = searchView?.findViewById(R.id.search_edit_frame)
		// The edit frame's params, with horizontal margins zeroed, are reused on the text field so
		// it spans the frame.
		val param: LinearLayout.LayoutParams? = editframe?.layoutParams as LinearLayout.LayoutParams?
		param?.setMargins(0, param.topMargin, 0, param.bottomMargin)
		searchButton?.layoutParams = param
		searchButton?.setPadding(0, searchButton.paddingTop, 0, searchButton.paddingBottom)
		searchButton?.setTextColor(resources.getColor(R.color.color_white))
		searchButton?.setHintTextColor(resources.getColor(R.color.color_white_trans_9))
		searchButton?.setHint(R.string.search)

		searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String): Boolean {
				return false
			}

			// Each change cancels any running load and starts a new one with the filter for the
			// list's action: ALL for blocking, favorites-all and conversation lists, ZANGI for
			// ADD_TO_FAVORITES_ZANGI, NON_ZANGI for both invite types.
			override fun onQueryTextChange(searchKey: String): Boolean {
				when (listType) {
					ContactMenuAction.BLOCK_CONTACTS -> {
						loadContacts(listType, ContactFilter.ALL, searchKey)
					}
					ContactMenuAction.ADD_TO_FAVORITES_All, ContactMenuAction.CONVERSTAION_CONTACTS -> {
						loadContacts(listType, ContactFilter.ALL, searchKey)
					}
					ContactMenuAction.ADD_TO_FAVORITES_ZANGI -> {
						loadContacts(listType, ContactFilter.ZANGI, searchKey)
					}
					ContactMenuAction.INVITE_FRIENDS, ContactMenuAction.INVITE_FRIENDS_FOR_GET_GIFT -> {
						loadContacts(listType, ContactFilter.NON_ZANGI, searchKey)
					}
					else -> {
					}
				}
				return false
			}
		})

		searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
	}

	@SuppressLint("SetTextI18n")
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		setHasOptionsMenu(true)
		val view = inflater.inflate(R.layout.multi_select_list_fragment, container, false)
		selectedNumbers = ArrayList()
		toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
		contactsRecycler = view.findViewById(R.id.recycler_view_send_contact) as RecyclerView

		val proceedButton = view.findViewById(R.id.multi_select_functional_button) as TextView
		progressLayout = view.findViewById(R.id.progress_layout) as FrameLayout
		// getIntExtra returns -1 when the intent lacks the key.
		minInviteCount = activity?.intent?.getIntExtra(Constants.minInvitationCountKey, -1) ?: 0
		giftCount = activity?.intent?.getStringExtra(Constants.invitationGiftCodeKey)
		giftMessageId = activity?.intent?.getStringExtra(Constants.invitationGiftMessageIdKey)
		adapter = ContactMultiSelectAdapter(activity)
		contactsRecycler?.layoutManager = LinearLayoutManager(activity)
		contactsRecycler?.adapter = adapter
		// Read from the languageCodeAction extra; a missing or null value falls back to
		// BLOCK_CONTACTS.
		listType = activity?.intent?.getSerializableExtra(Constants.languageCodeAction) as ContactMenuAction? ?: ContactMenuAction.BLOCK_CONTACTS
		when (listType) {
			ContactMenuAction.BLOCK_CONTACTS -> {
				loadContacts(listType, ContactFilter.ALL, null)
				proceedButton.setText(R.string.bloc_button)
			}
			ContactMenuAction.ADD_TO_FAVORITES_All -> {
				loadContacts(ContactMenuAction.ADD_TO_FAVORITES_All, ContactFilter.ALL, null)
				proceedButton.setText(R.string.add_to_favorites)
			}
			ContactMenuAction.ADD_TO_FAVORITES_ZANGI -> {
				loadContacts(ContactMenuAction.ADD_TO_FAVORITES_All, ContactFilter.ZANGI, null)
				proceedButton.setText(R.string.add_to_favorites)
			}
			ContactMenuAction.INVITE_FRIENDS -> {
				loadContacts(listType, ContactFilter.NON_ZANGI, null)
				proceedButton.setText(activity?.getString(R.string.send_invite_btn))
			}
			ContactMenuAction.INVITE_FRIENDS_FOR_GET_GIFT -> {
				loadContacts(listType, ContactFilter.NON_ZANGI, null)
				proceedButton.setText("${activity?.getString(R.string.min_value_for_invit) ?: ""} ${minInviteCount}")
			}
			// In conversation mode the button is hidden and disabled, and tapping an item opens
			// the next screen instead of toggling it.
			ContactMenuAction.CONVERSTAION_CONTACTS -> {
				proceedButton.isClickable = false
				proceedButton.isEnabled = false
				conversationMode = true
				adapter?.setMultiSelect(conversationMode)
				proceedButton.visibility = View.GONE
				loadContacts(listType, ContactFilter.ALL, null)
				proceedButton.setText(R.string.conversation_send_contact_btn_text)
			}
			null -> {}
		}

		proceedButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(clickedView: View?) {
				// cancel(false) lets a running doInBackground finish, but AsyncTask then skips its
				// onPostExecute, so the old task neither hides the overlay nor closes the screen.
				if (pendingTask != null && pendingTask?.isCancelled == false) {
					pendingTask?.cancel(false)
				}
				setPendingTask(object : AsyncTask<Void, Void, Boolean>() {
					// Runs on the main thread; the overlay stays up and the button stays disabled
					// until onPostExecute.
					override fun onPreExecute() {
						super.onPreExecute()
						progressLayout?.visibility = View.VISIBLE
						proceedButton.isEnabled = false
					}

					override fun doInBackground(vararg params: Void?): Boolean {
						// Returning false keeps the screen open when no list has loaded yet.
						if (multiSelectItems == null) return false
						when (listType) {
							ContactMenuAction.BLOCK_CONTACTS -> {
								// Each checked number is normalized with the zip code; numbers
								// that normalize to null are skipped, and the rest are blocked in
								// one call.
								val idForBlockList: ArrayList<String> = ArrayList()
								var i = 0
								val size = multiSelectItems!!.size
								while (i < size) {
									if (multiSelectItems!![i].isSelected) {
										val number = multiSelectItems!![i].number
										val numberId = PhoneNumbers.toNumberWithoutPlus(number.number, zipCode, false)
										if (numberId != null)
											idForBlockList.add(numberId)
									}
									i++
								}
								zangiApp.blockContactService.blockNumbers(idForBlockList, zipCode)
							}

							ContactMenuAction.ADD_TO_FAVORITES_All, ContactMenuAction.ADD_TO_FAVORITES_ZANGI -> {
								saveFavorites(multiSelectItems)
							}

							ContactMenuAction.INVITE_FRIENDS -> {
								// Each checked number is appended after a comma, so checking 111
								// and 222 yields ",111,222".
								var numbers = ""
								var i = 0
								val size = multiSelectItems!!.size
								while (i < size) {
									if (multiSelectItems!![i].isSelected) {
										numbers = "$numbers," + multiSelectItems!![i].number.number
									}
									i++
								}
								inviteByNumbers(numbers)
							}
							ContactMenuAction.INVITE_FRIENDS_FOR_GET_GIFT -> {
								// Both lists grow together, so index i in each refers to the same
								// checked item.
								val phoneNumbersList = ArrayList<String>()
								val list = ArrayList<ZangiNumber>()
								for (item in multiSelectItems!!) {
									if (item.isSelected) {
										val numberId = PhoneNumbers.toNumberWithoutPlus(item.number.number, PhoneNumbers.getZipCode(), false)
										numberId?.let {
											phoneNumbersList.add(it)
											list.add(item.number)
										}
									}
								}
								// Counts only numbers that normalized successfully; with a minimum
								// of 5 and four such numbers, the alert is shown and false keeps
								// the screen open.
								if (phoneNumbersList.size >= minInviteCount) {
									// Posted to the view because doInBackground runs off the main
									// thread, while starting an activity or showing a dialog needs
									// it.
									clickedView?.post(object : Runnable {
										override fun run() {
											val intent = Intent(activity, SendSmsActivity::class.java)
											// toString of a list gives "[a, b]"; removing brackets
											// and spaces leaves "a,b".
											var phoneNumbers = phoneNumbersList.toString()
											phoneNumbers = phoneNumbers.replace("[", "", false)
											phoneNumbers = phoneNumbers.replace("]", "", false)
											phoneNumbers = phoneNumbers.replace(" ", "", false)
											intent.putExtra("com.simusamobi.voip.NUMBERS_LIST_INVITE", phoneNumbers)
											intent.putParcelableArrayListExtra("com.simusamobi.voip.NUMBERS_ARRAY_LIST_INVITE", list)
											intent.putStringArrayListExtra("com.simusamobi.voip.PHONE_NUMBERS_ARRAY_LIST_INVITE", phoneNumbersList)
											intent.putExtra("com.simusamobi.voip.GIFT_COUNT_INVITE", giftCount)
											intent.putExtra("com.simusamobi.voip.GIFT_MESSAGE_ID", giftMessageId)
											activity!!.startActivity(intent)
										}
									})

								} else {
									clickedView?.post(object : Runnable {
										override fun run() {
											val s = String.format(
												Locale.getDefault(), getString(R.string.min_invitation_count),
												minInviteCount
											)
											AlertDialogHelper.showMessage(context, s, true)
										}
									})
									return false
								}
							}

							// For each checked item that has a number, sends a contact message
							// naming it to the active conversation; nothing is sent when no
							// conversation is active.
							ContactMenuAction.CONVERSTAION_CONTACTS -> {
								var i = 0
								val size = multiSelectItems!!.size
								while (i < size) {
									if (multiSelectItems!![i].isSelected) {
										val number = multiSelectItems!![i].number.number
										val name = multiSelectItems!![i].number.name
										if (number != null && ConversationManager.activeConversation != null) {
											val msgService = zangiApp.messagingService
											msgService.createContactMessage(ConversationManager.activeConversation!!.conversationJid, null, null, name, ConversationManager.activeConversation!!.isGroup)
										}
									}
									i++
								}
							}
							null -> {}
						}
						return true
					}

					// Called only if the task was not cancelled; the screen closes only on true.
					override fun onPostExecute(isDone: Boolean?) {
						super.onPostExecute(isDone)
						progressLayout?.visibility = View.GONE
						proceedButton.isEnabled = true
						if (isDone == true) {
							closeScreen()
						}
					}
				}.executeOnExecutor(ZangiApplication.getMainExecutorService()))
			}
		})

		adapter?.setOnItemClickListener(object : ContactMultiSelectAdapter.OnItemClickListener {
			@SuppressLint("SetTextI18n")
			override fun onItemClick(box: CheckBox, pos: Int) {
				// Hides the menu and toolbar before opening SendContactFragment; onResume shows
				// the toolbar again when the user comes back.
				if (conversationMode) {
					setHasOptionsMenu(false)
					val toolbar = toolbar
					if (toolbar != null) ViewUtils.hideView(toolbar)
					openNextFragment()
				} else {
					if (multiSelectItems == null) return
					// pos is used directly as an index into multiSelectItems, which assumes the
					// adapter lists items in that order.
					val item = multiSelectItems!![pos]
					// Checkbox, item flag, count and selectedNumbers are updated together so later
					// reloads can restore the selection.
					if (item.isSelected) {
						box.isChecked = false
						item.isSelected = false
						selectedCount--
						if (selectedNumbers != null) {
							selectedNumbers?.remove(item.number)
						}
					} else {
						box.isChecked = true
						item.isSelected = true
						if (selectedNumbers != null) {
							selectedNumbers?.add(item.number)
						}
						selectedCount++
					}
					// The button is usable only while something is checked; the disabled color is
					// the same shade at lower alpha.
					if (selectedCount > 0) {
						proceedButton.setTextColor(Color.parseColor("#263238"))
						proceedButton.isClickable = true
						proceedButton.isEnabled = true
					} else {
						proceedButton.setTextColor(Color.parseColor("#55263238"))
						proceedButton.isClickable = false
						proceedButton.isEnabled = false
					}
					// With a minimum of 5, three checks show the minimum text with 5, and six show
					// the send label with 6.
					when (listType) {
						ContactMenuAction.INVITE_FRIENDS_FOR_GET_GIFT -> {
							if (selectedCount < minInviteCount) {
								proceedButton.setText("${activity?.getString(R.string.min_value_for_invit)} $minInviteCount")
							} else {
								proceedButton.setText("${activity?.getString(R.string.send_invite_btn)} $selectedCount")
							}
						}
						else -> {
						}
					}
					adapter!!.notifyDataSetChanged()
				}
			}
		})
		return view
	}

	/**
	 * Replaces the main layout with SendContactFragment on the back stack and runs the transaction
	 * at once; commitAllowingStateLoss lets it commit even after state is saved.
	 */
	private fun openNextFragment() {
		val fr = SendContactFragment()
		val tr = activity?.supportFragmentManager?.beginTransaction()
		tr?.setCustomAnimations(R.anim.to_top_short, 0)
		tr?.replace(R.id.main_layout_general, fr)
		tr?.addToBackStack(fr.getScreenTag())
		tr?.commitAllowingStateLoss()
		activity?.supportFragmentManager?.executePendingTransactions()
	}

	/**
	 * Writes only differences against favoriteNumbers: a former favorite now unchecked is cleared,
	 * a non-favorite now checked is set, others are left alone; then a favoriteAdd broadcast is
	 * sent.
	 */
	private fun saveFavorites(items: List<SelectableNumber>?) {
		if (items == null) return
		for (item in items) {
			val zangiNumber = item.number
			val newSelectedState = item.isSelected
			if (favoriteNumbers.contains(zangiNumber) && !newSelectedState) {
				setNumberFavorite(zangiNumber, false)
			} else if (!favoriteNumbers.contains(zangiNumber) && newSelectedState) {
				setNumberFavorite(zangiNumber, true)
			}
		}
		val intent = Intent("com.simusamobi.voip.favoriteAdd")
		ZangiApplication.getContext().sendBroadcast(intent)
	}

	/**
	 * Sets the flag on the given object, then saves it as new if no stored number has this value,
	 * or updates the stored copy otherwise.
	 */
	private fun setNumberFavorite(number: ZangiNumber, favorite: Boolean) {
		number.isFavorite = favorite
		val existNumber = NotificationEngine.getInstance().storageService.getNumberByValue(number.number)
		if (existNumber == null) {
			NotificationEngine.getInstance().storageService.saveNumber(number)
		} else {
			existNumber.isFavorite = favorite
			NotificationEngine.getInstance().storageService.updateNumber(existNumber)
		}
	}

	/**
	 * Cancels any earlier load, then builds a fresh item list in the background and publishes it
	 * on the main thread.
	 */
	private fun loadContacts(contactMenuAction: ContactMenuAction?, contactFilter: ContactFilter?, searchKey: String?) {
		cancelContactsLoad()
		contactsLoadTask = object : AsyncTask<Void, Void, MutableList<SelectableNumber>?>() {
			// Collected per task and copied to favoriteNumbers only in onPostExecute, so a
			// cancelled load leaves the old favorites in place.
			private val loadedFavorites: MutableList<ZangiNumber> = ArrayList()

			override fun onPreExecute() {
				super.onPreExecute()
				progressLayout?.visibility = View.VISIBLE
			}

			override fun doInBackground(vararg params: Void?): MutableList<SelectableNumber>? {
				val favoriteNumbers = loadedFavorites
				// If searchNumbers returns null, the current list is returned unchanged.
				var multiSelectItems = this@ContactsMultiSelectFragment.multiSelectItems
				val list = NotificationEngine.getInstance().contactService.searchNumbers(contactFilter ?: ContactFilter.ALL, searchKey)
				if (list != null) {
					multiSelectItems = ArrayList()
					for (item in list) {
						val multiSelectItem = SelectableNumber()
						multiSelectItem.number = item
						when (contactMenuAction) {
							ContactMenuAction.ADD_TO_FAVORITES_All, ContactMenuAction.ADD_TO_FAVORITES_ZANGI -> {
								// Favorite lists start with stored favorites checked.
								multiSelectItem.isSelected = item.isFavorite
								if (item.isFavorite) favoriteNumbers.add(item)
								multiSelectItems!!.add(multiSelectItem)
							}
							ContactMenuAction.INVITE_FRIENDS -> {
								if (!item.isZangi) {
									multiSelectItems!!.add(multiSelectItem)
									// keep earlier selections checked after reloading
									if (!selectedNumbers.isNullOrEmpty()) {
										// Each selected number is compared with every item added
										// so far, using ZangiNumber equality, so work grows with
										// both list sizes.
										val selectedSize = selectedNumbers?.size
										val items = multiSelectItems!!.size
										for (i in 0 until selectedSize!!) {
											for (j in 0 until items) {
												if (selectedNumbers!![i] == multiSelectItems!![j].number) {
													multiSelectItems!![j].isSelected = true
												}
											}
										}
									}
								}

							}
							// Same restoration of earlier selections as for plain invites.
							ContactMenuAction.CONVERSTAION_CONTACTS, ContactMenuAction.BLOCK_CONTACTS -> {
								multiSelectItems!!.add(multiSelectItem)
								if (!selectedNumbers.isNullOrEmpty()) {
									val selectedSize = selectedNumbers?.size
									val items = multiSelectItems!!.size
									for (i in 0 until selectedSize!!) {
										for (j in 0 until items) {
											if (selectedNumbers!![i] == multiSelectItems!![j].number) {
												multiSelectItems!![j].isSelected = true
											}
										}
									}
								}
							}
							// Gift-invite items start unchecked on every reload; earlier
							// selections are not restored here.
							ContactMenuAction.INVITE_FRIENDS_FOR_GET_GIFT -> {
								multiSelectItems!!.add(multiSelectItem)
							}
							else -> {
							}
						}
					}
				}
				return multiSelectItems
			}

			override fun onPostExecute(_multiSelectListItems: MutableList<SelectableNumber>?) {
				super.onPostExecute(_multiSelectListItems)
				// Results arriving after onDestroy are dropped.
				if (destroyed2) return
				favoriteNumbers = loadedFavorites
				multiSelectItems = _multiSelectListItems
				progressLayout?.visibility = View.GONE
				// A null result reaches the adapter as an empty list.
				if (activity != null && adapter != null) {
					adapter?.setItems(_multiSelectListItems ?: ArrayList())
				}
			}
		}.executeOnExecutor(ZangiApplication.getMainExecutorService())
	}

	/**
	 * cancel(false) marks the task cancelled, so its onPostExecute will not run.
	 */
	private fun cancelContactsLoad() {
		if (contactsLoadTask != null && contactsLoadTask?.isCancelled == false) {
			contactsLoadTask?.cancel(false)
		}
	}

	/**
	 * The flag is set first, so any load that still completes is ignored in onPostExecute.
	 */
	override fun onDestroy() {
		destroyed2 = true
		cancelContactsLoad()
		super.onDestroy()
	}

	/**
	 * Restores the toolbar hidden when conversation mode opened the next screen.
	 */
	override fun onResume() {
		toolbar?.let {
			ViewUtils.showView(it)
		}
		super.onResume()
	}

	override fun onSmsSendEvent(isSent: Boolean) {

	}

	companion object {
		private val TAG = ContactsMultiSelectFragment::class.java.canonicalName
	}
}
