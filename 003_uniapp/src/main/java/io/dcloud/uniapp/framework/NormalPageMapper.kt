/*
 * Maps a Page to its `$page` value cast to UniNormalPage, and the cast throws for any other type.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniNormalPage

internal object NormalPageMapper: (Page) -> UniNormalPage {
    override operator fun invoke(page: Page): UniNormalPage = page.`$page` as UniNormalPage
}
