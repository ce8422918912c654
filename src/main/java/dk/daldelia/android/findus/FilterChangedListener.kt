/*
 * Callback given the newly chosen filter type, which may be null.
 */
package dk.daldelia.android.findus

interface FilterChangedListener
{
    fun onFilterChanged(filterType: FindUsActivity.FilterType?)
}
