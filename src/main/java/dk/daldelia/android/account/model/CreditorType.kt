/*
 * Describes giro and account-number formats. The six giro constants carry a two-digit code and
 * flags for reference number and receiver message. KID, BG and PG carry OCR length limits and an
 * empty code, so their toString is empty and getGiroTypes leaves them out. formatAccount removes
 * dashes and puts one delimiter back at a fixed position.
 */
package dk.daldelia.android.account.model

import android.text.TextUtils

enum class CreditorType @JvmOverloads constructor(
        val ocrMinLength: Int = 0,
        val ocrMaxLength: Int = 0,
        val value: String = "",
        val receiverMsgLength: Int = 0,
        private val slashPos: Int = 0,
        private val delimiter: String = "",
        private val reverse: Boolean = false,
        private val mReferanceNo: Boolean = false,
        private val mReceiverMessage: Boolean = false) {

    GIRO01(value = "01", receiverMsgLength = 910, mReferanceNo = false, mReceiverMessage = true),
    GIRO04(value = "04", mReferanceNo = true),
    GIRO15(value = "15", mReferanceNo = true),
    FI71(value = "71", mReferanceNo = true),
    FI73(value = "73", receiverMsgLength = 1435, mReferanceNo = false, mReceiverMessage = true),
    FI75(value = "75", receiverMsgLength = 1435, mReferanceNo = true, mReceiverMessage = true),
    KID(ocrMinLength = 2, ocrMaxLength = 25),
    BG(ocrMinLength = 2, ocrMaxLength = 2, slashPos = 4, delimiter = "-", reverse = true),
    PG(ocrMinLength = 5, ocrMaxLength = 5, slashPos = 1, delimiter = "-", reverse = true);

    override fun toString(): String {
        return value
    }

    /**
     * Matches the code, not the constant name, over all constants. Because KID, BG and PG all have
     * code "", an empty input returns KID, the first of them.
     */
    fun fromString(type: String): CreditorType? {
        for (s in CreditorType.values()) {
            if (s.value == type) return s
        }
        return null
    }

    fun hasReferanceNo(): Boolean {
        return mReferanceNo
    }

    fun hasReceiverMessage(): Boolean {
        return mReceiverMessage
    }

    /**
     * Both bounds are inclusive, so KID accepts lengths 2 through 25. Giro constants keep the
     * defaults 0 and 0 and accept only an empty string.
     */
    fun isOcrLengthValid(ocr: String): Boolean {
        return ocr.length >= ocrMinLength && ocr.length <= ocrMaxLength
    }

    fun formatAccount(account: String): String {
        if (TextUtils.isEmpty(account)) return ""
        val acc = if (account.contains("-")) removeSlashes(account) else account

        var pos = slashPos
        // Input too short to split is returned whole. For example, PG with "1" gives "(PG) 1 ".
        if (acc.length <= pos) return String.format("(%s) %s ", name, acc)

        if (reverse) {
            // Reverse counts the split point from the end. BG with "12345678" splits at 4 and
            // gives "(BG) 1234-5678 ". PG with "123456" gives "(PG) 12345-6 ".
            pos = acc.length - slashPos
        }
        return String.format("(%s) %s%s%s ", name, acc.substring(0, pos), delimiter, acc.substring(pos))
    }

    private fun removeSlashes(origin: String): String {
        return origin.replace("-".toRegex(), "")
    }

    companion object {

        @JvmStatic
        fun getGiroTypes(): Array<CreditorType> {
            val list = ArrayList<CreditorType>()
            for (s in CreditorType.values()) {
                if (!TextUtils.isEmpty(s.value)) {
                    list.add(s)
                }
            }
            return list.toTypedArray()
        }
    }
}
