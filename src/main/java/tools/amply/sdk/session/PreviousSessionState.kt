package tools.amply.sdk.session

/**
 * What the session manager keeps of the session before the current one.
 */
internal class PreviousSessionState
