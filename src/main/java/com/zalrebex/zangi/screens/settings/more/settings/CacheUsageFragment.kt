/*
 * Shows per-conversation cache sizes in a RecyclerView, or an empty-state text view when the list
 * is empty. The host activity can push a list through updateCaches at any time. If the view does
 * not exist yet, the list is only stored, and onCreateView later hands it to the adapter. When
 * nothing was pushed, onCreateView loads the list itself from ConversationSize.getList().
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.ConversationCacheAdapter
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.simusamobi.voip.R
import org.jetbrains.anko.AnkoContext

class CacheUsageFragment : BaseScreenFragment() {
    private var recyclerView: RecyclerView? = null
    private var emptyInfoView: TextView? = null
    private var adapter: ConversationCacheAdapter? = null
    private var caches: List<ConversationSize>? = null
    private var viewCache: HashMap<*, *>? = null

    /**
     * Stores the list first so a later onCreateView can use it. The adapter is touched only once
     * the view exists. For example, an empty list with a live adapter hides the recycler and shows
     * the empty message instead of notifying the adapter.
     */
    fun updateCaches(items: List<ConversationSize>?) {
        caches = items

        if (adapter != null) {
            adapter!!.updateItems(items)
            if (items!!.size == 0) {
                showEmptyInfo()
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        activity!!.setTitle(R.string.cache_usage)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val lay = CacheSettingsLayout()
        val view = lay.createView(AnkoContext.create(container!!.context, container))

        recyclerView = view.findViewById(R.id.cache_recycler_view) as RecyclerView
        emptyInfoView = view.findViewById(R.id.cache_empty_info) as TextView

        val conversations = NotificationEngine.getInstance().storageService.getAllConversations()
        adapter = ConversationCacheAdapter(context!!, activity!!, conversations)
        recyclerView!!.adapter = adapter

        // A non-null caches means the host pushed a list before the view existed. An empty list
        // shows the empty message without filling the adapter.
        if (caches != null) {
            if (caches!!.size == 0) {
                showEmptyInfo()
            } else {
                adapter!!.updateItems(caches)
            }
        } else {
            // Nothing was pushed yet, so the sizes are loaded here on the main thread. Because the
            // adapter now exists, updateCaches also feeds it this list.
            updateCaches(ConversationSize.getList())
            if (caches!!.size == 0) {
                showEmptyInfo()
            } else {
                adapter!!.updateItems(caches)
            }
        }

        recyclerView!!.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        return view
    }

    fun showEmptyInfo() {
        recyclerView!!.visibility = View.GONE
        emptyInfoView!!.visibility = View.VISIBLE
    }

    fun onClose() {
        if (viewCache != null) viewCache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onClose()
    }
}
