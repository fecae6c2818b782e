/*
 * Runs the driver's whole workflow from one activity. It edits and saves the database connection
 * settings, lists companies and logs in. The home page then searches dispatch orders and accepts
 * one, which opens a server track and starts LocationTrackingService to record points locally. It
 * also stops a track (completing or discarding it), uploads finished tracks and browses history.
 * Each page() call rebuilds the content view and rebinds the shared status label. The session,
 * active track and local tracks live in stores that outlast the activity: onCreate picks the page
 * from the saved session, and showTracks rereads the stores on every redraw.
 */
package com.lorvidor.mobile.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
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
import com.lorvidor.mobile.data.ActiveTrackStore
import com.lorvidor.mobile.data.DbConfigStore
import com.lorvidor.mobile.data.LocalTrackStore
import com.lorvidor.mobile.data.LoginSession
import com.lorvidor.mobile.data.LoginSessionStore
import com.lorvidor.mobile.data.model.DispatchOrder
import com.lorvidor.mobile.data.repository.AuthRepository
import com.lorvidor.mobile.data.repository.DispatchRepository
import com.lorvidor.mobile.data.repository.ExistingTrackException
import com.lorvidor.mobile.data.repository.LoginResult
import com.lorvidor.mobile.data.repository.TrackRepository
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import com.lorvidor.mobile.tracking.LocationTrackingService
import kotlin.concurrent.thread

/**
 * The app's one screen, built in code: connection settings and login, then the logged-in screen.
 * Repository calls run off the main thread and post their results back; a failure shows its
 * message in the status line.
 */
