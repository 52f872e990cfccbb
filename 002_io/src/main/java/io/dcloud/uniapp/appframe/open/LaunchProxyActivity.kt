/*
 * Trampoline activity that may start UniAppActivity in a new task without animation, hands the
 * incoming intent's data URI to the app host, and finishes at once.
 */
package io.dcloud.uniapp.appframe.open

import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.UniSDKEngine

public open class LaunchProxyActivity : FragmentActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flags are compared numerically, so flags of 0 trigger a launch; a null app host alone
        // does not, because null == false is false.
        if (intent.flags < Intent.FLAG_ACTIVITY_NEW_TASK ||
            UniSDKEngine.getAppHost()?.isActivate == false
        ) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setClassName(this.packageName, UniAppActivity::class.java.name)
            intent.setPackage(this.packageName)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            val options = ActivityOptionsCompat.makeCustomAnimation(this, 0, 0)
            this.application.startActivity(intent, options.toBundle())
        }
        // Here intent is the activity's own incoming intent, not the launcher intent built in the
        // block above.
        UniSDKEngine.getAppHost()?.setAppSchemeFromUri(intent.data)
        finish()
    }

    public override fun finish() {
        super.finish()

        // Zero animations make the proxy close without a visible transition.
        overridePendingTransition(0, 0)
    }
}
