package tools.amply.sdk.content

import tools.amply.sdk.actions.Action
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.ActionType
import tools.amply.sdk.actions.PresentableAction
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * Mini-app action implementation: no URL.
 * Parses the action data, then presents via the registered coordinator.
 * Every failure resolves to `unavailable` with a typed reason.
 */
class MiniAppAction(
    override val id: String,
    override val rules: RuleInterface?,
    override val dataSets: List<DataSetType>,
    /** The opaque `data` object, carrying the `miniApp` fields. */
    override val data: Map<String, Any>
) : Action, PresentableAction {

    override val type: ActionType = ActionType.MINI_APP

    /** Mini-app actions never carry a URL. */
    override val url: String? = null

    /**
     * Checks run in the same order as in execute, so both report actionData before noCoordinator
     * for the same action.
     */
    override fun unavailableReason(): String? {
        val parsed = MiniAppActionData.fromActionData(data) ?: return MiniAppUnavailable.ACTION_DATA
        val coordinator = MiniAppRuntime.coordinator() ?: return MiniAppUnavailable.NO_COORDINATOR
        return coordinator.unavailableReason(parsed)
    }

    override fun execute(context: ActionContext) {
        // The resolution is built before parsing so that every early return can still report
        // unavailable for this campaign.
        val resolution = MiniAppResolution(context.campaignId, MiniAppRuntime.resolutionSink())

        val actionData = MiniAppActionData.fromActionData(data)
        if (actionData == null) {
            resolution.unavailable(MiniAppUnavailable.ACTION_DATA)
            return
        }
        // The coordinator is looked up at execute time.
        val coordinator = MiniAppRuntime.coordinator()
        if (coordinator == null) {
            resolution.unavailable(MiniAppUnavailable.NO_COORDINATOR)
            return
        }
        // Catching Throwable rather than Exception keeps errors thrown by present from escaping
        // execute.
        try {
            coordinator.present(actionData, context, resolution)
        } catch (error: Throwable) {
            // A throwing presentation still resolves as unavailable.
            resolution.unavailable(MiniAppUnavailable.PRESENT_FAILED)
        }
    }
}
