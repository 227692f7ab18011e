/*
 * Shows the server's precheck records as a paged list, filtered by status and frame number, for a
 * logged-in user. onCreate checks the login and wires the status spinner, search box,
 * pull-to-refresh and search button to reload from page 1; the more button loads the following
 * page. load builds request parameters from those controls and posts them. On success it replaces
 * or extends the shared items list, which the inner Adapter renders. When the scan screen returns
 * RESULT_OK, the needRefresh flag makes the next onResume reload page 1.
 */
package com.brivira.pda.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivira.pda.R
import com.brivira.pda.model.Precheck
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.Prefs
import com.brivira.pda.util.async
import com.brivira.pda.util.toast
import org.json.JSONArray

/** 预检清单 */
class ListActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient

    private val items = mutableListOf<Precheck>()
    private lateinit var adapter: Adapter

    private lateinit var rv: RecyclerView
    private lateinit var srl: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var btnMore: Button
    private lateinit var etSearch: EditText
    private lateinit var spStatus: Spinner

    /**
     * Last page that loaded successfully. It changes only in the success callback, so a failed
     * "more" request asks for the same next page again.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Server-reported count of matching records; comparing it with items.size decides whether the
     * more button stays visible.
     */
    private var total = 0
    /**
     * Set by onActivityResult and read by the following onResume, so the reload happens when the
     * list is shown again.
     */
    private var needRefresh = false
    /**
     * Incremented by each load; the callbacks act only for the latest request, so the response of
     * an older one is dropped.
     */
    private var loadSeq = 0

    // Spinner 索引 0=全部，其余 = status+1
    private val statusLabels = arrayOf("全部", "待预检", "预检正常", "有损待处理", "复核通过", "拒收退回", "已入库")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = ApiClient(prefs)
        // Returning here skips layout setup and the first request when no login is stored.
        if (!prefs.isLogged()) { backToLogin(); return }

        setContentView(R.layout.activity_list)
        rv = findViewById(R.id.rv)
        srl = findViewById(R.id.srl)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnMore = findViewById(R.id.btnMore)
        etSearch = findViewById(R.id.etSearch)
        spStatus = findViewById(R.id.spStatus)

        findViewById<TextView>(R.id.tvStore).text =
            "当前门店：${prefs.storeTag}（${prefs.storeList().size} 家可选）"

        adapter = Adapter()
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // 状态筛选
        spStatus.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statusLabels)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                load(1)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        srl.setOnRefreshListener { load(1) }
        // Appends the page after the last loaded one; for example, after page 2 this requests page
        // 3.
        btnMore.setOnClickListener { load(page + 1) }
        findViewById<Button>(R.id.btnSearch).setOnClickListener { load(1) }
        findViewById<Button>(R.id.btnScan).setOnClickListener {
            startActivityForResult(Intent(this, PrecheckActivity::class.java), 100)
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // 车架号搜索：回车也触发
        etSearch.setOnEditorActionListener { _, _, _ -> load(1); true }

        load(1)
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before loading, so each returned result triggers one reload.
        if (needRefresh) { needRefresh = false; load(1) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 返回成功结果 → 回到清单时刷新
        if (resultCode == RESULT_OK) needRefresh = true
    }

    private fun load(targetPage: Int) {
        // Position minus one is the status value sent. Position 3 sends status=2, while position 0
        // sends no status, so every status is listed.
        val sel = spStatus.selectedItemPosition // 0=全部
        val params = mutableMapOf(
            "page" to targetPage.toString(),
            "limit" to pageSize.toString()
        )
        if (sel > 0) params["status"] = (sel - 1).toString()
        val kw = etSearch.text.toString().trim()
        if (kw.isNotEmpty()) params["frame_number"] = kw

        // The refresh indicator stays on until the success or the error callback of the latest
        // request turns it off.
        srl.isRefreshing = true
        val seq = ++loadSeq
        async({ api.post("/VehiclePrecheck/PrecheckList", params) }, { json ->
            if (seq != loadSeq) return@async
            srl.isRefreshing = false
            total = json.optInt("count")
            val arr: JSONArray? = json.optJSONArray("data")
            val list = mutableListOf<Precheck>()
            // Array entries that are not JSON objects are skipped.
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(Precheck.from(it)) }
            // Page 1 replaces the list and later pages append to it. With count 45 and pageSize
            // 20, pages 1 and 2 give 20 and 40 items and the button stays visible; page 3 brings
            // 45 and hides it.
            if (targetPage == 1) items.clear()
            items.addAll(list)
            page = targetPage
            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            // If "count" is missing, optInt yields 0, so the button is hidden whatever was loaded.
            btnMore.visibility = if (items.size >= total) View.GONE else View.VISIBLE
        }, { msg ->
            if (seq != loadSeq) return@async
            srl.isRefreshing = false
            // An error message containing "登录" is treated as an expired session and sends the user
            // to the login screen; any other message is only shown as a toast.
            if (msg.contains("登录")) { toast("登录已失效，请重新登录"); backToLogin() } else toast(msg)
        })
    }

    private fun backToLogin() {
        // Clears the stored login, then finishes this activity, so Back from the login screen does
        // not return here.
        prefs.clearLogin()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvFrame: TextView = v.findViewById(R.id.tvFrame)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvNo: TextView = v.findViewById(R.id.tvNo)
            val tvDamage: TextView = v.findViewById(R.id.tvDamage)
            val tvMeta: TextView = v.findViewById(R.id.tvMeta)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_precheck, parent, false))
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.tvFrame.text = item.frameNumber
            holder.tvStatus.text = item.statusText
            holder.tvStatus.setBackgroundColor(
                ContextCompat.getColor(this@ListActivity, UiHelpers.statusColor(item.status)))
            // The batch part is appended only when batchNo is non-empty.
            holder.tvNo.text = "单号：${item.precheckNo}" +
                (if (item.batchNo.isNotEmpty()) "   批次：${item.batchNo}" else "")
            holder.tvDamage.visibility = if (item.isDamaged) View.VISIBLE else View.GONE
            // The text is set even when the view is hidden, so a recycled row never keeps a
            // previous record's damage text.
            holder.tvDamage.text = "损伤：${item.damageSummary}"
            holder.tvMeta.text = "预检时间：${item.checkTimeText}   操作人：${item.operatorName}"
            // Each bind replaces the click listener, so a recycled row opens the record now bound
            // to it, passed under the "id" extra.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@ListActivity, DetailActivity::class.java).putExtra("id", item.id))
            }
        }
    }
}
