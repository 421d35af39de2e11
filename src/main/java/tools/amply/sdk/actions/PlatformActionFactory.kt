/*
 * Turns an action type string into a concrete Action and passes in only the shared dependencies
 * that each kind needs. Rate-review actions get the session tracker and context, and deep-link
 * actions get the session tracker and the shared DeepLinkManager. Mini-app actions get only the
 * id, rules, data-set list and data map. Any other type string yields null.
 */
package tools.amply.sdk.actions

import android.content.Context
import tools.amply.sdk.content.MiniAppAction
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

/**
 * Android platform implementation of [ActionFactory]. Creates
 * [PlatformRateReviewAction], [PlatformDeepLinkAction] and [MiniAppAction]
 * instances by action type.
 */
internal class PlatformActionFactory(
    private val sessionTracker: PlatformSessionTracker,
    private val deepLinkManager: DeepLinkManager,
    private val context: Context
) : ActionFactory {

    /**
     * Matches on ActionType wire values, not enum names, and the match is case-sensitive:
     * "deepLink" builds a PlatformDeepLinkAction, while "DEEP_LINK" or "deeplink" falls to else
     * and returns null.
     */
    override fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any>
    ): Action? = when (type) {
        // Gets the Android context but not the deep link manager.
        ActionType.RATE_REVIEW.value -> PlatformRateReviewAction(
            id = id,
            rules = rules,
            dataSetsDependencies = dataSets,
            actionData = data,
            sessionTracker = sessionTracker,
            context = context
        )
        // Gets the deep link manager but not the context.
        ActionType.DEEP_LINK.value -> PlatformDeepLinkAction(
            id = id,
            rules = rules,
            dataSetsDependencies = dataSets,
            actionData = data,
            deepLinkManager = deepLinkManager,
            sessionTracker = sessionTracker
        )
        // MiniApp actions don't need session tracker or deep link manager
        ActionType.MINI_APP.value -> MiniAppAction(id, rules, dataSets, data)
        else -> null
    }
}
