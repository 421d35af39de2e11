/*
 * Deep-link action built from campaign config. Its url is the action data's `url` when that value
 * is a string. When run, it logs a warning and stops if the url is missing or empty. Otherwise it
 * passes the url and the campaign info to DeepLinkManager, and logs at debug level when no
 * listener handles it.
 */
package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

/**
 * Deep-link action: hands the `url` of its action data, with the campaign info, to the app's
 * [DeepLinkListener]s through [DeepLinkManager].
 */
internal class PlatformDeepLinkAction(
    override val id: String,
    override val rules: RuleInterface?,
    dataSetsDependencies: List<DataSetType>,
    actionData: Map<String, Any>,
    private val deepLinkManager: DeepLinkManager,
    private val sessionTracker: PlatformSessionTracker,
) : Action {

    override val type: ActionType = ActionType.DEEP_LINK
    override val dataSets: List<DataSetType> = dataSetsDependencies
    override val data: Map<String, Any> = actionData
    /**
     * A non-string `url`, such as a number, also gives null, so execute does nothing.
     */
    override val url: String? = actionData["url"] as? String

    override fun execute(context: ActionContext) {
        val target = url
        if (target.isNullOrEmpty()) {
            Logger.warn("campaign", "Deep-link action $id has no url - nothing to open")
            return
        }
        // In the info map, the url, campaign and event keys override any action-data keys with the
        // same name.
        val handled = deepLinkManager.handle(target, buildDeepLinkInfo(target, data, context))
        if (!handled) {
            Logger.debug("campaign", "Deep link $target was not handled by any listener")
        }
    }
}
