package io.dcloud.uniapp.runtime

/**
 * A page opened over another page with openDialogPage.
 */
interface UniDialogPage : UniPage
