/*
 * Shows the details of one bank branch: a map image that starts navigation, an information section
 * and an opening-hours section. newInstance stores the image bytes and the Branch in the fragment
 * arguments, and onActivityCreated reads them back once the view exists. onActivityCreated builds
 * one list of ViewData per section and passes each list to createView, along with a click listener
 * for that section. createView inflates a header with one content item per entry and appends the
 * result to mainLayout. Each action button carries its ViewData as its tag, so the shared listener
 * can tell which entry was tapped.
 */
package dk.daldelia.android.findus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.google.i18n.phonenumbers.PhoneNumberUtil
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.HeaderOneLine
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.findus.model.Branch
import java.util.Calendar

class FindUsBranchDetailFragment : AbstractTaskFragment() {

    /**
     * Container that both section views are appended to, in order; set in onActivityCreated before
     * any section is added.
     */
    private var mainLayout: LinearLayout? = null
    private var bitmap: Bitmap? = null
    private var bytes: ByteArray? = null
    /**
     * Deserialized from the arguments; every later use dereferences it with !!, so a null branch
     * argument throws on first use.
     */
    private var branch: Branch? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws if the fragment was created without arguments, so newInstance is the expected way
        // to create it.
        val args = arguments!!
        branch = args.getSerializable(DATA_BRANCH) as Branch?
        bytes = args.getByteArray(DATA_BRANCH_DETAIL_BITMAP)
        // bytes!! throws if no image bytes were passed; BitmapFactory returns null for bytes it
        // cannot decode, and that null is then handed to the button.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
        val mapImageButton = findViewById(R.id.findus_mapImage) as ImageButton
        mapImageButton.setImageBitmap(bitmap)
        mapImageButton.setOnClickListener { view ->
            val gmmIntentUri = Uri.parse("google.navigation:q=" + branch!!.latitude + "," + branch!!.longitude)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }


        mainLayout = findViewById(R.id.findus_branch_details_layout) as LinearLayout
        // header, viewData and view are reused for both sections, so each is reassigned before its
        // next use.
        var header: String
        var viewData: ViewData
        var view: View
        val availabilityData: ArrayList<ViewData>
        val openingHoursData: ArrayList<ViewData>

        //Set up info

        // Information
        header = getString(R.string.findus_information_title)

        availabilityData = ArrayList()
        // Joins address, zip code and city as "street, zip city"; Kotlin string concatenation
        // turns a null part into the text "null".
        viewData = ViewData(branch!!.address + ", " + branch!!.zipcode + " " + branch!!.city, getString(R.string.findus_address_label), OnClickType.NONE, false)
        availabilityData.add(viewData)

        // The distance row is always added and has no action button.
        viewData = ViewData(branch!!.stringDistance, getString(R.string.findus_distance_label), OnClickType.NONE, false)
        availabilityData.add(viewData)

        //e-Mail
        val email = branch!!.email
        // The e-mail row is added only when the address is non-empty; its EMAIL type gives it the
        // e-mail action button in createView.
        if (!TextUtils.isEmpty(email)) {
            viewData = ViewData(email, getString(R.string.findus_email_label), OnClickType.EMAIL, false)
            availabilityData.add(viewData)
        }

