package com.brivira.pda

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.brivira.pda.ui.DetailActivity
import com.brivira.pda.ui.PrecheckActivity
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.ScannerPresets
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrecheckTest {
    private val stub = Stub()

    @After fun tearDown() = stub.close()

    private fun start(): PrecheckActivity {
        stub.signIn()
        return Robolectric.buildActivity(PrecheckActivity::class.java).setup().get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun query(activity: PrecheckActivity, frame: String) {
        activity.findViewById<EditText>(R.id.etBrand).setText("")
        activity.findViewById<EditText>(R.id.etFrame).setText(frame)
        activity.findViewById<Button>(R.id.btnQuery).performClick()
        waitFor("查询 $frame") { text(activity, R.id.etBrand).isNotEmpty() }
    }

    /** 充当相机：往 intent 指定的位置写一张小 JPEG，并返回 RESULT_OK */
    private fun shoot(activity: PrecheckActivity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.brivira.pda.fileprovider", uri.authority)
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(activity.cacheDir, "images/" + uri.lastPathSegment))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    private fun newest(frame: String): JSONObject {
        val api = ApiClient(stub.prefs)
        val row = api.post("/VehiclePrecheck/PrecheckList", mapOf("frame_number" to frame)).getJSONArray("data").getJSONObject(0)
        return api.post("/VehiclePrecheck/Detail", mapOf("id" to row.getString("id"))).getJSONObject("data")
    }

    @Test
    fun undamagedVehicleIsQueriedAndSubmitted() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("请先扫码或输入车架号", ShadowToast.getTextOfLatestToast())

        query(activity, "ltl2026c0004")
        assertEquals("LTL2026C0004", text(activity, R.id.etFrame))
        assertEquals("台铃", text(activity, R.id.etBrand))
        activity.findViewById<EditText>(R.id.etBatch).setText("PC2612C")
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        waitFor("提交") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        val precheck = newest("LTL2026C0004").getJSONObject("precheck")
        assertEquals(1, precheck.getInt("status"))
        assertEquals("PC2612C", precheck.getString("batch_no"))
    }

    @Test
    fun damagedVehicleNeedsARowAndCarriesPhotos() {
        val activity = start()
        query(activity, "LYD2026A0001")
        val llDamages = activity.findViewById<LinearLayout>(R.id.llDamages)
        val photos = activity.findViewById<LinearLayout>(R.id.llPhotos)
        val sw = activity.findViewById<Switch>(R.id.swDamaged)
        sw.isChecked = true
        assertEquals(1, llDamages.childCount)
        llDamages.getChildAt(0).findViewById<Button>(R.id.btnDel).performClick()
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("有损车辆请至少添加一项损伤", ShadowToast.getTextOfLatestToast())

        activity.findViewById<Button>(R.id.btnAddDamage).performClick()
        val row = llDamages.getChildAt(0)
        row.findViewById<EditText>(R.id.etDesc).setText("车灯裂")
        row.findViewById<Button>(R.id.btnPhoto).performClick()
        shoot(activity)
        waitFor("损伤照片") { row.findViewById<TextView>(R.id.tvPhotoCount).text.toString() == "已拍 1 张" }
        activity.findViewById<Button>(R.id.btnPhotoMain).performClick()
        shoot(activity)
        waitFor("整体照片") { photos.childCount == 1 }

        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        waitFor("提交") { activity.isFinishing }
        val data = newest("LYD2026A0001")
        assertEquals(2, data.getJSONObject("precheck").getInt("status"))
        assertEquals(1, data.getJSONObject("precheck").getJSONArray("images").length())
        val damage = data.getJSONArray("damages").getJSONObject(0)
        assertEquals("车灯裂", damage.getString("description"))
        assertEquals(1, damage.getJSONArray("images").length())
    }

    @Test
    fun openPrecheckBlocksSubmitAndLinksToIt() {
        val activity = start()
        query(activity, "LAM2026B0003")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvExists).visibility)
        assertFalse(activity.findViewById<Button>(R.id.btnSubmit).isEnabled)
        activity.findViewById<Button>(R.id.btnViewDetail).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, open.component!!.className)
        assertEquals(2, open.getIntExtra("id", 0))

        query(activity, "LTL2026C0004")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvExists).visibility)
        assertTrue(activity.findViewById<Button>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun scannerBroadcastFillsFrameAndQueries() {
        val activity = start()
        activity.sendBroadcast(Intent(ScannerPresets.ACTION_UROVO).putExtra(ScannerPresets.EXTRA_UROVO, "LTL2026C0004\n"))
        waitFor("广播查询") { text(activity, R.id.etBrand) == "台铃" }
        assertEquals("LTL2026C0004", text(activity, R.id.etFrame))
        assertTrue(stub.prefs.lastBroadcast.contains("scannerdata = LTL2026C0004"))
    }

    /** 在备注框里键入：快速连发视为扫描头，慢速为人工输入 */
    private fun type(activity: PrecheckActivity, s: String, gapMs: Long) {
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray())
        for (e in events) {
            activity.dispatchKeyEvent(e)
            if (e.action == KeyEvent.ACTION_UP) Thread.sleep(gapMs) // 按键节奏按真实时钟计
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun fastKeyBurstCountsAsScanSlowTypingDoesNot() {
        val activity = start()
        val remark = activity.findViewById<EditText>(R.id.etRemark)
        remark.setText("外观良好")
        remark.requestFocus()
        shadowOf(activity).setCurrentFocus(remark) // Robolectric 的 getCurrentFocus 不看视图树
        type(activity, "LTL2026C0004", 0)
        waitFor("键盘扫描查询") { text(activity, R.id.etBrand) == "台铃" }
        assertEquals("LTL2026C0004", text(activity, R.id.etFrame))
        assertEquals("外观良好", remark.text.toString())

        remark.requestFocus()
        type(activity, "12345678", 120)
        ShadowLooper.idleMainLooper()
        assertEquals("LTL2026C0004", text(activity, R.id.etFrame))
    }
}
