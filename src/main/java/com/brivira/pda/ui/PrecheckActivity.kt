/*
 * Runs a new-vehicle pre-check registration screen. A frame number arrives from a scanner
 * broadcast, a fast burst of key events, or manual entry, and query posts it to the scan endpoint.
 * The response fills the vehicle fields, rebuilds the part checkboxes, and locks submission when
 * an open pre-check already exists. Each camera shot is compressed and uploaded, and the returned
 * URL is appended to the main photo list or to a damage row chosen by index. submit flattens
 * checked parts, damage rows and photo URLs into string parameters, and existingPrecheckId is
 * consulted by both renderScan and setLoading to decide whether submit is enabled.
 */
package com.brivira.pda.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.brivira.pda.R
import com.brivira.pda.model.DEFAULT_PARTS
import com.brivira.pda.model.DamageDraft
import com.brivira.pda.model.PartOption
import com.brivira.pda.model.parseParts
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.PhotoUtil
import com.brivira.pda.util.Prefs
import com.brivira.pda.util.ScanReceiver
import com.brivira.pda.util.async
import com.brivira.pda.util.toast

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 新车预检登记：扫描/输入车架号 -> 查询（已有未完成预检单则不允许重复） -> 每部件复选
 * -> 是否有损伤（有则逐项填损伤说明+多图） -> 门店环视照片 -> 提交。
 * 照片调用平板相机，拍摄后即上传，提交时随单提交图片地址。
 */
class PrecheckActivity : AppCompatActivity() {

  /**
   * Both are created at the start of onCreate, and api is built from prefs, so prefs must be
   * assigned first.
   */
  private lateinit var prefs: Prefs
  private lateinit var api: ApiClient

  private lateinit var etFrame: EditText
  private lateinit var etBrand: EditText
  private lateinit var etModel: EditText
  private lateinit var etColor: EditText
  private lateinit var etMotor: EditText
  private lateinit var etBattery: EditText
  private lateinit var etProdDate: EditText
  private lateinit var etBatch: EditText
  private lateinit var etRemark: EditText

  private lateinit var glChecks: GridLayout
  private lateinit var swDamaged: Switch
  private lateinit var btnAddDamage: Button
  private lateinit var llDamages: LinearLayout
  private lateinit var llPhotos: LinearLayout
  private lateinit var tvExists: TextView
  private lateinit var btnViewDetail: Button
  private lateinit var btnSubmit: Button
  private lateinit var pb: ProgressBar
  private lateinit var tvScanHint: TextView

  // 部件候选（来自接口，初始为默认项）
  private var parts: List<PartOption> = DEFAULT_PARTS
  // 正常检查复选项
  private val checkBoxes = mutableListOf<Pair<CheckBox, String>>()
  // 主环视照片 / 损伤项
  private val mainPhotos = mutableListOf<String>()
  /**
   * The order of this list matches the child order in llDamages, and photo targets are positions
   * in it, so removing a row shifts every later row down by one.
   */
  private val damageViews = mutableListOf<DamageView>()

  /**
   * Zero means the last query returned no open pre-check; a positive value blocks submit and is
   * the id passed to DetailActivity.
   */
  private var existingPrecheckId = 0
  private var receiver: ScanReceiver? = null

  // ---- 半自动硬件扫描（软键盘输出）--------
  private val keyBuf = StringBuilder()
  private var keyLastAt = 0L
  private var keyStartAt = 0L
  /**
   * These capture the focused EditText and its text when a key burst starts, so that scanner
   * characters typed into another field can be rolled back.
   */
  private var keyFocusView: EditText? = null
  private var keyOriginText: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = Prefs(this); api = ApiClient(prefs)
    setContentView(R.layout.activity_precheck)

