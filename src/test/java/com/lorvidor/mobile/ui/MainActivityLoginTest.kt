/*
 * Drives the login page through Screen against a seeded database. The first test starts on an
 * unreachable port, checks the non-numeric port error and that nothing is saved, then saves
 * working settings and sees both companies. The second logs in with a wrong and then a correct
 * password, checks the session survives a restart, and checks that logging out returns to the
 * login page.
 */
package com.lorvidor.mobile.ui

import android.widget.Spinner
import com.lorvidor.mobile.StandIn
import com.lorvidor.mobile.data.DbConfigStore
import com.lorvidor.mobile.data.LoginSessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityLoginTest {
    private val db = StandIn().apply { seed() }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = db.server.stop()

    /**
     * Reads the company names out of the page's only spinner adapter.
     */
    private fun companies(screen: Screen) = screen.views().filterIsInstance<Spinner>().single().adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    @Test
    fun editsSettingsAndListsCompanies() {
        // Opening and closing a ServerSocket yields a port nothing listens on; with a 2-second
        // timeout the first company load fails, and its error text is awaited below.
        val closedPort = ServerSocket(0).use { it.localPort }
        DbConfigStore(app).save(DbConfigStore(app).load().copy(port = closedPort, connectionTimeoutSeconds = 2))
        val screen = Screen(null)
        assertEquals("localhost", screen.field("伺服器").text.toString())
        screen.waitFor("jTDS:")

        screen.type("連接埠", "14x")
        screen.click("儲存連線設定")
        // texts()[1] is the status label, the second view page() adds.
        assertEquals("連接埠必須是數字", screen.texts()[1])
        assertEquals(closedPort, DbConfigStore(app).load().port)

        screen.type("伺服器", "127.0.0.1")
        screen.type("連接埠", db.server.port.toString())
        screen.click("儲存連線設定")
        screen.waitFor("公司 2 家")
        assertEquals(listOf("乙公司", "甲公司"), companies(screen))
        val saved = DbConfigStore(app).load()
        assertEquals(listOf("127.0.0.1", db.server.port, "lorvidor", "sa"), listOf(saved.server, saved.port, saved.database, saved.username))
    }

    @Test
    fun logsInStaysLoggedInAndLogsOut() {
        val screen = Screen(db)
        screen.waitFor("公司 2 家")
        // Position 1 selects 甲公司, the company D1 belongs to.
        screen.views().filterIsInstance<Spinner>().single().setSelection(1)
        screen.type("使用者編號", "D1")
        screen.type("密碼", "wrong")
        screen.click("登入")
        screen.waitFor("帳號或密碼錯誤")

        screen.type("密碼", "pw")
        screen.click("登入")
        screen.waitFor("王大明（D1）")
        assertEquals("甲公司", LoginSessionStore(app).load()!!.company)

        screen.restart()
        // After a restart, onCreate finds the saved session and opens the home page, whose title
        // is the first text.
        assertEquals("王大明（D1）", screen.texts()[0])
        screen.click("登出")
        assertNull(LoginSessionStore(app).load())
        assertFalse(screen.shows("王大明"))
        screen.waitFor("公司 2 家")
    }
}
