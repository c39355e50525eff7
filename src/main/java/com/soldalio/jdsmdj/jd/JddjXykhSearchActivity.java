/*
 * Lets a user search enterprises by keyword, page through the results from a web service, and pick
 * one, returning its ID and name to the calling screen. onCreate wires the search box and four
 * paging buttons so that each edit or page move updates searchText or pageIndex and calls getData.
 * getData posts the query on a worker thread, parses the XML reply whose return element holds
 * JSON, and stores the rows, count and page total in fields. The handler then rebuilds listItem on
 * the main thread and refreshes the adapter and the summary line, while requestNo lets only the
 * latest successful reply through.
 */
package com.soldalio.jdsmdj.jd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 双随机对象搜索
 */
@SuppressLint("NewApi")
public class JddjXykhSearchActivity extends Activity {
    private Context mContext = null;
    private MyProgressDialog dialog;
    private SimpleAdapter mSimpleAdapter;                                                   // 列表适配器

    private ListView listView;
    private ImageView back_btn_imageview;
    private SearchView searchView;
    private Button pageBtn_first;
    private Button pageBtn_next;
    private Button pageBtn_pre;
    private Button pageBtn_last;
    private TextView tv_zsl;
    /**
     * Replaced by each accepted successful reply and read later by the handler on the main thread,
     * so it holds the rows of the most recent page fetched.
     */
    JSONArray dsqyDataJson;                                                                  // 待随机企业的json数据

    /**
     * Bound to the adapter in initListView, then cleared and refilled in place so the adapter
     * keeps seeing the same list; each row map carries the two display keys plus ID and QYMC for
     * the click result.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  // listView展示数据
    /**
     * Sent as the page size of every request and used as the divisor when deriving totalPage.
     */
    private int pageSize = 10;                                                               // 每次查询数据条数
    private int totalCount = 0;                                                              // 数据总条数
    private int pageIndex = 1;                                                               // 当前页数
    /**
     * Derived from totalCount and pageSize after each accepted reply; it becomes 0 when the count
     * is 0, and then the next and last buttons only show a toast.
     */
    private int totalPage = 1;                                                               // 总页数

    private String searchText = "";
    /**
     * Each getData call takes the next number, and a successful reply is applied only if its
     * number is still the latest.
     */
    private final AtomicInteger requestNo = new AtomicInteger();                            // 最近一次请求的序号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htja_jdsmdj_jddj_dslj_xykh_search_activity);
        mContext = this;

