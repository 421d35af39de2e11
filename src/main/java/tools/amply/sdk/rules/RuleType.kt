/*
 * Declares three fixed rule kinds: targeting, triggering and action.
 */
package tools.amply.sdk.rules

enum class RuleType {
    TARGETING,
    TRIGGERING,
    ACTION
}
