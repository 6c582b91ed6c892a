/*
 * Immutable value holding two strings, en and cn, with data-class equality.
 */
package com.evbedex.poems

data class Word(val en: String, val cn: String)
