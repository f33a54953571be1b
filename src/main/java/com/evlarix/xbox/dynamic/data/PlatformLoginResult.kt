/*
 * Sealed root for login outcomes, so a `when` over subclasses such as PlatformLoginParse can be
 * checked for exhaustiveness.
 */
package com.evlarix.xbox.dynamic.data

sealed class PlatformLoginResult
