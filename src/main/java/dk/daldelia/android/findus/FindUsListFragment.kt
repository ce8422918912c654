/*
 * Keeps the last ATM and branch lists, the filter type and the search text, and rebuilds the list
 * adapter whenever any of them changes. Lists arrive through done(), the filter through
 * onFilterChanged, and the text through a SearchView listener that the fragment hands to its
 * activity in onActivityCreated. The host activity must implement Callback, which receives that
 * listener and each tapped entry with its coordinates and type.
 */
package dk.daldelia.android.findus

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.model.FindUsEntityInterface
import dk.daldelia.android.findus.service.FindUsAbstractService

/**
 * The ATMs and branches as a list, nearest first, narrowed by the filter and the search text; a tap
 * hands the entry to the activity, which shows it on the map.
 */
class FindUsListFragment : AbstractTaskFragment(), FilterChangedListener {

    interface Callback {
        fun onAtmOrBranchSelected(name: String?, latitude: Float, longitude: Float, type: FindUsAbstractService.TypeEnum?)

        fun queryTextListenerReady(onQueryTextListener: SearchView.OnQueryTextListener?)
    }

    private var listener: Callback? = null
    private var atmList: ArrayList<Atm> = ArrayList()
    private var branchList: ArrayList<Branch> = ArrayList()
    private var currentFilterType: FindUsActivity.FilterType = FindUsActivity.FilterType.ALL
    private var query: String = ""
    private var adapter: ArrayAdapter<FindUsEntityInterface>? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // An activity that does not implement Callback makes this cast throw ClassCastException.
        listener = activity as Callback?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.findus_list_fragment, container, false)
        val listView = view.findViewById<ListView>(R.id.findus_list)
        listView.emptyView = view.findViewById(android.R.id.empty)
        adapter = object : ArrayAdapter<FindUsEntityInterface>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val entity = getItem(position)!!
                row.findViewById<TextView>(android.R.id.text1).text = entity.name
                // The second line is the address alone when there is no distance text, and
                // otherwise the address followed by " - 1.2 km" or similar.
                row.findViewById<TextView>(android.R.id.text2).text =
                        if (entity.stringDistance.isNullOrEmpty()) entity.address else entity.address + " - " + entity.stringDistance
                return row
            }
        }
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val entity = adapter!!.getItem(position)!!
            // isAtm picks the type sent to the activity: ATM for an Atm and BRANCH for a Branch.
            listener?.onAtmOrBranchSelected(entity.name, entity.latitude, entity.longitude,
                    if (entity.isAtm) FindUsAbstractService.TypeEnum.ATM else FindUsAbstractService.TypeEnum.BRANCH)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listener?.queryTextListenerReady(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                updateQuery(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                updateQuery(newText)
                return true
            }
        })
        // Applies any lists or filter stored before this point.
        refreshList()
    }

    /**
     * Null lists become empty ones, so refreshList can add them without checks.
     */
    fun done(atms: ArrayList<Atm>?, branches: ArrayList<Branch>?) {
        atmList = atms ?: ArrayList()
        branchList = branches ?: ArrayList()
        refreshList()
    }

    override fun onFilterChanged(filterType: FindUsActivity.FilterType?) {
        currentFilterType = filterType ?: FindUsActivity.FilterType.ALL
        refreshList()
    }

    private fun updateQuery(text: String?) {
        // Trims the text and turns null into empty, so "  ab " becomes "ab" and an all-blank text
        // clears the search.
        query = text?.trim() ?: ""
        refreshList()
    }

    private fun refreshList() {
        // Before onCreateView the adapter is null and this returns at once; the stored state is
        // shown later, when onActivityCreated calls it again.
        val adapter = adapter ?: return
        val entities = ArrayList<FindUsEntityInterface>()
        // ATMs are left out only for BRANCH and branches only for ATM, so ALL, or any other type,
        // shows both.
        if (currentFilterType != FindUsActivity.FilterType.BRANCH) {
            entities.addAll(atmList)
        }
        if (currentFilterType != FindUsActivity.FilterType.ATM) {
            entities.addAll(branchList)
        }
        // An empty query keeps every entry; otherwise the name or the address must contain the
        // query, ignoring case. The matches are then ordered by distance, nearest first.
        val matching = entities.filter {
            query.isEmpty() || (it.name?.contains(query, true) ?: false) || (it.address?.contains(query, true) ?: false)
        }.sortedBy { it.distance }
        adapter.clear()
        adapter.addAll(matching)
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * The key is the class name followed by a fixed suffix; newInstance stores the flag under
         * it.
         */
        private val DATA_USER_LOCATION_ENABLED = FindUsListFragment::class.java.name + "DATA_USER_LOCATION_ENABLED"

        fun newInstance(userLocationEnabled: Boolean): FindUsListFragment {
            val fragment = FindUsListFragment()
            val bundle = Bundle()
            bundle.putBoolean(DATA_USER_LOCATION_ENABLED, userLocationEnabled)
            fragment.arguments = bundle
            return fragment
        }
    }
}
