/*
 * Holds a login outcome: the company, user number and name on success, or a message on failure.
 */
package com.lorvidor.mobile.data.repository

sealed class LoginResult {
    data class Success(
        val company: String,
        val userNo: String,
        val userName: String,
    ) : LoginResult()

    data class Failed(val message: String) : LoginResult()
}
