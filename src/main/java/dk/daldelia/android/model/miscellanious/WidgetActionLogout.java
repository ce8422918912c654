/*
 * Marker subtype of WidgetAction that adds no methods of its own.
 */
package dk.daldelia.android.model.miscellanious;

public interface WidgetActionLogout extends WidgetAction {
}
