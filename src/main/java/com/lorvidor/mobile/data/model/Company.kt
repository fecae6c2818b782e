/*
 * Value type carrying only a company name; equality compares that name.
 */
package com.lorvidor.mobile.data.model

data class Company(
    val compName: String
)
