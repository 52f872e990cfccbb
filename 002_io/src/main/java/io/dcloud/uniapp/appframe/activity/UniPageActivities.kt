package io.dcloud.uniapp.appframe.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

// The page activities UniActivityManager starts besides UniPageActivity; the library manifest
// declares them.

/** Holds a dialog page over the page below it: the window is see-through. */
open class UniDialogPageActivity : UniPageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
    }
}

/** Holds a page opened with a shared-element slide-in-right: the window is see-through. */
open class UniTranslucentActivity : UniPageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
    }
}

/** Holds a page whose pageOrientation is "portrait". */
open class UniPortraitPageActivity : UniPageActivity()

/** Holds a page whose pageOrientation is "landscape". */
open class UniLandscapePageActivity : UniPageActivity()
