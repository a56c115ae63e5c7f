/*
 * Backs a RecyclerView list of forward targets, turning each ForwardItem into a ForwardListItem
 * row and tracking which targets the user has picked. Row taps arrive in onItemClick, which either
 * asks the listener to create a contact or passes the row to handleItemCheck. handleItemCheck
 * decides which phone number or conversation id to pick or drop, and routes that change through
 * selectNumber and deselectNumber. Those two scan every item for the same number or id, keeping
 * each item's isChecked flag, its selectedNumbers list, the on-screen row's check mark and the
 * selected list in step. Visible rows are only updated in place once setLayoutManager has been
 * called, and changes are only reported once setListener has been called.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ForwardItem
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

class ForwardListAdapter(private val context: Context, dataSource: List<ForwardItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ForwardListItem.OnItemClickListener {

    /**
     * Current rows, replaced wholesale by updateItems; positions passed to the click handlers
     * index into this list.
     */
    private var items: List<ForwardItem> = dataSource
    /**
     * Held weakly, so callbacks silently stop once the listener has been garbage-collected.
     */
    private var listener: WeakReference<ForwardSelectionListener>? = null
    /**
     * Items with at least one picked number or id, in the order they were first added; addSelected
     * keeps duplicates out, and clearSelectionAt indexes into this list rather than into items.
     */
    private val selected: ArrayList<ForwardItem> = ArrayList()
    /**
     * Used only to reach rows currently laid out, so check marks change without a rebind; when
     * unset or collected, only the data flags change.
     */
    private var layoutManager: WeakReference<LinearLayoutManager>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ItemViewHolder, position)
    }

    fun getListener(): WeakReference<ForwardSelectionListener>? {
        return listener
    }

    fun setListener(listener: WeakReference<ForwardSelectionListener>?) {
        this.listener = listener
    }

    fun setLayoutManager(layoutManager: WeakReference<LinearLayoutManager>?) {
        this.layoutManager = layoutManager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    /**
     * Receives the position and the row's check state after each pick or drop, and a separate call
     * when the create-contact row is tapped.
     */
    interface ForwardSelectionListener {
        fun onItemSelectionChanged(position: Int, checked: Boolean)
        fun onCreateContactRequested()
    }

    /**
     * Returns the live list, not a copy, so later picks show up in it and changes made by the
     * caller affect addSelected and clearSelectionAt.
     */
    fun getSelectedItems(): ArrayList<ForwardItem> {
        return selected
    }

    @SuppressLint("SetTextI18n")
    fun bindItemView(itemViewHolder: ItemViewHolder, position: Int) {
        val sessionMessageItem = itemViewHolder.itemView as ForwardListItem
        sessionMessageItem.configureItem(items[position], position)
    }


    /**
     * Leaves selected untouched, so items picked earlier stay in it even if they are no longer
     * shown.
     */
    fun updateItems(dataSource: List<ForwardItem>) {
        items = dataSource
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The type's ordinal serves as view type; createItemHolder turns it back with fromOrdinal, and
     * the !! there throws if that returns null.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val type = ForwardItem.ForwardItemType.fromOrdinal(viewType)!!
        val view = ForwardListItem(context, type)
        // The row holds this adapter weakly as its delegate, which is how taps reach onItemClick.
        view.delegate = WeakReference(this)
        return ItemViewHolder(view)
    }

    /**
     * Create-contact taps only notify the listener; personal, chat, contact and favorite rows go
     * to handleItemCheck with the data item at the tapped position; any other type is ignored.
     */
    override fun onItemClick(position: Int, item: ForwardListItem) {
        when (item.type) {
            ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE -> {
                listener?.get()?.onCreateContactRequested()
            }
            ForwardItem.ForwardItemType.PERSONAL_TYPE -> handleItemCheck(position, item, items[position])
            ForwardItem.ForwardItemType.CHAT_TYPE, ForwardItem.ForwardItemType.CONTACT_TYPE, ForwardItem.ForwardItemType.FAVORITE_TYPE -> handleItemCheck(position, item, items[position])
            else -> {
            }
        }
    }
    /**
     * Contact and favorite rows are handled by how many numbers the contact has, every other type
     * by conversation id. With several numbers: all picked drops them all; exactly one missing
     * picks it, e.g. three numbers with two picked selects the third without asking; none picked,
     * or two or more missing, opens a chooser. With one number the row toggles on info.isChecked.
     * An empty number list changes nothing and notifies nothing.
     */
    fun handleItemCheck(position: Int, item: ForwardListItem, info: ForwardItem) {
        if (item.type == ForwardItem.ForwardItemType.CONTACT_TYPE || item.type == ForwardItem.ForwardItemType.FAVORITE_TYPE) {
            if (info.contact?.numbers != null && info.contact!!.numbers!!.size > 1) {
                if (info.contact?.numbers!!.size == info.selectedNumbers.size) {
                    // Copies first because deselectNumber removes entries from
                    // info.selectedNumbers while this loop runs.
                    val nlist = ArrayList(info.selectedNumbers)
                    for (item in nlist) {
                        deselectNumber(item)
                    }
                    listener?.get()?.onItemSelectionChanged(position, item.isChecked)
                    return
                } else {
                    // With nothing picked the row is shown unchecked and control falls through to
                    // the chooser below, so a check mark appears only once a number is chosen.
                    if (info.selectedNumbers.size == 0) {
                        info.isChecked = false
                        item.isChecked = false
                    } else if (info.selectedNumbers.size + 1 == info.contact!!.numbers!!.size) {
                        // Picks the first contact number absent from selectedNumbers; the break
                        // stops after that one.
                        for (number in info.contact!!.numbers!!) {
                            val fullNumber = number.fullNumber
                            var isMissing = true
                            for (selectedNumber in info.selectedNumbers) {
                                if (fullNumber == selectedNumber) {
                                    isMissing = false
                                }
                            }
                            if (isMissing) {
                                selectNumber(fullNumber)
                                listener?.get()?.onItemSelectionChanged(position, item.isChecked)
                                break
                            }
                        }
                        return
                    }
                }
                // A list dialog of the contact's numbers; the tapped entry's index is applied to
                // contact.numbers to pick one.
                val builder = AlertDialogHelper.createBuilder(context)
                builder.setTitle(R.string.indicator_messages)
                val adapter : AledtDialogAdapter = AledtDialogAdapter(context, info.contact,
                     AledtDialogAdapter.NumberFilter.ALL)
                // The listener is notified even when the chosen entry has no full number and
                // nothing was picked; closing the dialog without tapping an entry calls nothing.
                builder.setAdapter(adapter) { dialog, which ->
                    if (info.contact!!.numbers!![which].fullNumber != null) {
                        selectNumber(info.contact!!.numbers!![which].fullNumber)
                    }
                    listener?.get()?.onItemSelectionChanged(position, item.isChecked)
                }
                val alertDialog = builder.create()
                alertDialog.show()
                // Sized after show(), to a fixed width from Constants and a height that wraps the
                // list.
                alertDialog.window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT)
                return
            }
            // A single number is toggled on the stored flag, without a dialog.
            if (info.contact!!.numbers != null && info.contact!!.numbers!!.size == 1) {
                if (info.isChecked) {
                    deselectNumber(info.contact!!.numbers!![0].fullNumber)
                } else {
                    selectNumber(info.contact!!.numbers!![0].fullNumber)
                }
                listener?.get()?.onItemSelectionChanged(position, item.isChecked)
            }
        } else {
            // The new state is taken from the view, then the conversation id is picked or dropped;
            // a null conversation or id makes both calls return at once.
            info.isChecked = item.isChecked
            if (info.isChecked) {
                selectNumber(info.conversation?.conversationJid)
            } else {
                deselectNumber(info.conversation?.conversationJid)
            }
            listener?.get()?.onItemSelectionChanged(position, item.isChecked)
        }
    }

    /**
     * Marks every item holding number or id s as picked, not only the tapped row, so a contact
     * shown in two rows is checked in both. Each match gets s added to its selectedNumbers once,
     * its row checked if laid out, and is offered to addSelected. A null s does nothing.
     */
    private fun selectNumber(s: String?) {
        if (s == null) {
            return
        }
        for (forwardItem in items) {
            if (forwardItem.contact != null) {
                if (forwardItem.contact?.numbers != null && forwardItem.contact!!.numbers!!.size > 0) {
                    for (number in forwardItem.contact!!.numbers!!) {
                        if (number.fullNumber == s) {
                            forwardItem.isChecked = true
                            var isNew = true
                            for (selectedNumber in forwardItem.selectedNumbers) {
                                if (selectedNumber == s) {
                                    isNew = false
                                }
                            }
                            if (isNew)forwardItem.selectedNumbers.add(s)
                            var groupChildItemPosition = items.indexOf(forwardItem)
                            // Index 0 is looked up as position 2; every other index is used as is.
                            if (groupChildItemPosition == 0) {
                                groupChildItemPosition = 2
                            }
                            // findViewByPosition returns null for rows not currently laid out, so
                            // only on-screen rows get their check mark here.
                            val item = layoutManager?.get()?.findViewByPosition(groupChildItemPosition) as ForwardListItem?
                            item?.isChecked = true
                            addSelected(forwardItem)
                        }
                    }
                }
            } else if (forwardItem.conversation != null) {
                if (forwardItem.conversation?.conversationJid == s) {
                    forwardItem.isChecked = true
                    var isNew = true
                    for (selectedNumber in forwardItem.selectedNumbers) {
                        if (selectedNumber == s) {
                            isNew = false
                            break
                        }
                    }
                    if (isNew)forwardItem.selectedNumbers.add(s)
                    var groupChildItemPosition = items.indexOf(forwardItem)
                    if (groupChildItemPosition == 0) {
                        groupChildItemPosition = 2
                    }
                    val item = layoutManager?.get()?.findViewByPosition(groupChildItemPosition) as ForwardListItem?
                    item?.isChecked = true
                    addSelected(forwardItem)
                }
            }
        }
    }

    /**
     * Removes s from every item holding it, but an item is unchecked, has its row unchecked and
     * leaves selected only once its selectedNumbers is empty; e.g. a contact with two picked
     * numbers stays checked after one is dropped.
     */
    private fun deselectNumber(s: String?) {
        if (s == null) {
            return
        }
        for (forwardItem in items) {
            if (forwardItem.contact != null) {
                if (forwardItem.contact?.numbers != null && forwardItem.contact!!.numbers!!.size > 0) {
                    for (number in forwardItem.contact!!.numbers!!) {
                        if (number.fullNumber == s) {
                            forwardItem.selectedNumbers.remove(s)
                            if (forwardItem.selectedNumbers.size == 0) {
                                forwardItem.isChecked = false
                                var groupChildItemPosition = items.indexOf(forwardItem)
                                if (groupChildItemPosition == 0) {
                                    groupChildItemPosition = 2
                                }
                                val item = layoutManager?.get()?.findViewByPosition(groupChildItemPosition) as ForwardListItem?
                                item?.isChecked = false
                                selected.remove(forwardItem)
                            }
                        }
                    }
                }
            } else if (forwardItem.conversation != null) {
                if (forwardItem.conversation?.conversationJid == s) {
                    forwardItem.selectedNumbers.remove(s)
                    if (forwardItem.selectedNumbers.size == 0) {
                        forwardItem.isChecked = false
                        var groupChildItemPosition = items.indexOf(forwardItem)
                        if (groupChildItemPosition == 0) {
                            groupChildItemPosition = 2
                        }
                        val item = layoutManager?.get()?.findViewByPosition(groupChildItemPosition) as ForwardListItem?
                        item?.isChecked = false
                        selected.remove(forwardItem)
                    }
                }
            }
        }
    }

    /**
     * Drops every pick of the item at this index of selected, which can also clear other rows
     * sharing those numbers, then refreshes the adapter row with the same index. The copy keeps
     * the loop stable while deselectNumber empties info.selectedNumbers and removes info from
     * selected.
     */
    fun clearSelectionAt(position: Int) {
        val info = selected[position]
        val selectedMuids = ArrayList(info.selectedNumbers)
        for (number in selectedMuids) {
            deselectNumber(number)
        }
        notifyItemChanged(position)
    }

    /**
     * Adds info unless it is already present or another selected item holds one of its numbers;
     * e.g. with A holding "x" selected, a second row B that also holds "x" is not added, so a
     * shared number counts once.
     */
    fun addSelected(info: ForwardItem) {
        var isNew = true
        for (selectedItem in selected) {
            if (selectedItem == info) {
                isNew = false
                break
            } else {
                for (number in info.selectedNumbers) {
                    if (selectedItem.selectedNumbers.contains(number)) {
                        isNew = false
                    }
                }
            }
        }
        if (isNew) {
            selected.add(info)
        }
    }
}
