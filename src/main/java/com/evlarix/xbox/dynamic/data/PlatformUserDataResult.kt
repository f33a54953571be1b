/*
 * Sealed, module-internal base type for results such as PlatformUserDataParse.
 */
package com.evlarix.xbox.dynamic.data

internal sealed class PlatformUserDataResult
