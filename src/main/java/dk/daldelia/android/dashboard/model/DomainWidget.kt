/*
 * A single dashboard widget, built either by Jackson from server data or locally through
 * createWidget. A locally created widget is expanded, active, and starts with no id and no
 * arguments.
 */
package dk.daldelia.android.dashboard.model

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.HashMap
import java.util.UUID
import kotlin.jvm.JvmStatic

class DomainWidget @JsonCreator constructor(@JsonProperty("id") id: String?,
                                            @JsonProperty("type") widgetType: WidgetType, @JsonProperty("arguments") arguments: HashMap<String, Any>?,
                                            @JsonProperty("collapsed") collapsed: Boolean, @JsonProperty("active") active: Boolean) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
        @JvmStatic
        fun createWidget(widgetType: WidgetType): DomainWidget {
            return DomainWidget(null, widgetType, null, false, true)
        }
    }

    val widgetType: WidgetType
    val arguments: HashMap<String, Any>
    var isCollapsed: Boolean
    val isActive: Boolean
    var id: String?

    @JsonIgnore
    val isCacheable: Boolean
    /**
     * Runtime badge count kept out of JSON. DashboardDomain adds these counts up for its tab.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var batchCount = 0
    fun setArgument(key: String, value: Serializable) {
        arguments[key] = value
    }

    init {
        // A null or empty id is replaced with a random UUID, so each widget ends up with a
        // non-empty id.
        this.id = if (TextUtils.isEmpty(id)) UUID.randomUUID().toString() else id
        this.widgetType = widgetType
        // Missing arguments become an empty map, so setArgument always has a map to write to.
        this.arguments = if (arguments == null) HashMap() else arguments
        isCollapsed = collapsed
        this.isActive = active
        isCacheable = widgetType !== WidgetType.EIKA_WEB_LINK && widgetType !== WidgetType.CUSTOM_WEBVIEW && widgetType !== WidgetType.CUSTOM_WEBVIEW_LAANOGSPAR
    }
}
