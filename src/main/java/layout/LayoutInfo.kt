/*
 * Empty class, the value type that WindowLayoutAdapter's consumer receives.
 */
package layout

class LayoutInfo
