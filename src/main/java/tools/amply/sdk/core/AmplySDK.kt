package tools.amply.sdk.core

/**
 * Private to this file, so only code in AmplySDK.kt can use this id.
 */
private const val MINI_APP_REVIEW_ACTION_ID = "miniApp.requestReview"
