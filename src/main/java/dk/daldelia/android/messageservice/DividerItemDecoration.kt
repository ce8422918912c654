package dk.daldelia.android.messageservice

/**
 * The dashboard's list divider, used by the subscription and account lists.
 */
internal typealias DividerItemDecoration = dk.daldelia.android.dashboard.DividerItemDecoration