class MainActivity : Activity() {
    /**
     * The stores need a Context, so onCreate creates them rather than the constructor; every other
     * method assumes onCreate has run.
     */
    private lateinit var configStore: DbConfigStore
    private lateinit var sessionStore: LoginSessionStore
    private lateinit var activeTrackStore: ActiveTrackStore
    private lateinit var localTrackStore: LocalTrackStore
    /**
     * Every repository call is passed a freshly loaded DbConfig, so settings saved on the login
     * page apply to the next call without rebuilding these repositories.
     */
    private val authRepository = AuthRepository(SqlConnectionFactory())
    private val dispatchRepository = DispatchRepository(SqlConnectionFactory())
    private val trackRepository = TrackRepository(SqlConnectionFactory())
    /**
     * activeTrackText and pendingTracks exist only after showHome has built the home page;
     * showTracks writes to them, so it must not run while the login page is shown.
     */
    private lateinit var activeTrackText: TextView
    private lateinit var pendingTracks: LinearLayout
    /**
     * page() reassigns status on each rebuild, and work() and fail() read the field only when they
     * run, so they write to whichever page is current at that moment.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configStore = DbConfigStore(this)
        sessionStore = LoginSessionStore(this)
        activeTrackStore = ActiveTrackStore(this)
        localTrackStore = LocalTrackStore(this)
        // A saved session skips the login page, so a driver who reopens the app lands straight on
        // the home page.
        val session = sessionStore.load()
        if (session == null) showLogin() else showHome(session)
    }

    /**
     * Builds the login page prefilled from the saved connection settings, then starts a company
     * load at once so the spinner fills without a tap.
     */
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
            // toIntOrNull yields null for empty text or text such as 14x; nothing is then saved
            // and the status line shows the error.
            val portNumber = port.text.toString().toIntOrNull()
            if (portNumber == null) {
                fail("連接埠必須是數字")
            } else {
                // Only the edited fields are replaced; the rest of config, read when the page was
                // built, is saved unchanged. Companies are reloaded only after a successful save,
                // against the new settings.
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
            // The spinner has no selected item when companies have not loaded or the load failed,
            // so login stops before any database call.
            val company = companies.selectedItem as? String ?: return@button fail("請選擇公司")
            work({
                // The config is reloaded here instead of reusing the page's copy, so a save made
                // after the page was built is the one used.
                authRepository.login(configStore.load(), company, userNo.text.toString(), userPassword.text.toString())
            }) { result ->
                when (result) {
                    is LoginResult.Success -> LoginSession(result.company, result.userNo, result.userName).let {
                        // The session is saved before switching pages, so onCreate can restore the
                        // home page later; it holds company, user number and name, not the
                        // password.
                        sessionStore.save(it)
                        showHome(it)
                    }
                    is LoginResult.Failed -> fail(result.message)
                }
            }
        }
        loadCompanies(companies)
    }

    /**
     * Replaces the spinner's adapter with the company names in the order the repository returns
     * them and reports the count; on failure the spinner keeps its previous adapter.
     */
    private fun loadCompanies(companies: Spinner) {
        work({ authRepository.loadCompanies(configStore.load()) }) {
            companies.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, it.map { company -> company.compName })
            status.text = "公司 ${it.size} 家"
        }
    }

    /**
     * Builds the home page in four sections: order search, the track now recording, tracks waiting
     * for upload, and history. The final showTracks call fills the two local track sections.
     */
    private fun showHome(session: LoginSession) {
        val page = page("${session.userName}（${session.userNo}）")
        label(page, session.company, 16f)
        button(page, "登出") {
            // Logging out clears only the session; the active track and the local tracks stay in
            // their stores.
            sessionStore.clear()
            showLogin()
        }

        label(page, "派車單查詢", 18f).setTextColor(AppColors.cyan)
        val dateFrom = field(page, "派車起日 yyyyMMdd", "")
        val dateTo = field(page, "派車迄日 yyyyMMdd", "")
        val keyword = field(page, "關鍵字", "")
        label(page, "接單狀態", 12f).setTextColor(AppColors.muted)
        val acceptStatus = Spinner(this).also(page::addView)
        // The selected item is passed verbatim to searchOrders as the accept-status filter; the
        // tests select ACCEPTED by its position, 1.
        acceptStatus.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("ALL", "ACCEPTED", "UNACCEPTED"))
        // orders is attached only after the search button is added, so results appear below the
        // button.
        val orders = column()
        button(page, "查詢派車單") {
            work({
                dispatchRepository.searchOrders(
                    configStore.load(), session.company, session.userNo, dateFrom.text.toString(),
                    dateTo.text.toString(), keyword.text.toString(), acceptStatus.selectedItem as String,
                )
            }) { found ->
                orders.removeAllViews()
                // Each search first clears the previous results; an empty result shows a single
                // placeholder line.
                if (found.isEmpty()) label(orders, "查無派車單")
                found.forEach { order ->
                    label(orders, "${order.sendDate}-${order.sendNo} ${order.customerName.orEmpty()}\n" +
                        "${order.fromAddress.orEmpty()} → ${order.toAddress.orEmpty()}\n接單時間：${order.acceptedAtText ?: "未接單"}")
                    // Each order gets its own accept button, which captures that order for
                    // accept().
                    button(orders, "接單 ${order.sendNo}") { accept(session, order) }
                }
            }
        }
        page.addView(orders)

        label(page, "記錄中的軌跡", 18f).setTextColor(AppColors.cyan)
        // showTracks fills this label at the end of showHome and again after every accept, stop,
        // upload or refresh tap.
        activeTrackText = label(page, "")
        // The service adds points on its own, so the count shown is only as fresh as the last
        // showTracks call.
        button(page, "更新點數") { showTracks(session) }
        button(page, "停止記錄") { stopTracking(session) }

        label(page, "待上傳軌跡", 18f).setTextColor(AppColors.cyan)
        pendingTracks = column().also(page::addView)

        label(page, "歷史軌跡", 18f).setTextColor(AppColors.cyan)
        val historyFrom = field(page, "開始起日 yyyyMMdd", "")
        val historyTo = field(page, "開始迄日 yyyyMMdd", "")
        val history = column()
        button(page, "查詢歷史軌跡") {
            // The config is loaded once per history search; the same copy is reused when a listed
            // track's points are opened.
            val config = configStore.load()
            work({
                trackRepository.listTracks(config, session.company, session.userNo, historyFrom.text.toString(), historyTo.text.toString())
            }) { found ->
                history.removeAllViews()
                if (found.isEmpty()) label(history, "查無軌跡")
                found.forEach { track ->
                    button(history, "#${track.trackId} ${track.sendDate}-${track.sendNo} ${track.status}") {
                        // Tapping a track fetches its points from the server and lists them in a
                        // dialog, one per line: sequence number, latitude, longitude and recorded
                        // time.
                        work({ trackRepository.loadTrackPoints(config, track.trackId) }) { points ->
                            AlertDialog.Builder(this)
                                .setTitle("#${track.trackId} 軌跡點")
                                .setMessage(points.joinToString("\n") { "${it.sequenceNo}. ${it.latitude}, ${it.longitude}  ${it.recordedAtText.orEmpty()}" })
                                .setPositiveButton("關閉", null)
                                .show()
                        }
                    }
                    // A missing distance or duration shows as 0; the distance keeps one decimal,
                    // e.g. 111.2.
                    label(history, "${track.customerName.orEmpty()} ${track.fromAddress.orEmpty()} → ${track.toAddress.orEmpty()}\n" +
                        "${track.startedAtText.orEmpty()} ~ ${track.endedAtText.orEmpty()}\n" +
                        "${track.pointCount} 點，${"%.1f".format(track.totalDistanceMeters ?: 0.0)} 公尺，${track.durationSeconds ?: 0} 秒")
                }
            }
        }
        page.addView(history)

        showTracks(session)
    }

    private fun accept(session: LoginSession, order: DispatchOrder) {
        // Asks the server first whether this driver already has a track for the order. If so, the
        // driver must confirm an overwrite; wrapping the id in ExistingTrackException lets this
        // path share confirmOverwrite with acceptOrder's failure path.
        work({ trackRepository.findExistingDispatchTrack(configStore.load(), order, session.userNo) }) { existing ->
            if (existing == null) acceptOrder(session, order, false) else confirmOverwrite(session, order, ExistingTrackException(existing))
        }
    }

    /**
     * Accepts the order on the server. If the server still reports an existing track, the driver
     * is asked again instead of seeing an error. On success the track becomes the active one and
     * gets a recording entry locally. Tracking starts at once if fine location is granted,
     * otherwise only from onRequestPermissionsResult.
     */
    private fun acceptOrder(session: LoginSession, order: DispatchOrder, overwriteExisting: Boolean) {
        work(
            { trackRepository.acceptOrder(configStore.load(), order, session.userNo, session.userName, overwriteExisting) },
            failed = { if (it is ExistingTrackException) confirmOverwrite(session, order, it) else fail(it) },
        ) { track ->
            activeTrackStore.save(track)
            // The server cleared the overwritten track's points; the local copy drops its old ones too.
            if (overwriteExisting) localTrackStore.deleteTrack(track.trackId)
            // The recording entry is saved before the service is started, the same order
            // LocationTrackingServiceTest sets up.
            localTrackStore.saveRecordingTrack(track)
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startTracking()
            } else {
                // Both location permissions are requested; onRequestPermissionsResult starts
                // tracking if either one is granted.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }
            // Redraws right away, so the new track shows with 0 local points.
            showTracks(session)
        }
    }

    private fun confirmOverwrite(session: LoginSession, order: DispatchOrder, existing: ExistingTrackException) {
        // Only confirming calls acceptOrder again, with overwriteExisting = true; cancelling
        // leaves the server and the stores unchanged.
        AlertDialog.Builder(this)
            .setMessage("${existing.message}，要覆蓋並重新記錄嗎？")
            .setPositiveButton("覆蓋") { _, _ -> acceptOrder(session, order, true) }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any granted entry is enough, so coarse location alone still starts the service; a denial
        // leaves the track saved but not recording.
        if (requestCode == REQUEST_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) startTracking()
    }

    private fun startTracking() {
        // The intent carries no extras; the active track was already saved to the stores before
        // this call.
        startForegroundService(Intent(this, LocationTrackingService::class.java))
    }

    /**
     * Redraws the local track sections on the main thread. It shows this driver's active track
     * with its local point count, then a label and an upload button for each track waiting for
     * upload.
     */
    private fun showTracks(session: LoginSession) {
        val track = activeTrackStore.load(session.company, session.userNo)
        // load returns null when no track is saved or the saved one belongs to another company or
        // driver; either case shows the placeholder line.
        activeTrackText.text = track?.let {
            "${it.sendDate}-${it.sendNo} ${it.customerName.orEmpty()}\n${it.fromAddress.orEmpty()} → ${it.toAddress.orEmpty()}\n" +
                "本機點數：${localTrackStore.pointCount(it.trackId)}"
        } ?: "沒有記錄中的軌跡"
        // Clearing first keeps repeated calls from stacking duplicate entries.
        pendingTracks.removeAllViews()
        localTrackStore.pendingUploadTracks(session.company, session.userNo).forEach { local ->
            label(pendingTracks, "#${local.trackId} ${local.sendDate}-${local.sendNo} ${local.customerName.orEmpty()}：${local.pointCount} 點")
            button(pendingTracks, "上傳 #${local.trackId}") {
                work({
                    // markUploaded runs only if the upload did not throw, so a failed upload
                    // leaves the track pending for another try. As StoresTest shows, markUploaded
                    // also drops the local points.
                    trackRepository.uploadCompletedTrack(configStore.load(), local.toActiveTrack(), localTrackStore.loadPoints(local.trackId))
                    localTrackStore.markUploaded(local.trackId)
                }) { showTracks(session) }
            }
        }
    }

    private fun stopTracking(session: LoginSession) {
        // With no active track for this driver, nothing happens.
        val track = activeTrackStore.load(session.company, session.userNo) ?: return
        // The service is told to stop before the background work, so no new points are recorded
        // while the track is being completed or discarded.
        startService(Intent(this, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_STOP))
        work({
            // A track needs two points for a distance; one with fewer is dropped on both sides.
            if (localTrackStore.pointCount(track.trackId) >= 2) {
                // The server is updated before the local entry is marked completed; markCompleted
                // is what lists the track under pending uploads.
                trackRepository.completeTrack(configStore.load(), track)
                localTrackStore.markCompleted(track)
            } else {
                trackRepository.discardEmptyTrack(configStore.load(), track)
                localTrackStore.deleteTrack(track.trackId)
            }
            // If a repository call above throws, this line is skipped and the track stays active.
            activeTrackStore.clear()
        }) { showTracks(session) }
    }

    /**
     * Runs job on a new thread and catches any exception. On the main thread, the value goes to
     * then or the exception goes to failed. The busy text is cleared just before the callback, so
     * a message set by failed stays visible. Calls are not serialised: two taps start two threads.
     */
    private fun <T> work(job: () -> T, failed: (Throwable) -> Unit = ::fail, then: (T) -> Unit) {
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

    /**
     * Falls back to toString() when the exception has no message, so a failure still shows some
     * text.
     */
    private fun fail(error: Throwable) = fail(error.message ?: error.toString())

    private fun fail(message: String) {
        status.setTextColor(AppColors.error)
        status.text = message
    }

    /**
     * Replaces the whole content view with a fresh scrolling column holding the title first and
     * the new status label second; callers add their rows below.
     */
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

    /**
     * Vertical container for result lists; unlike page() it is not attached, so the caller adds it
     * where it belongs.
     */
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Appends a styled text view to parent and returns it, so callers can recolour it or keep it
     * for later updates.
     */
    private fun label(parent: ViewGroup, text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(AppColors.text)
        setPadding(0, 8, 0, 8)
        parent.addView(this)
    }

    /**
     * Adds a small caption with the same text as the hint, then the full-width input filled with
     * value.
     */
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
        // Turned off so button text, including track ids, is shown exactly as given.
        isAllCaps = false
        setTextColor(AppColors.navy)
        setBackgroundColor(AppColors.cyan)
        setOnClickListener(onClick)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8 })
    }

    private companion object {
        /**
         * Matched in onRequestPermissionsResult; MainActivityTrackingTest calls that method with 1
         * directly.
         */
        const val REQUEST_LOCATION = 1
        /**
         * Masked text input, used for both the database password and the user password.
         */
        const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