    etFrame = findViewById(R.id.etFrame); etBrand = findViewById(R.id.etBrand)
    etModel = findViewById(R.id.etModel); etColor = findViewById(R.id.etColor)
    etMotor = findViewById(R.id.etMotor); etBattery = findViewById(R.id.etBattery)
    etProdDate = findViewById(R.id.etProdDate); etBatch = findViewById(R.id.etBatch)
    etRemark = findViewById(R.id.etRemark); glChecks = findViewById(R.id.glChecks)
    swDamaged = findViewById(R.id.swDamaged); btnAddDamage = findViewById(R.id.btnAddDamage)
    llDamages = findViewById(R.id.llDamages); llPhotos = findViewById(R.id.llPhotos)
    tvExists = findViewById(R.id.tvExists); btnViewDetail = findViewById(R.id.btnViewDetail)
    btnSubmit = findViewById(R.id.btnSubmit); pb = findViewById(R.id.pbLoading)
    tvScanHint = findViewById(R.id.tvScanHint)

    buildCheckGrid()

    findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    findViewById<Button>(R.id.btnQuery).setOnClickListener { query() }
    btnAddDamage.setOnClickListener { addDamage() }
    findViewById<Button>(R.id.btnPhotoMain).setOnClickListener { takePhoto(-1) }
    btnSubmit.setOnClickListener { submit() }

    // Turning the switch on adds a first row if none exist; turning it off discards every row
    // together with its uploaded photo URLs.
    swDamaged.setOnCheckedChangeListener { _, c ->
      btnAddDamage.visibility = if (c) View.VISIBLE else View.GONE
      if (c && damageViews.isEmpty()) addDamage()
      if (!c) { damageViews.clear(); llDamages.removeAllViews() }
    }

    btnViewDetail.setOnClickListener {
      if (existingPrecheckId > 0) {
        startActivity(Intent(this, DetailActivity::class.java).putExtra("id", existingPrecheckId))
      }
    }

    // 键盘输入车架号时按回车直接查
    etFrame.setOnEditorActionListener { _, _, _ -> query(); true }
    // Enter can also arrive as a raw key event, so ACTION_DOWN of either Enter key code triggers a
    // query and is consumed.
    etFrame.setOnKeyListener { _, k, e ->
      if (e.action == KeyEvent.ACTION_DOWN && (k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER)) { query(); true } else false
    }

