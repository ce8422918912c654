package dk.daldelia.android.messageservice

import dk.daldelia.android.model.LabelValuePair
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter

/**
 * The label/value rows of a subscription's details.
 */
class MessageServiceDetailsLabelValueRecyclerViewAdapter(list: List<LabelValuePair>) : LabelValueRecyclerViewAdapter(list)
