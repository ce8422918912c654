/*
 * Clearing status options, each carrying a fixed numeric status code.
 */
package dk.daldelia.android.transfer

enum class DKClearingStatusEnum(val status: Int) {
    IntradagOgStandard(100),
    IntradagStandardOgStraks(101),
    StandardOgStraks(102);
}