        back_btn_imageview = (ImageView) findViewById(R.id.back_btn_imageview);
        searchView = (SearchView) findViewById(R.id.searchView);
        listView = (ListView) findViewById(R.id.listView);
        tv_zsl = (TextView) findViewById(R.id.tv_zsl);
        pageBtn_first = (Button) findViewById(R.id.pageBtn_first);
        pageBtn_next = (Button) findViewById(R.id.pageBtn_next);
        pageBtn_pre = (Button) findViewById(R.id.pageBtn_pre);
        pageBtn_last = (Button) findViewById(R.id.pageBtn_last);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchText = s;
                // Any edit to the query restarts from page 1, so an old page number is not applied
                // to a different result set.
                pageIndex = 1;
                // 未登录时没有绑定列表，不发请求
                if (mSimpleAdapter != null) {
                    getData();
                }
                return false;
            }
        });

        pageBtn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex == 1) {
                    Toast.makeText(mContext, "已是第一页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    pageIndex = 1;
                    getData();
                }
            }
        });
        pageBtn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every paging button checks its bound before changing pageIndex, so pageIndex
                // stays between 1 and totalPage whenever totalPage is at least 1.
                if (pageIndex >= totalPage) {
                    Toast.makeText(mContext, "已到最后一页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    pageIndex += 1;
                    getData();
                }
            }
        });
        pageBtn_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex <= 1) {
                    Toast.makeText(mContext, "已是第一页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    pageIndex -= 1;
                    getData();
                }
            }
        });
        pageBtn_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex >= totalPage) {
                    Toast.makeText(mContext, "已是最后一页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    pageIndex = totalPage;
                    getData();
                }
            }
        });

        // 返回
        back_btn_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a saved QYBM no request is sent and the adapter is never created, which the null
        // check in the query listener relies on.
        String qybm = SharedPrefsUtil.getValue(mContext, "QYBM", "");
        if ("".equals(qybm)) {
            Toast.makeText(mContext, "请先登录系统", Toast.LENGTH_SHORT).show();
        } else {
            // getData starts before initListView, but its reply is handled by the main-thread
            // handler only after onCreate returns, by which time the adapter exists.
            getData();
            initListView();
        }
    }

    /**
     * ListView设置
     */
    public void initListView() {
        // 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
        mSimpleAdapter = new SimpleAdapter(this,
                listItem,                                                                 // 数据来源
                R.layout.htja_jdsmdj_jddj_dslj_xykh_search_listview_item,                 // ListView的布局文件
                new String[]{"ItemTitle", "ItemText"},                     // 动态数组与ImageItem对应的子项
                new int[]{R.id.ItemTitle, R.id.ItemText});                // ListItem的XML文件里面的两个TextView ID

        // 设置adapter
        listView.setAdapter(mSimpleAdapter);

        // listView点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter returns the row map at the clicked position; its ID and QYMC go back
                // to the caller with RESULT_OK, and the screen closes.
                Map map = (Map) mSimpleAdapter.getItem(i);
                Intent data = new Intent();
                data.putExtra("ID", String.valueOf(map.get("ID")));
                data.putExtra("QYMC", String.valueOf(map.get("QYMC")));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * 获取待随机企业数据
     */
    public void getData() {
        // The keyword and page number are read now, on the main thread, so edits made while the
        // request is in flight don't change this request's parameters.
        String keyword = searchText;
        final int request = requestNo.incrementAndGet();

        // 请求参数
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("functioncode", "002");
        map.put("qybm", SharedPrefsUtil.getValue(mContext, "QYBM", ""));
        map.put("keyword", keyword);
        map.put("pageSize", pageSize);
        map.put("pageIndex", pageIndex);
        String params = HttpUtils.genParamter(map);

        // One progress dialog is created on first use and reused by every later request.
        if (dialog == null) {
            dialog = new MyProgressDialog(mContext, "数据加载中...", R.anim.loading);
        }
        dialog.show();

        //启动新的线程调用Web Service
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查网络连接
                    boolean networkConn = Tools.checkConnection(GetServerUrl.getSystemUrl(mContext));
                    if (!networkConn) {
                        Message message = new Message();
                        message.what = -1;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", "无法连接网络，请检查网络连接是否正常！");
                        message.setData(bundle);
                        hanler.sendMessage(message);
                        return;
                    }
                    String wsdlLocation = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl";
                    // The reply is XML; the JSON payload is the text of the first return element
                    // anywhere in the document, found by the XPath //return.
                    String resultStr = HttpUtils.post(wsdlLocation, params).trim();

                    Document doc = DocumentHelper.parseText(resultStr);
                    Element root = doc.getRootElement();
                    Node return_node = root.selectSingleNode("//return");      //根据xpath路径选择一个结点
                    Element return_elt = (Element) return_node;              //强制转换为一个element

                    JSONObject rtnJson = new JSONObject(return_elt.getText());
                    // A negative state means the server reported an error whose text is in result;
                    // otherwise data holds this page's rows and count the total across all pages.
                    int state = rtnJson.getInt("state");
                    if (state < 0) {
                        Message message = new Message();
                        message.what = -1;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", "出错：" + rtnJson.getString("result"));
                        message.setData(bundle);
                        hanler.sendMessage(message);
                    } else {
                        // The lock makes the staleness check and the writes to the shared result
                        // fields one step relative to other replies, so two replies cannot
                        // interleave their writes.
                        synchronized (requestNo) {
                            // A response to an older request than the latest is dropped, so it can't
                            // overwrite a newer keyword's results.
                            if (request != requestNo.get()) {
                                return;
                            }
                            dsqyDataJson = rtnJson.getJSONArray("data");
                            totalCount = rtnJson.getInt("count");
                            // Example: a count of 23 with pageSize 10 gives 2.3, rounded up to 3
                            // pages; a count of 20 gives exactly 2; a count of 0 gives 0.
                            totalPage = (int) Math.ceil((double) totalCount / pageSize);
                            Message message = new Message();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("info", "加载成功");
                            message.setData(bundle);
                            hanler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the connection check, the post, the XML parse or the JSON
                    // reads lands here, and its message becomes the text of the error dialog.
                    Message message = new Message();
                    message.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("info", e.getMessage());
                    message.setData(bundle);
                    hanler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views; what -1 carries error text under info, and what 1 means the result
     * fields hold a new page.
     */
    Handler hanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) {
                String result = msg.getData().getString("info");
                // A screen the user has already left gets no dialog.
                if (!isFinishing()) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage(result)
                            .setPositiveButton("确定", null)
                            .show();
                }
                // The progress dialog is closed whether or not the alert was shown.
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (msg.what == 1) {
                try {
                    //此语句必须放在前面，不然会出现两倍记录的BUG；
                    listItem.clear();
                    // The rows come from the field the worker thread set just before posting this
                    // message.
                    int len = dsqyDataJson.length();
                    // 待随机的企业列表数据
                    for (int i = 0; i < len; i++) {
                        JSONObject jo = (JSONObject) dsqyDataJson.get(i);
                        String qymc = jo.getString("QYMC");
                        String qydz = jo.getString("QYDZ");

                        // 生成动态数组，加入数据
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // ItemTitle and ItemText match the adapter's from keys, so they fill the
                        // title and text views; ID and QYMC ride along only for the click handler.
                        map.put("ItemTitle", qymc);                      // 标题文字
                        map.put("ItemText", qydz);
                        map.put("ID", jo.getString("ID"));
                        map.put("QYMC", jo.getString("QYMC"));
                        listItem.add(map);
                    }

                    // The adapter holds listItem itself, so notifying it is enough to redraw the
                    // rebuilt rows.
                    mSimpleAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    // Example: pageSize 10, totalCount 23, totalPage 3 and pageIndex 2 read as
                    // 每页显示10条 共23条3页 第2页.
                    tv_zsl.setText("每页显示" + pageSize + "条   共" + totalCount + "条" + totalPage + "页    第" + pageIndex + "页");
                } catch (Exception e) {
                    // The rows read before the bad one are shown, and the progress dialog closes.
                    mSimpleAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
