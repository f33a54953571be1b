/*
 * Result variant that marks a failure and carries no data.
 */
package com.evlarix.xbox.dynamic.data

class ResError : ResResult()
