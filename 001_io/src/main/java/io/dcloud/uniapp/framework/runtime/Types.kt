package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions

/** A route checked by normalizeRouteOptions: an empty errMsg means the url may be opened. */
open class NormalizeRouteOptionsResult(open var errMsg: String, open var url: String)

/** A url split at its "?": the path and the parsed query. */
open class ParsedUrl(open var path: String, open var query: OnLoadOptions)

/** Whether the routes asked for before the entry page was shown have been replayed. */
open class EntryPageState(open var handledBeforeEntryPageRoutes: Boolean)

// Routes asked for before the entry page was shown, replayed by handleBeforeEntryPageRoutes.

open class NavigateToPage(open var options: NavigateToOptions)

open class SwitchTabPage(open var options: SwitchTabOptions)

open class RedirectToPage(open var options: RedirectToOptions)

open class ReLaunchPage(open var options: ReLaunchOptions)

/** The page on top of the stack, or null. */
val currentPage: Page?
    get() = getCurrentPage()
