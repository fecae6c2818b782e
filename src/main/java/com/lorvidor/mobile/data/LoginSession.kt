/*
 * Identifies the logged-in user by company, user number and display name.
 */
package com.lorvidor.mobile.data

data class LoginSession(
    val company: String,
    val userNo: String,
    val userName: String
)
