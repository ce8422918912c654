/*
 * Declares WalletConfiguration, an empty interface with no members.
 */
package dk.daldelia.android.wallet

interface WalletConfiguration
