package com.brivira.pda.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivira.pda.R
import com.brivira.pda.model.Damage
import com.brivira.pda.model.Precheck
import com.brivira.pda.model.Vehicle
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.Prefs
import com.brivira.pda.util.async
import com.brivira.pda.util.toast

class DetailActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = ApiClient(prefs)
        setContentView(R.layout.activity_detail)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // A missing "id" extra reads as 0, so a missing id and any non-positive id both end the
        // activity here, before any request is sent.
        val id = intent.getIntExtra("id", 0)
        if (id <= 0) { toast("缺少预检单 id"); finish(); return }
        load(id)
    }

    private fun load(id: Int) {
        async({
            // The id is sent as a string form field, and the JSON this block returns is what the
            // next lambda receives as json; failures go to the last lambda as err.
            api.post("/VehiclePrecheck/Detail", mapOf("id" to id.toString()))
        }, { json ->
            val data = json.optJSONObject("data")
            // return@async leaves only this callback, so the screen keeps its layout defaults
            // after the toast.
            if (data == null) { toast("详情为空"); return@async }

            val precheckJson = data.optJSONObject("precheck")
            val precheck = if (precheckJson != null) Precheck.from(precheckJson) else null
            // Only the precheck object is required; a missing vehicle or damages array still
            // renders the rest of the page.
            if (precheck == null) { toast("预检单不存在"); return@async }

            val vehicleJson = data.optJSONObject("vehicle")
            val vehicle = if (vehicleJson != null) Vehicle.from(vehicleJson) else null

            val damages = ArrayList<Damage>()
            val arr = data.optJSONArray("damages")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so damages can hold fewer
                    // items than arr.length().
                    val o = arr.optJSONObject(i) ?: continue
                    damages.add(Damage.from(o))
                }
            }

            // 顶部：车架号 + 状态胶囊
            findViewById<TextView>(R.id.tvFrame).text = precheck.frameNumber
            val tvStatus = findViewById<TextView>(R.id.tvStatus)
            tvStatus.text = precheck.statusText
            // The status code is mapped by UiHelpers.statusColor to a color resource, which is
            // resolved here to a color value.
            tvStatus.setBackgroundColor(ContextCompat.getColor(this, UiHelpers.statusColor(precheck.status)))

            // 基本信息
            val sb = StringBuilder()
            sb.append("预检单号：").append(precheck.precheckNo).append('\n')
            // The batch and remark lines appear only when they are non-empty. The remark line is
            // the last one, so it gets no trailing newline.
            if (precheck.batchNo.isNotEmpty()) sb.append("批次：").append(precheck.batchNo).append('\n')
            sb.append("预检时间：").append(precheck.checkTimeText).append('\n')
                .append("操作人：").append(precheck.operatorName).append('\n')
                .append("检查项：").append(precheck.checkItems.ifEmpty { "—" }).append('\n')
            if (precheck.remark.isNotEmpty()) sb.append("备注：").append(precheck.remark)
            findViewById<TextView>(R.id.tvInfo).text = sb.toString()

            // 车辆
            if (vehicle != null) {
                // When vehicle is null, tvVehicle keeps whatever text the layout gave it.
                findViewById<TextView>(R.id.tvVehicle).text =
                    "品牌：" + vehicle.brand.ifEmpty { "—" } + "   车型：" + vehicle.model.ifEmpty { "—" } + "\n" +
                    "颜色：" + vehicle.color.ifEmpty { "—" } + "   电机号：" + vehicle.motorNumber.ifEmpty { "—" } + "\n" +
                    "电池号：" + vehicle.batteryNumber.ifEmpty { "—" } + "   生产日期：" + vehicle.productionDate.ifEmpty { "—" }
            }

            // 损伤
            val llDamages = findViewById<LinearLayout>(R.id.llDamages)
            // Old rows are cleared first, so a second call to load replaces the list rather than
            // appending to it.
            llDamages.removeAllViews()
            if (damages.isEmpty()) {
                val tv = TextView(this)
                tv.text = "无损伤"; tv.textSize = 14f; tv.setPadding(12, 12, 12, 12)
                llDamages.addView(tv)
            } else {
                for (d in damages) {
                    // Passing the parent with false lets the row take llDamages' layout params
                    // without being attached to it. The row is added explicitly further down.
                    val item = LayoutInflater.from(this).inflate(R.layout.item_damage_detail, llDamages, false)
                    // For example, a part with level 2 shows as its part name, then " · ", then
                    // "中等".
                    item.findViewById<TextView>(R.id.tvTitle).text = d.partName + " · " + levelText(d.level)
                    item.findViewById<TextView>(R.id.tvDesc).text = d.description.ifEmpty { "（无说明）" }
                    val llImg = item.findViewById<LinearLayout>(R.id.llImages)
                    for (url in d.images) llImg.addView(UiHelpers.makeThumb(this, url))
                    llDamages.addView(item)
                }
            }

            // 整体照片
            val llImages = findViewById<LinearLayout>(R.id.llImages)
            llImages.removeAllViews()
            // Overall photos pass 96 to makeThumb, while damage photos use its default.
            for (url in precheck.images) llImages.addView(UiHelpers.makeThumb(this, url, 96))

            // 复核
            val tvReview = findViewById<TextView>(R.id.tvReview)
            // The record counts as not reviewed only when both the review time and the reviewer
            // name are empty. If either one is set, all three lines show, with a dash for each
            // missing value.
            if (precheck.reviewTimeText.isEmpty() && precheck.reviewName.isEmpty()) {
                tvReview.text = "尚未复核"
            } else {
                tvReview.text =
                    "复核人：" + precheck.reviewName.ifEmpty { "—" } + "\n" +
                    "复核时间：" + precheck.reviewTimeText.ifEmpty { "—" } + "\n" +
                    "复核意见：" + precheck.reviewRemark.ifEmpty { "—" }
            }
        }, { err -> toast(err) })
    }

    /**
     * Only levels 1 to 3 have labels. Zero, negative or larger values all show "未知".
     */
    private fun levelText(level: Int): String = when (level) {
        1 -> "轻微"; 2 -> "中等"; 3 -> "严重"; else -> "未知"
    }
}
