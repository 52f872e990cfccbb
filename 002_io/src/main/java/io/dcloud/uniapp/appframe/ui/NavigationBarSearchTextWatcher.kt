/*
 * Watches the search input text: each change toggles the clear button and sends an
 * onNavigationBarSearchInputChanged event with the text to the page found by the navigation bar's
 * appid and pageId.
 */
package io.dcloud.uniapp.appframe.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.constant.PageEventTypes
import io.dcloud.uniapp.runtime.UniNavigationBarSearchInputEvent

// 搜索输入框文本监听器
internal class NavigationBarSearchTextWatcher(
    private val navigationBarView: NavigationBarView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The clear button is visible only for non-empty text; null text hides it.
        navigationBarView.mTvSearchClear?.let { clearView ->
            clearView.visibility = if (s?.isNotEmpty() == true) View.VISIBLE else View.GONE
        }
        val event = UniNavigationBarSearchInputEvent(
            PageEventTypes.EVENT_ON_NAVIGATIONBAR_SEARCHINPUT_CHANGED,
            s?.toString() ?: ""
        )
        // If no app or page matches the ids, the event is dropped without error.
        val app = UniAppManager.findApp(navigationBarView.appid)
        val page = app?.findPageAllById(navigationBarView.pageId)
        page?.dispatchPageEvent(event.type, event)
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