    tvScanHint.text = "扫描头监听中（广播 + 键盘模拟均可），也可手动输入后回车"
    // The first callback hands the decoded code to onScanned on the UI thread; the second only
    // stores the raw broadcast in prefs.lastBroadcast.
    receiver = ScanReceiver(prefs.scanExtra,
      { code -> runOnUiThread { onScanned(code) } },
      { _, raw -> prefs.lastBroadcast = raw })
    ScanReceiver.register(this, receiver!!, prefs.scanAction)
    etFrame.requestFocus()
  }

  override fun onResume() { super.onResume(); etFrame.requestFocus() }

  // ---- 半自动扫描识别（软键盘）：在 Activity 层按键节奏判定 ----
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only ACTION_DOWN events feed the buffer, and every event still reaches super unless a scan
    // is recognised.
    if (event.action == KeyEvent.ACTION_DOWN) {
      val now = System.currentTimeMillis()
      val gap = now - keyLastAt
      // A gap of more than 200 ms starts a new burst: the buffer is cleared, and the start time,
      // the focused EditText and its text before this key are recorded.
      if (gap > 200) { keyBuf.setLength(0); keyStartAt = now; keyFocusView = currentFocus as? EditText; keyOriginText = keyFocusView?.text?.toString() }
      keyLastAt = now

      if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
        val len = keyBuf.length
        // This is the average number of milliseconds per buffered character, and an empty buffer
        // yields 999 so the speed test fails. Example: 17 characters over 680 ms give 40, which
        // passes either limit; 17 over 1190 ms give 70, which passes only when no other EditText
        // has focus.
        val avg = if (len > 0) (now - keyStartAt) / len else 999L
        val isOther = keyFocusView != null && keyFocusView !== etFrame
        // When an EditText other than the frame field has focus, the stricter 50 ms limit applies;
        // otherwise the limit is 80 ms.
        val limit = if (isOther) 50L else 80L
        val code = keyBuf.toString().trim()
        keyBuf.setLength(0)
        // A burst counts as a scan only with at least 8 characters and a fast enough average, and
        // returning true keeps this Enter from reaching the view.
        if (len >= 8 && avg <= limit && code.isNotEmpty()) {
          // The other field gets back the text it had before the burst, which removes the
          // characters the scanner typed into it.
          if (isOther) { val orig = keyOriginText; val fv = keyFocusView; if (fv != null && orig != null) fv.setText(orig) }
          onScanned(code); return true
        }
      } else {
        val ch = event.unicodeChar
        // unicodeChar is 0 for keys that produce no character, so those keys are not buffered.
        if (ch != 0) keyBuf.append(ch.toChar())
      }
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Any exception from unregistering is ignored, so destruction goes on.
   */
  override fun onDestroy() { super.onDestroy(); try { receiver?.let { unregisterReceiver(it) } } catch (_: Exception) {} }

  // ================= 扫码 / 查询 =================

  private fun buildCheckGrid() {
    // The grid and the checkBoxes pairs are rebuilt together in the same order as parts, and every
    // box starts checked.
    glChecks.removeAllViews(); checkBoxes.clear()
    for (p in parts) {
      val cb = CheckBox(this).apply { text = p.name; textSize = 14f; isChecked = true }
      glChecks.addView(cb); checkBoxes.add(cb to p.part)
    }
  }

  private fun onScanned(code: String) {
    // Input that is empty after removing line breaks and trimming is ignored; otherwise it
    // replaces the frame field and a query runs.
    val clean = code.replace("\n", "").replace("\r", "").trim()
    if (clean.isEmpty()) return
    etFrame.setText(clean); query()
  }

  private fun query() {
    val code = etFrame.text.toString().replace("\n", "").replace("\r", "").trim()
    if (code.isEmpty()) { toast("请先扫码或输入车架号"); return }
    setLoading(true)
    // On success the data object, or an empty object when it is absent, is rendered; on failure
    // loading is cleared and the message is shown.
    async({ api.post("/VehiclePrecheck/Scan", mapOf("code" to code)) }, { json ->
      setLoading(false)
      renderScan(json.optJSONObject("data") ?: JSONObject())
    }, { msg -> setLoading(false); toast(msg) })
  }

  private fun renderScan(d: JSONObject) {
    val fn = d.optString("frame_number")
    // The frame number returned by the server replaces the field only when it is non-empty.
    if (fn.isNotEmpty()) etFrame.setText(fn)
    d.optJSONObject("vehicle")?.let {
      etBrand.setText(it.optString("brand")); etModel.setText(it.optString("model"))
      etColor.setText(it.optString("color")); etMotor.setText(it.optString("motor_number"))
      etBattery.setText(it.optString("battery_number")); etProdDate.setText(it.optString("production_date"))
    }
    val newParts = parseParts(d.optJSONArray("parts"))
    // Only a changed part list rebuilds the grid, which re-checks every box, and gives each damage
    // row a new spinner adapter.
    if (newParts != parts) { parts = newParts; buildCheckGrid(); damageViews.forEach { it.spPart.adapter = partAdapter() } }

    val pc = d.optJSONObject("precheck")
    // A precheck object with a non-null id marks the frame as already open: its id is kept, the
    // notice and detail button are shown, and submit is disabled. Any other response clears that
    // state.
    if (pc != null && !pc.isNull("id")) {
      existingPrecheckId = pc.optInt("id")
      tvExists.visibility = View.VISIBLE; btnViewDetail.visibility = View.VISIBLE
      tvExists.text = "该车架号已有未完成的预检单：" + pc.optString("precheck_no") +
              "（" + pc.optString("status_text") + "），不能重复登记。"
      btnSubmit.isEnabled = false
    } else {
      existingPrecheckId = 0
      tvExists.visibility = View.GONE; btnViewDetail.visibility = View.GONE
      btnSubmit.isEnabled = true
    }
  }

  /**
   * Spinner positions map one to one onto parts indices, and collect relies on this.
   */
  private fun partAdapter(): ArrayAdapter<String> =
    ArrayAdapter(this, android.R.layout.simple_spinner_item, parts.map { it.name })
      .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

  // ================= 损伤 =================

  /** 损伤区每一行：选部件、等级 1~3、说明、多图 */
  private inner class DamageView(val root: View, val draft: DamageDraft) {
    val spPart: Spinner = root.findViewById(R.id.spPart)
    val spLevel: Spinner = root.findViewById(R.id.spLevel)
    val etDesc: EditText = root.findViewById(R.id.etDesc)
    val llPhotos: LinearLayout = root.findViewById(R.id.llPhotos)
    val tvCount: TextView = root.findViewById(R.id.tvPhotoCount)

    /**
     * Writes the widgets back into the same draft. An out-of-range position gives the part
     * "other", and level is the position plus one, so the three labels map to 1 to 3.
     */
    fun collect(): DamageDraft {
      draft.part = parts.getOrNull(spPart.selectedItemPosition)?.part ?: "other"
      draft.level = spLevel.selectedItemPosition + 1
      draft.description = etDesc.text.toString().trim()
      return draft
    }

    /**
     * Thumbnails are rebuilt from draft.images each time, so the view always matches the list of
     * URLs.
     */
    fun renderPhotos() {
      llPhotos.removeAllViews()
      for (p in draft.images) llPhotos.addView(UiHelpers.makeThumb(this@PrecheckActivity, p))
      tvCount.text = if (draft.images.isEmpty()) "未拍照" else "已拍 ${draft.images.size} 张"
    }
  }

  private fun addDamage() {
    val root = LayoutInflater.from(this).inflate(R.layout.item_damage, llDamages, false)
    val draft = DamageDraft()
    val dv = DamageView(root, draft)
    dv.spPart.adapter = partAdapter()
    dv.spLevel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
      arrayOf("轻微", "中等", "严重")).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    // idx is the row count before this row is added, so only the first row takes focus.
    val idx = damageViews.size

    root.findViewById<Button>(R.id.btnDel).setOnClickListener {
      // The row leaves both the list and the layout, and its uploaded photo URLs go with it.
      damageViews.remove(dv); llDamages.removeView(root)
    }
    root.findViewById<Button>(R.id.btnPhoto).setOnClickListener {
      // The index is looked up at click time, so it reflects rows deleted before the camera opens.
      takePhoto(damageViews.indexOf(dv))
    }
    dv.renderPhotos(); damageViews.add(dv); llDamages.addView(root)
    if (idx == 0) dv.spPart.requestFocus()
  }

  // ================= 拍照（凭证）=================
  /** target = -1 表示环视主照片，否则表示第 target 个损伤项 */
  private var pendingTarget = -1
  /**
   * Set by takePhoto and read, together with pendingTarget, in onActivityResult to decide where
   * the captured image goes.
   */
  private var pendingPhotoFile: File? = null

  private fun takePhoto(target: Int) {
    pendingTarget = target
    pendingPhotoFile = PhotoUtil.newImageFile(this)
    try {
      // Any exception from building or launching the camera intent is shown as a toast.
      startActivityForResult(PhotoUtil.cameraIntent(this, pendingPhotoFile!!), REQ_CAMERA)
    } catch (e: Exception) { toast("无法打开相机：${e.message}") }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful result for REQ_CAMERA uploads; a cancelled shot adds nothing.
    if (requestCode != REQ_CAMERA || resultCode != RESULT_OK) return
    val f = pendingPhotoFile ?: return
    uploadPhoto(f, pendingTarget)
  }

  private fun uploadPhoto(file: File, target: Int) {
    val row = damageViews.getOrNull(target)
    setLoading(true)
    async({
      // Compression and upload both run in the background block.
      val compressed = PhotoUtil.compress(this, file)
      val data = api.post("/VehiclePrecheck/uploadImage",
        mapOf("store_id" to prefs.storeId.toString()),
        files = mapOf("file" to compressed)).optJSONObject("data") ?: JSONObject()
      // An empty url throws, so the failure callback reports it like any other upload error.
      data.optString("url").ifEmpty { throw IllegalStateException("上传未返回地址") }
    }, { url ->
      setLoading(false)
      // A negative target goes to the main photos. The row is the one photographed; if it was
      // removed in the meantime, the URL is dropped with a toast.
      if (target < 0) { mainPhotos.add(url); renderMainPhotos() }
      else if (row != null && row in damageViews) { row.draft.images.add(url); row.renderPhotos() }
      else toast("损伤项已变化，照片未保存，请重拍")
    }, { msg -> setLoading(false); toast("照片上传失败：$msg") })
  }

  private fun renderMainPhotos() {
    // Thumbnails are redrawn from mainPhotos on each call.
    llPhotos.removeAllViews(); mainPhotos.forEach { llPhotos.addView(UiHelpers.makeThumb(this, it)) }
  }

  /**
   * onActivityResult compares against this request code before using the pending fields.
   */
  companion object { private const val REQ_CAMERA = 201 }

  // ================= 提交 =================

  private fun submit() {
    // Uses the same line-break removal and trimming as query.
    val frame = etFrame.text.toString().replace("\n", "").replace("\r", "").trim()
    if (frame.isEmpty()) { toast("请先扫码或输入车架号"); return }
    // This repeats the check behind the disabled submit button.
    if (existingPrecheckId > 0) { toast("该车架号已有未完成的预检单，不能重复登记"); return }

    val isDamaged = swDamaged.isChecked
    // Rows exist only while the switch is on, because turning it off clears them, so an undamaged
    // submit sends an empty array.
    val damages = damageViews.map { it.collect() }
    if (isDamaged && damages.isEmpty()) { toast("有损车辆请至少添加一项损伤"); return }

    val damagesJson = JSONArray().apply {
      damages.forEach { d ->
        put(JSONObject().apply {
          put("part", d.part); put("level", d.level); put("description", d.description)
          put("images", JSONArray(d.images))
        })
      }
    }
    // Only checked boxes add their part codes, in grid order.
    val checkItems = JSONArray().apply { checkBoxes.forEach { (cb, p) -> if (cb.isChecked) put(p) } }

    // Every value is a string, and lists are sent as JSON text.
    val params = mutableMapOf(
      "frame_number" to frame,
      "is_damaged" to if (isDamaged) "1" else "0",
      "damages" to damagesJson.toString(),
      "images" to JSONArray(mainPhotos).toString(),
      "check_items" to checkItems.toString(),
      "brand" to etBrand.text.toString().trim(),
      "model" to etModel.text.toString().trim(),
      "color" to etColor.text.toString().trim(),
      "motor_number" to etMotor.text.toString().trim(),
      "battery_number" to etBattery.text.toString().trim(),
      "production_date" to etProdDate.text.toString().trim(),
      "batch_no" to etBatch.text.toString().trim(),
      "remark" to etRemark.text.toString().trim(),
      "store_id" to prefs.storeId.toString(),
    )

    setLoading(true)
    async({ api.post("/VehiclePrecheck/Submit", params) }, { json ->
      setLoading(false)
      // Shows the server message, or a default when there is none, then returns RESULT_OK to the
      // caller.
      toast(json.optString("msg", "提交成功")); setResult(RESULT_OK); finish()
    }, { msg -> setLoading(false); toast(msg) })
  }

  /**
   * Submit stays disabled while loading and whenever existingPrecheckId is non-zero.
   */
  private fun setLoading(b: Boolean) { pb.visibility = if (b) View.VISIBLE else View.GONE; btnSubmit.isEnabled = !b && existingPrecheckId == 0 }
}
