/*
 * Fragment base that builds its own root layout in code, with an app bar and a toolbar, and lets
 * the user swipe the screen to the right to close it. The touch handler records where a gesture
 * starts and enters dragging once the finger has moved far enough right. It then moves the view
 * with the finger and drops the drag on vertical drift. On release it either snaps the view back
 * or slides it off and calls onMenuAnimationEnd. Swiping works only after setSwipeEnabled(true)
 * and never while video is full screen. The host activity must be an AppCompatActivity.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.RelativeLayout
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.simusamobi.voip.R
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.jetbrains.anko.backgroundColor

@Suppress("DEPRECATION")
open class SwipeBackFragment : BaseScreenFragment() {

    /**
     * Root view, assigned in onCreateView; initAppBar reads it, so it must exist before that call.
     */
    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar
    /**
     * Start point of the gesture in raw screen coordinates, which do not shift as the view moves.
     * It is moved to the finger once dragging begins.
     */
    private var startX = 0f
    private var startY = 0f
    private var dragging = false
    /**
     * Off by default, so subclasses must turn swiping on explicitly.
     */
    private var swipeEnabled = false
    private val minDragDistance = ViewUtils.dpToPx(20)
    private val maxVerticalDrift = ViewUtils.dpToPx(30)


    enum class StatusBarMode {
        NONE, STATUS_BAR_BOTTOM
    }

    private var statusBarMode = StatusBarMode.NONE
    /**
     * Looks up the platform status bar dimension and falls back to 0 when the resource is not
     * found. It reads resources, so it needs an attached fragment.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        var height = 0

        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            height = resources.getDimensionPixelSize(resId)
        }

        height
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun isSwipeEnabled(): Boolean {
        return swipeEnabled
    }

    fun getMinDragDistance(): Float {
        return minDragDistance.toFloat()
    }

    fun getMaxVerticalDrift(): Float {
        return maxVerticalDrift.toFloat()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = RelativeLayout(context)
        mainView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        mainView.backgroundColor = ContextCompat.getColor(context!!, R.color.color_white)
        // Being clickable lets the view's own touch handling claim the gesture, which keeps MOVE
        // and UP events coming to this view after DOWN.
        mainView.isClickable = true

        initAppBar()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.status_bar_color)
        }

        mainView.onTouch { v, event ->
            if(VideoCallFragment.isVideoFullScreen || !swipeEnabled){
                return@onTouch
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                }

                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_HOVER_MOVE -> {
                    val x = event.rawX - startX
                    val y = event.rawY - startY
                    if (dragging) {
                        // when moving right but actually y dragging
                        if (y > x || y > maxVerticalDrift || y < -maxVerticalDrift) {
                            dragging = false
                            startX = mainView.width.toFloat()
                            mainView.animate().translationXBy(-mainView.x).setDuration(200).start()
                            return@onTouch
                        }
                        // Offset is measured from where dragging began. For example, if the drag
                        // started at rawX 100 and the finger is at 160, the view sits at x=60.
                        mainView.x = event.rawX - startX
                    } else if (x > minDragDistance) {
                        // Restarting from the current point keeps the view from jumping by the
                        // 20dp threshold when dragging begins.
                        startX = event.rawX
                        startY = event.rawY
                        dragging = true
                    }
                    // Stops a leftward drag from moving the view past its left edge.
                    if (mainView.x < 0) mainView.x = 0f
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_UP-> {
                    // Width left to travel from where the drag began. For example, width 1080 and
                    // startX 80 give 1000, so the view must be past x=250 to close.
                    val navigationWidth = mainView.width - startX
                    // A tap or a move below the threshold leaves the view in place.
                    if (!dragging) {
                        startY = 0f
                        startX = 0f
                        return@onTouch
                    }
                    dragging = false
                    if (mainView.x < (navigationWidth / 4)) {
                        // Slides back by the current offset so the view ends at x=0.
                        mainView.animate().translationXBy(-mainView.x).setDuration(200).start()
                    } else {
                        mainView.animate()
                            .setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation?) {

                                }

                                override fun onAnimationStart(p0: Animator?) {

                                }

                                override fun onAnimationRepeat(animation: Animation?) {

                                }

                                override fun onAnimationRepeat(p0: Animator?) {

                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    onMenuAnimationEnd()
                                }

                                // The view animator reports through the Animator callbacks, so
                                // this is the one that fires when the slide-off ends and closes
                                // the screen.
                                override fun onAnimationEnd(animation: Animator?) {
                                    onMenuAnimationEnd()
                                }

                                override fun onAnimationCancel(animation: Animator?) {

                                }

                            })
                            .translationXBy(mainView.width.toFloat())
                            .setDuration(200).start()
                    }
                    // Resets the start point so the next gesture begins clean.
                    startY = 0f
                    startX = 0f
                }
            }
        }


        return mainView
    }

    fun initAppBar() {
        appBar = AppBarLayout(context)
        // The id lets RelativeLayout rules place other children relative to the bar.
        appBar.id = R.id.appbar_id
        appBar.context.setTheme(R.style.AppTheme_AppBarOverlay)
        (appBar as View).backgroundColor = resources.getColor(R.color.app_main_color)
        (appBar as View).layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // The toolbar is built inside the app bar before the app bar is added to mainView.
        initToolBar()
        mainView.addView(appBar as View)
    }

    fun initToolBar() {
        toolBar = Toolbar(context)
        toolBar.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        toolBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar.setContentInsetsRelative(0, 0)
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        // This cast fails if the fragment is detached or its activity is not an AppCompatActivity.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolBar)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar becomes the activity's action bar with the up arrow shown, and the fragment
        // takes part in its options menu.
        setHasOptionsMenu(true)
        appBar.addView(toolBar as View)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The view has been swiped off the screen: close this screen
    open fun onMenuAnimationEnd() {
        // Subclasses may override this. The default routes through the activity's back handling
        // and does nothing when no activity is attached.
        activity?.onBackPressed()
    }
}
