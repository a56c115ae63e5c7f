/*
 * Runs a four-page onboarding screen in which a Lottie animation follows the pager's scroll
 * position. onCreate loads the animation, plays it up to the first page's keyframe, and wires the
 * pager, indicator and buttons. It then replaces the pager's scroller so that page changes run
 * slower. Scroll events drive setAnimationProgress, page selection drives updateButtonState, and
 * the close, next and previous buttons act through onClick. Each page is a WelcomePageFragment
 * that inflates the layout for its index and opens a web page from its learn-more button.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.utils.ViewUtils
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.rd.PageIndicatorView
import com.simusamobi.voip.R

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {

    private lateinit var mLottieAnimationView: LottieAnimationView
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerAdapter: OnboardingPagerAdapter
    private lateinit var mCloseButton: ImageView
    private lateinit var mNextButton: TextView
    private lateinit var mPreviousButton: TextView
    private lateinit var mPagerIndicator: PageIndicatorView

    /**
     * Animation progress at which each page rests: page p sits at ANIMATION_TIMES[p], and the
     * fifth entry lets the last page read position + 1 without leaving the array.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f)
    /**
     * Multiplier applied to every scroll duration by the replacement scroller.
     */
    private val ANIMATION_SPEED_FACTOR = 3

    companion object {
        private const val PAGE_COUNT = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.why_zangi_fragment_activity)
        mLottieAnimationView = findViewById(R.id.animation_view)
        mLottieAnimationView.setAnimation("new_getting_started.json")
        // Runs the animation from 0 to 0.2 over one second, which is the keyframe the first page
        // rests at.
        val animator = ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000)
        animator.addUpdateListener { animation -> mLottieAnimationView.setProgress(animation.animatedValue as Float) }
        animator.start()
        mPagerAdapter = OnboardingPagerAdapter(supportFragmentManager)
        mViewPager = findViewById(R.id.view_pager)
        mViewPager.adapter = mPagerAdapter
        // With a limit equal to the page count, all four page fragments stay created while the
        // user moves among them.
        mViewPager.offscreenPageLimit = PAGE_COUNT

        mViewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        mPagerIndicator = findViewById(R.id.pager_indicator)
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = findViewById(R.id.close_button)
        mPreviousButton = findViewById(R.id.preview_button_id)
        mNextButton = findViewById(R.id.next_button_id)

        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Must run after mViewPager is assigned, because the reflection sets a field on that
        // instance.
        setViewPagerScroller()
    }

    // Interpolates the animation progress between the keyframes of the current and the next page
    private fun setAnimationProgress(position: Int, positionOffset: Float) {
        // position is the left page and positionOffset its fraction toward the next one; on page
        // 1, halfway to page 2, the progress is interpolated between 0.4 and 0.6.
        val fromProgress = ANIMATION_TIMES[position]
        val toProgress = ANIMATION_TIMES[position + 1]
        mLottieAnimationView.setProgress(ViewUtils.lerp(fromProgress, toProgress, positionOffset))
    }

    private fun updateButtonState(position: Int) {
        // Both buttons are hidden first, so each case lists only what it shows; a position outside
        // 0..3 leaves both hidden.
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE

        when (position) {
            0 -> {
                mNextButton.visibility = View.VISIBLE
            }
            1, 2 -> {
                mNextButton.visibility = View.VISIBLE
                mPreviousButton.visibility = View.VISIBLE
            }

            3 -> {
                mPreviousButton.visibility = View.VISIBLE
            }
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                finish()
            }
            R.id.next_button_id -> {
                // On the last page, updateButtonState hides the next button, so taps here come
                // from pages 0 to 2.
                if (mViewPager.currentItem < mPagerAdapter.count) {
                    mViewPager.currentItem = mViewPager.currentItem + 1
                }
            }
            R.id.preview_button_id -> {
                if (mViewPager.currentItem > 0) {
                    mViewPager.currentItem = mViewPager.currentItem - 1
                }
            }
        }
    }

    inner class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The fragment pager calls this only when it has no fragment for that position yet.
         */
        override fun getItem(position: Int): Fragment {
            return WelcomePageFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    /**
     * A nested class rather than an inner one, so the fragment manager can recreate it with its
     * no-argument constructor.
     */
    class WelcomePageFragment : Fragment() {
        // kept in the arguments, which the fragment manager hands again to a page it makes anew (rotation, restore)
        private var pageIndex: Int
            get() = arguments?.getInt("page_index") ?: 0
            set(value) { arguments = Bundle().apply { putInt("page_index", value) } }
        private lateinit var learnMoreButton: TextView

        companion object FragmentFactory {
            fun newInstance(index: Int): WelcomePageFragment {
                val pageFragment = WelcomePageFragment()
                // Goes through the pageIndex setter, which replaces the arguments bundle, so it
                // must happen before the fragment is added.
                pageFragment.pageIndex = index
                return pageFragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val viewId = when (pageIndex) {
                0 -> R.layout.getting_started_first_page
                1 -> R.layout.getting_started_second_page
                2 -> R.layout.getting_started_third_page
                3 -> R.layout.getting_started_fourth_page
                else -> 0
            }
            return inflater.inflate(viewId, container, false).apply {
                // Each page layout has to contain learn_more_button, since the lookup runs on the
                // freshly inflated root.
                learnMoreButton = findViewById(R.id.learn_more_button)
                learnMoreButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var uri: Uri? = null
                        val appLink = getString(R.string.application_link)
                        // The index is read from the arguments when the button is tapped; pages 0
                        // and 1 open the same advantages path.
                        when (pageIndex) {
                            0 -> {
                                uri = Uri.parse(appLink + "/advantages")
                            }
                            1 -> {
                                uri = Uri.parse(appLink + "/advantages")
                            }
                            2 -> {
                                uri = Uri.parse(appLink + "/features/bandwidth-usage")
                            }
                            3 -> {
                                uri = Uri.parse(appLink + "/features/security")
                            }
                        }
                        // ACTION_VIEW hands the link to whatever app handles it, such as a
                        // browser.
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                })
            }
        }

    }

    // Swaps the pager's scroller via reflection to slow down page transitions
    private fun setViewPagerScroller() {
        try {
            // mScroller is a private field of the support ViewPager, opened through reflection.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true

            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true
            // sInterpolator is static, so it is read with a null receiver and reused to keep the
            // easing unchanged.
            val interpolator = interpolatorField.get(null) as Interpolator

            val scroller = object : Scroller(this, interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // A 200 ms page settle becomes 600 ms with the factor of 3.
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            // If either field is missing, the catch blocks leave the pager with its own scroller.
            scrollerField.set(mViewPager, scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {

        }
    }
}
