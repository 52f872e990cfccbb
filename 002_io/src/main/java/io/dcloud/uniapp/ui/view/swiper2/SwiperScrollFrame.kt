package io.dcloud.uniapp.ui.view.swiper2

/**
 * The swiper's frame around its pager. Lists inside it find it up the view tree and take the
 * drags along their own axis from it; its component shows or hides the dots and locks the input.
 */
interface SwiperScrollFrame {
    fun configureIndicator()
    fun hideIndicator()

    /** true locks the user's swiping (disable-touch). */
    fun setInputLocked(userInput: Boolean)
}
