package com.lorvidor.mobile.ui

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.lorvidor.mobile.data.DbConfigStore
import com.lorvidor.mobile.data.LoginSession
import com.lorvidor.mobile.data.LoginSessionStore
import com.lorvidor.mobile.data.repository.AuthRepository
import com.lorvidor.mobile.data.repository.LoginResult
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import kotlin.concurrent.thread

/**
 * The app's one screen, built in code: connection settings and login, then the logged-in screen.
 * Repository calls run off the main thread and post their results back; a failure shows its
 * message in the status line.
 */
class MainActivity : Activity() {
    private lateinit var configStore: DbConfigStore
    private lateinit var sessionStore: LoginSessionStore
    private val authRepository = AuthRepository(SqlConnectionFactory())
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configStore = DbConfigStore(this)
        sessionStore = LoginSessionStore(this)
        val session = sessionStore.load()
        if (session == null) showLogin() else showHome(session)
    }

    private fun showLogin() {
        val page = page("司機登入")
        val config = configStore.load()
        label(page, "連線設定", 16f)
        val server = field(page, "伺服器", config.server)
        val port = field(page, "連接埠", config.port.toString(), InputType.TYPE_CLASS_NUMBER)
        val database = field(page, "資料庫", config.database)
        val username = field(page, "資料庫帳號", config.username)
        val password = field(page, "資料庫密碼", config.password, PASSWORD)
        val companies = Spinner(this)
        button(page, "儲存連線設定") {
            val portNumber = port.text.toString().toIntOrNull()
            if (portNumber == null) {
                fail("連接埠必須是數字")
            } else {
                configStore.save(
                    config.copy(
                        server = server.text.toString(),
                        port = portNumber,
                        database = database.text.toString(),
                        username = username.text.toString(),
                        password = password.text.toString(),
                    )
                )
                loadCompanies(companies)
            }
        }
        label(page, "帳號", 16f)
        label(page, "公司", 12f).setTextColor(AppColors.muted)
        page.addView(companies)
        val userNo = field(page, "使用者編號", "")
        val userPassword = field(page, "密碼", "", PASSWORD)
        button(page, "登入") {
            val company = companies.selectedItem as? String ?: return@button fail("請選擇公司")
            work({
                authRepository.login(configStore.load(), company, userNo.text.toString(), userPassword.text.toString())
            }) { result ->
                when (result) {
                    is LoginResult.Success -> LoginSession(result.company, result.userNo, result.userName).let {
                        sessionStore.save(it)
                        showHome(it)
                    }
                    is LoginResult.Failed -> fail(result.message)
                }
            }
        }
        loadCompanies(companies)
    }

    private fun loadCompanies(companies: Spinner) {
        work({ authRepository.loadCompanies(configStore.load()) }) {
            companies.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, it.map { company -> company.compName })
            status.text = "公司 ${it.size} 家"
        }
    }

    private fun showHome(session: LoginSession) {
        val page = page("${session.userName}（${session.userNo}）")
        label(page, session.company, 16f)
        button(page, "登出") {
            sessionStore.clear()
            showLogin()
        }
    }

    private fun <T> work(job: () -> T, failed: (Throwable) -> Unit = { fail(it.message ?: it.toString()) }, then: (T) -> Unit) {
        status.setTextColor(AppColors.muted)
        status.text = "處理中…"
        thread {
            val result = runCatching(job)
            runOnUiThread {
                status.text = ""
                result.fold(then, failed)
            }
        }
    }

    private fun fail(message: String) {
        status.setTextColor(AppColors.error)
        status.text = message
    }

    private fun page(title: String): LinearLayout {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        label(column, title, 22f).setTextColor(AppColors.cyan)
        status = label(column, "", 14f)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(AppColors.navy)
            addView(column)
        })
        return column
    }

    private fun label(parent: ViewGroup, text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(AppColors.text)
        setPadding(0, 8, 0, 8)
        parent.addView(this)
    }

    private fun field(parent: ViewGroup, hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        label(parent, hint, 12f).setTextColor(AppColors.muted)
        this.hint = hint
        setText(value)
        inputType = type
        setTextColor(AppColors.text)
        setHintTextColor(AppColors.muted)
        setBackgroundColor(AppColors.panel)
        setPadding(16, 16, 16, 16)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8 })
    }

    private fun button(parent: ViewGroup, text: String, onClick: (View) -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(AppColors.navy)
        setBackgroundColor(AppColors.cyan)
        setOnClickListener(onClick)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8 })
    }

    private companion object {
        const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
