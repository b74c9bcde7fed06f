/*
 * Holds optional text and background styling values; all eight properties default to null when
 * unset.
 */
package com.norredex.app.data

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, input missing any key still deserializes.
 */
@Serializable
data class WorkCellStyle(
    val backgroundColor: String? = null,
    val color: String? = null,
    val fontWeight: Int? = null,
    val fontSize: Double? = null,
    val fontFamily: String? = null,
    val fontStyle: String? = null,
    val textDecoration: String? = null,
    val textAlign: String? = null,
)
