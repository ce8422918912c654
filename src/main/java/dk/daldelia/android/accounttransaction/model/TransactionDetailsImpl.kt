/*
 * Detailed transaction built on TransactionImpl, whose own text and original-text fallback both
 * reuse the inherited label.
 */
package dk.daldelia.android.accounttransaction.model

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import dk.daldelia.android.model.LabelValuePair

class TransactionDetailsImpl : TransactionImpl(), TransactionDetails {

    override var labelValuePair: List<LabelValuePair>? = null

    /**
     * Overrides the base property, so the spending overview getters return this value.
     */
    override var categoryLabel: String? = null

    override var subCategoryLabel: String? = null

    override var icon: Icon? = null

    /**
     * Own text is the label only while no subcategory label is set; otherwise it reads as empty,
     * though setting it always overwrites the label.
     */
    override var ownText: String?
        get() = if (TextUtils.isEmpty(subCategoryLabel)) label else ""
        set(ownText) {
            label = ownText
        }

    // Falls back to the label when no original text is set
    @JsonIgnore
    override fun getOriginalText(): String? {
        return if (TextUtils.isEmpty(super.getOriginalText())) {
            label
        } else super.getOriginalText()
    }

    override fun setOriginalText(originalText: String?) {
        super.setOriginalText(originalText)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