        val mobilebankConfiguration = MobilebankConfiguration.getInstance()
        // The number is formatted in national format before display; if the formatted result is
        // empty, the telephone row is left out.
        val phoneNumber = mobilebankConfiguration.formatTelephoneNumber(null, branch!!.telephone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        if (!TextUtils.isEmpty(phoneNumber)) {
            viewData = ViewData(phoneNumber, getString(R.string.findus_telephone_label), OnClickType.TELEPHONE, false)
            availabilityData.add(viewData)
        }

        //Fax
        val fax = branch!!.telefax
        // Fax is skipped when empty or when it is the literal text "NaN" in any letter case; it
        // never gets an action button.
        if (!TextUtils.isEmpty(fax) && !fax.equals("NaN", ignoreCase = true)) {
            viewData = ViewData(fax, getString(R.string.findus_telefax_label), OnClickType.NONE, false)
            availabilityData.add(viewData)
        }

        // Both e-mail and telephone buttons share this listener, which decides between mailto and
        // tel by looking for '@' in the value rather than at the OnClickType; any value without
        // '@' is dialled.
        view = createView(header, availabilityData) { view ->
            val viewData = view.tag as ViewData
            var value = viewData.value
            if (value!!.contains("@")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + viewData.value)))
            } else {
                // Här antas det att det är ett telenummer...
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + viewData.value)))
            }
        }
        mainLayout!!.addView(view)


        // Opening hours
        header = getString(R.string.findus_openingHours_title)
        // Today's weekday comes from the default Calendar and decides which day row is shown in
        // bold.
        openingHoursData = ArrayList()
        val calendar = Calendar.getInstance()
        val weekday = calendar[Calendar.DAY_OF_WEEK]
        var openingHoursStr = branch!!.openingHoursMonday
        var openingHoursCashStr = branch!!.openingHoursMondayForCash
        // A day row is added when either the normal hours or the cash hours are present;
        // createView shows only the row or rows that have text.
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            // The last argument marks the entry as opening hours, which keeps both text labels
            // visible; on a Monday only this row is bold.
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_monday_label), OnClickType.NONE, weekday == Calendar.MONDAY, true)
            openingHoursData.add(viewData)
        }

        // The same pattern repeats for each weekday through Sunday, and the order of the adds
        // fixes the display order, Monday first.
        openingHoursStr = branch!!.openingHoursTuesday
        openingHoursCashStr = branch!!.openingHoursTuesdayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_tuesday_label), OnClickType.NONE, weekday == Calendar.TUESDAY, true)
            openingHoursData.add(viewData)
        }

        openingHoursStr = branch!!.openingHoursWednesday
        openingHoursCashStr = branch!!.openingHoursWednesdayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_wednesday_label), OnClickType.NONE, weekday == Calendar.WEDNESDAY, true)
            openingHoursData.add(viewData)
        }

        openingHoursStr = branch!!.openingHoursThursday
        openingHoursCashStr = branch!!.openingHoursThursdayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_thursday_label), OnClickType.NONE, weekday == Calendar.THURSDAY, true)
            openingHoursData.add(viewData)
        }
        openingHoursStr = branch!!.openingHoursFriday
        openingHoursCashStr = branch!!.openingHoursFridayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_friday_label), OnClickType.NONE, weekday == Calendar.FRIDAY, true)
            openingHoursData.add(viewData)
        }

        openingHoursStr = branch!!.openingHoursSaturday
        openingHoursCashStr = branch!!.openingHoursSaturdayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_saturday_label), OnClickType.NONE, weekday == Calendar.SATURDAY, true)
            openingHoursData.add(viewData)
        }

        openingHoursStr = branch!!.openingHoursSunday
        openingHoursCashStr = branch!!.openingHoursSundayForCash
        if (!TextUtils.isEmpty(openingHoursStr) || !TextUtils.isEmpty(openingHoursCashStr)) {
            viewData = ViewData(openingHoursStr, openingHoursCashStr, getString(R.string.app_weekday_sunday_label), OnClickType.NONE, weekday == Calendar.SUNDAY, true)
            openingHoursData.add(viewData)
        }

        var openingHoursUrl = branch!!.openingHoursHolidayUrl
        if (!TextUtils.isEmpty(openingHoursUrl)) {
            // The holiday-hours link uses the WEBVIEW type, so it gets the web action button and
            // is handled by the listener below.
            viewData = ViewData(openingHoursUrl, getString(R.string.findus_openingHoursHolidays_label), OnClickType.WEBVIEW, false)
            openingHoursData.add(viewData)
        }

        view = createView(header, openingHoursData) { view ->
            val viewData = view.tag as ViewData
            // Only values that look like web addresses are opened
            val url = viewData.value!!
            if (url.contains("http://") || url.contains("https://") || url.contains("www")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (url.contains("://")) url else "http://" + url)))
            }
        }
        mainLayout!!.addView(view)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.findus_branch_details, container, false)
    }

    /**
     * Inflates a header item, sets its title, then inflates one content item per entry, shows the
     * matching action button and text rows, and places dividers between items; the caller adds the
     * returned header view to its own layout.
     */
    fun createView(title: String?, dataForView: ArrayList<ViewData>, onClickListener: View.OnClickListener?): View {

        val headerItemLayout = activity!!.layoutInflater.inflate(R.layout.findus_branch_details_header_item, null)
        headerItemLayout.findViewById<HeaderOneLine>(R.id.findus_branch_details_item_title).setTextFirst(title)

        val contentItemLayout = headerItemLayout.findViewById<LinearLayout>(R.id.findus_branch_details_item_layout)

        // för alla VievDatas, skapar vi en contentitem
        val size = dataForView.size
        var viewData: ViewData
        for (i in 0 until size) {

            viewData = dataForView[i]

            //Inflate subview
            val contentview = activity!!.layoutInflater.inflate(R.layout.findus_branch_details_content_item, null)

            //Sets up the actionbutton for contentitem
            var actionBtn: ImageButton? = null
            // Maps the click type to one of three action buttons; NONE selects no button, so this
            // code makes no button visible for that entry.
            if (viewData.isUseOnClickListener == OnClickType.EMAIL) {
                actionBtn = contentview.findViewById(R.id.findus_branch_details_email_action)
            } else if (viewData.isUseOnClickListener == OnClickType.TELEPHONE) {
                actionBtn = contentview.findViewById(R.id.findus_branch_details_phone_action)
            } else if (viewData.isUseOnClickListener == OnClickType.WEBVIEW) {
                actionBtn = contentview.findViewById<ImageButton>(R.id.findus_branch_details_web_action)
            }
            if (actionBtn != null) {
                // The tag is how the shared listener gets back the entry behind the tapped button.
                actionBtn.tag = viewData
                actionBtn.visibility = View.VISIBLE
            }
            // A listener is attached only when one was given and a button was chosen for this
            // entry.
            if (actionBtn != null && onClickListener != null) {
                if (viewData.isUseOnClickListener == OnClickType.EMAIL || viewData.isUseOnClickListener == OnClickType.TELEPHONE || viewData.isUseOnClickListener == OnClickType.WEBVIEW) {
                    actionBtn.setOnClickListener(onClickListener)
                }
            }

            //Set text labels
            var bold_text1: TextView?
            var bold_text2: TextView
            // Both value views are looked up before the row checks, so the bold step below has
            // views to work on even when a row stays hidden.
            bold_text1 = contentview.findViewById(R.id.findus_branch_details_content_item_value)
            bold_text2 = contentview.findViewById(R.id.findus_branch_details_content_item_value2)

            // row1
            if (!TextUtils.isEmpty(viewData.value)) {
                // The first row is made visible only when value has text; the !! throws if the
                // layout has no such row.
                val row1: TableRow? = contentview.findViewById(R.id.findus_branch_details_content_item_row0)
                row1!!.visibility = View.VISIBLE
                // Entries that are not opening hours hide the extra text label in the row and show
                // only the value.
                if (!viewData.openingHour) {
                    row1.findViewById<View>(R.id.findus_branch_details_content_item_text).visibility = View.GONE
                }

                bold_text1 = contentview.findViewById(R.id.findus_branch_details_content_item_value)
                bold_text1!!.text = viewData.value
            }
            // row2
            if (!TextUtils.isEmpty(viewData.value2)) {
                val row2: TableRow? = contentview.findViewById(R.id.findus_branch_details_content_item_row1)
                row2!!.visibility = View.VISIBLE

                if (!viewData.openingHour) {
                    row2.findViewById<View>(R.id.findus_branch_details_content_item_text2).visibility = View.GONE
                }
                bold_text2 = contentview.findViewById(R.id.findus_branch_details_content_item_value2)
                bold_text2.text = viewData.value2
            }
            if (viewData.isBold) {
                bold_text1!!.setTypeface(bold_text1.typeface, Typeface.BOLD)
                bold_text2.setTypeface(bold_text1.typeface, Typeface.BOLD)
            }
            contentview.findViewById<TextView>(R.id.findus_branch_details_content_item_hint).text = viewData.hint
            contentItemLayout.addView(contentview)
            // A divider follows every item except the last, so three entries give two dividers.
            if (i != dataForView.size - 1) {
                contentItemLayout.addView(requireActivity().layoutInflater.inflate(R.layout.findus_branch_details_divider, null))
            }
        }

        return headerItemLayout
    }

    /**
     * Holds the text and display settings for one content item; the four-argument constructor is
     * for single-value entries and the six-argument one for opening hours.
     */
    inner class ViewData {
        var value: String? = null
        var value2: String? = null
        var hint: String
        /**
         * Despite its name, this holds the click type that selects the action button, not a yes/no
         * flag.
         */
        var isUseOnClickListener: OnClickType
        var isBold: Boolean
        var openingHour = false

        constructor(value: String?, value2: String?, hint: String, useOnClickListener: OnClickType, setBold: Boolean, isOpeningHour: Boolean) {
            this.value = value
            this.value2 = value2
            this.hint = hint
            isBold = setBold
            isUseOnClickListener = useOnClickListener
            this.openingHour = isOpeningHour
        }

        /**
         * Leaves value2 null and openingHour false, so only the first row is shown and its extra
         * text label is hidden.
         */
        constructor(value: String?, hint: String, useOnClickListener: OnClickType, setBold: Boolean) {
            this.value = value
            this.hint = hint
            isBold = setBold
            isUseOnClickListener = useOnClickListener
        }
    }

    /**
     * NONE gives an entry no action button; the other three each select one button in createView.
     */
    enum class OnClickType {
        EMAIL, TELEPHONE, WEBVIEW, NONE
    }

    companion object {
        /**
         * The keys are prefixed with the class name so they do not clash with other keys in the
         * same Bundle.
         */
        private val DATA_BRANCH_DETAIL_BITMAP = FindUsBranchDetailFragment::class.java.name + "DATA_BRANCH_DETAIL_BITMAP"
        private val DATA_BRANCH = FindUsBranchDetailFragment::class.java.name + "DATA_BRANCH"

        /**
         * Creates a new instance of the fragment, passing the map image bytes and the branch
         * as arguments.
         */
        fun newInstance(bytes: ByteArray?, branch: Branch?): FindUsBranchDetailFragment {
            val f = FindUsBranchDetailFragment()

            val args = Bundle()
            // Null bytes are accepted here, but onActivityCreated requires non-null bytes and
            // fails without them.
            args.putByteArray(DATA_BRANCH_DETAIL_BITMAP, bytes)
            args.putSerializable(DATA_BRANCH, branch)
            f.arguments = args
            return f
        }
    }
}
