/*
 * Persists one login session in the private shared preferences file named login_session, one key
 * per field.
 */
package com.lorvidor.mobile.data

import android.content.Context
import android.content.SharedPreferences

class LoginSessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("login_session", Context.MODE_PRIVATE)

    /**
     * Returns null unless both company and userNo are non-blank; userName may be empty and still
     * yields a session.
     */
    fun load(): LoginSession? {
        val company = prefs.getString(KEY_COMPANY, "").orEmpty()
        val userNo = prefs.getString(KEY_USER_NO, "").orEmpty()
        val userName = prefs.getString(KEY_USER_NAME, "").orEmpty()
        if (company.isBlank() || userNo.isBlank()) return null
        return LoginSession(company, userNo, userName)
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so load right after save already sees the new values.
     */
    fun save(session: LoginSession) {
        prefs.edit()
            .putString(KEY_COMPANY, session.company)
            .putString(KEY_USER_NO, session.userNo)
            .putString(KEY_USER_NAME, session.userName)
            .apply()
    }

    /**
     * Removes every key in this preferences file, after which load returns null.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_COMPANY = "company"
        const val KEY_USER_NO = "user_no"
        const val KEY_USER_NAME = "user_name"
    }
}
