/*
 * Positions three controls of the conversation sheet once the observed view has a real size. The
 * listener returns early until measuring gives a nonzero width and height, then removes itself so
 * the work runs once. It then anchors the menu button, the send button and the input group to the
 * bottom of central_container, with bottom margins that center them vertically. All heights come
 * from sheet.centralContainer, not from the observed view.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.simusamobi.voip.R

class CentralContainerLayoutListener(
    private val view: View,
    private val sheet: ConversationBottomSheet,
    private val context: Context
) : ViewTreeObserver.OnGlobalLayoutListener {
    
    override fun onGlobalLayout() {
        // Layout passes can fire before measuring; returning here keeps the listener registered
        // for a later pass.
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
            return
        }
        
        // removeOnGlobalLayoutListener exists only from API 16; older releases use the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } else {
            @Suppress("DEPRECATION")
            view.viewTreeObserver.removeGlobalOnLayoutListener(this)
        }
        
        val centralContainerLayout = view as RelativeLayout
        // Align the menu button to the bottom of the central container, vertically centered
        val openMenuContainerBtnLayoutParams = sheet.openMenuContainerBtn!!.layoutParams as RelativeLayout.LayoutParams
        openMenuContainerBtnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
        // With a container height of 120 and a button height of 48, the margin is (120 - 48) / 2 =
        // 36, which centers the button.
        openMenuContainerBtnLayoutParams.bottomMargin = (sheet.centralContainer!!.height - sheet.openMenuContainerBtn!!.height) / 2
        // Assigning layoutParams again makes the view request a new layout, so the new rule and
        // margin take effect.
        sheet.openMenuContainerBtn!!.layoutParams = openMenuContainerBtnLayoutParams
        
        // The send button and the input group are centered by the input group's height
        val messageEditSend = sheet.sendButton!!.layoutParams as RelativeLayout.LayoutParams
        messageEditSend.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
        // The margin uses the input group's height rather than the button's own, so the send
        // button's bottom lines up with the group's bottom.
        messageEditSend.bottomMargin = (sheet.centralContainer!!.height - sheet.fantasticGroup!!.height) / 2
        sheet.sendButton!!.layoutParams = messageEditSend
        
        val fantasticGroupLayoutParams = sheet.fantasticGroup!!.layoutParams as RelativeLayout.LayoutParams
        fantasticGroupLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
        fantasticGroupLayoutParams.bottomMargin = (sheet.centralContainer!!.height - sheet.fantasticGroup!!.height) / 2
        sheet.fantasticGroup!!.layoutParams = fantasticGroupLayoutParams
    }
}
