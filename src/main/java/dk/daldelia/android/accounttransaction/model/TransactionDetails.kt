/*
 * Extends a transaction with detail fields: label-value pairs, category and subcategory labels, an
 * icon and an editable own text.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnore
import dk.daldelia.android.model.LabelValuePair

interface TransactionDetails : Transaction {
    @JsonIgnore
    override fun getOriginalText(): String?

    val labelValuePair: List<LabelValuePair>?

    val categoryLabel: String?

    val subCategoryLabel: String?

    val icon: Icon?

    var ownText: String?
}
