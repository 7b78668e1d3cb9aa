/* Stand-in for JetBrains' annotations: marks what may be null. */
package org.jetbrains.annotations;

/**
 * Unlike JetBrains' annotation, this has no value element and no target limit.
 */
public @interface Nullable {
}
