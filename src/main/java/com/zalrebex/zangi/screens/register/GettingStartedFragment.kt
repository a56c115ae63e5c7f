/*
 * Runs a four-page onboarding screen in a ViewPager with a page indicator, next and previous
 * buttons, and a Lottie animation whose progress follows the pager's scroll. Each page owns a
 * segment of the animation bounded by two entries of offset, and swiping interpolates within that
 * segment. Pressing next on the last page hands control back to the host activity. Page changes
 * are slowed by installing a custom Scroller in the pager through reflection.
 */
package com.zalrebex.zangi.screens.register

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.rd.PageIndicatorView
import com.simusamobi.voip.R

class GettingStartedFragment : BaseScreenFragment(), View.OnClickListener {
    companion object

    /**
     * The hosting activity must be a RegistrationActivity, or the cast throws ClassCastException.
     */
    fun onCreateContactRequested(): RegistrationHost {
        return activity as RegistrationActivity
    }

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: GettingStartedPagerAdapter
    private lateinit var lottieAnimationView: LottieAnimationView
    private lateinit var pagerIndicator: PageIndicatorView
    private lateinit var nextButton: TextView
    private lateinit var previousButton: TextView
    /**
     * These are animation progress stops at page boundaries: page i spans offset[i] to
     * offset[i+1], so four pages need five values.
     */
    private val offset = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)

    /**
     * Multiplier applied to every scroll duration the pager requests.
     */
    private val scrollSpeedFactor = 3

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        var view = inflater.inflate(R.layout.getting_started_screen, container, false)
        onCreateContactRequested().setTitle(R.string.titel_zangi)
        onCreateContactRequested().setToolbarVisibility(false)
        lottieAnimationView = view.findViewById(R.id.animation_view)
        lottieAnimationView.setAnimation("new_getting_started.json")

        // Plays the intro from 0 up to offset[0], so the animation sits at the start of page 0's
        // segment before any swipe.
        ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000).apply {
            addUpdateListener {
                lottieAnimationView.progress = it.animatedValue as Float
            }
        }.start()

        viewPager = view.findViewById(R.id.view_pager)
        pagerAdapter = GettingStartedPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter
        // With four pages and a limit of 4, every page fragment stays alive instead of being
        // recreated while swiping.
        viewPager.offscreenPageLimit = 4
        viewPager.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            // pageIndex is the page on the left of the scroll, and positionOffset runs from 0 to 1
            // toward the next page.
            override fun onPageScrolled(pageIndex: Int, positionOffset: Float, positionOffsetPixels: Int) {
                setAnimationProgress(pageIndex, positionOffset)
            }

            override fun onPageSelected(pageIndex: Int) {
                updateNavigationButtons(pageIndex)
            }
        })

        pagerIndicator = view.findViewById(R.id.pager_indicator)
        // Must match the adapter's getCount of 4.
        pagerIndicator.setCount(4)
        pagerIndicator.setSelection(0)
        pagerIndicator.setViewPager(viewPager)

        previousButton = view.findViewById(R.id.preview_button_id)
        nextButton = view.findViewById(R.id.next_button_id)
        previousButton.setOnClickListener(this)
        nextButton.setOnClickListener (this)

        // Runs only after viewPager is assigned, because the new scroller is installed on that
        // instance.
        getCount2()

        return view
    }

    /**
     * Resets both buttons first, then applies the rules for each page: page 0 hides previous, and
     * page 3 gives next its label.
     */
    private fun updateNavigationButtons(pageIndex: Int) {
        previousButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
        nextButton.text = ""
        previousButton.text = ""

        if (pageIndex == 0) {
            previousButton.visibility = View.GONE
        }
        if (pageIndex == pagerAdapter.count - 1) {
            nextButton.text = getString(R.string.next_button)
        }
    }

    /**
     * Example: pageIndex 2 with positionOffset 0.25 passes the bounds 0.6 and 0.8 with fraction
     * 0.25 to ViewUtils.interpolate.
     */
    private fun setAnimationProgress(pageIndex: Int, positionOffset: Float) {
        val animationStart = offset[pageIndex]
        val animationEnd = offset[pageIndex + 1]
        lottieAnimationView.progress = ViewUtils.interpolate(animationStart, animationEnd, positionOffset)

    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.next_button_id -> {
                // On the last page, next finishes onboarding; on any other page it advances one
                // page.
                if (viewPager.currentItem == pagerAdapter.count - 1) {
                    onCreateContactRequested().gettingStartedEnded()
                } else if (viewPager.currentItem < pagerAdapter.count) {
                    viewPager.setCurrentItem(viewPager.currentItem + 1)
                }
            }
            R.id.preview_button_id -> {
                // Does nothing on the first page.
                if (viewPager.currentItem > 0) {
                    viewPager.setCurrentItem(viewPager.currentItem - 1)
                }
            }
        }
    }

    // Swaps the pager's scroller for one with a longer scroll duration.
    private fun getCount2() {
        try {
            // Reads ViewPager's private fields by name; if either name is absent, the exception is
            // swallowed and the pager keeps its default scroller.
            val sResize = ViewPager::class.java.getDeclaredField("mScroller")
            sResize.setAccessible(true)
            val sFields = ViewPager::class.java.getDeclaredField("sInterpolator")
            sFields.setAccessible(true)

            // sInterpolator is static, so it is read with a null instance; reusing it keeps the
            // pager's easing curve.
            val interpolator = sFields.get(null) as Interpolator
            val anim = object : Scroller(getContext(), interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // Example: a scroll requested with 250 ms runs for 750 ms.
                    super.startScroll(startX, startY, dx, dy, duration * scrollSpeedFactor)
                }
            }

            sResize.set(viewPager, anim)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions it has no fragment for yet, and each
     * new page is built through newInstance.
     */
    inner class GettingStartedPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(p0: Int): Fragment {
            return GettingStartedPageFragment.newInstance(p0)
        }

        override fun getCount(): Int {
            return 4
        }

    }

    class GettingStartedPageFragment : Fragment() {
        companion object {
            /**
             * The index goes into the arguments bundle through the pageIndex setter, so it is
             * available again when the page is restored.
             */
            fun newInstance(index: Int): GettingStartedPageFragment {
                val pageFragment = GettingStartedPageFragment()
                pageFragment.assignPageIndex(index)
                return pageFragment
            }
        }

        // kept in the arguments, which the fragment manager hands again to a page it makes anew (rotation, restore)
        private var pageIndex: Int
            get() = arguments?.getInt("page_index") ?: 0
            set(value) { arguments = Bundle().apply { putInt("page_index", value) } }
        private lateinit var learnMoreButton: TextView

        private fun assignPageIndex(index: Int) {
            pageIndex = index
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The index picks one of four layouts; indices 0 to 3 cover every position the adapter
            // hands out.
            val layoutId = when (pageIndex) {
                0 -> R.layout.getting_started_first_page
                1 -> R.layout.getting_started_second_page
                2 -> R.layout.getting_started_third_page
                3 -> R.layout.getting_started_fourth_page
                else -> 0
            }
            val rootView: View = inflater.inflate(layoutId, container, false)
            learnMoreButton = rootView.findViewById(R.id.learn_more_button)
            // The learn-more button is hidden on every page.
            learnMoreButton.visibility = View.GONE

            return rootView
        }
    }
}
